// Stand-in for Airship's Contact (com.urbanairship.android:urbanairship-core): the named user that
// identify sets and reset clears.
package com.urbanairship.contacts

class Contact {
    var namedUserId: String? = null
        private set

    fun identify(externalId: String) {
        namedUserId = externalId
    }

    fun reset() {
        namedUserId = null
    }
}
