// Stand-in for Airship's AirshipChannel (com.urbanairship.android:urbanairship-core): the channel
// gets its id when it is first registered, which here happens when a push token arrives.
package com.urbanairship.channel

import java.util.UUID

class AirshipChannel {
    var id: String? = null
        private set

    internal fun register() {
        if (id == null) {
            id = UUID.randomUUID().toString()
        }
    }
}
