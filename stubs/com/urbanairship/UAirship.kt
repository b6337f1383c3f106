// Stand-in for Airship's UAirship (com.urbanairship.android:urbanairship-core), whose services need
// its backend and the Google Services configuration. It holds the components the app reaches
// through UAirship.shared().
package com.urbanairship

import com.urbanairship.analytics.Analytics
import com.urbanairship.channel.AirshipChannel
import com.urbanairship.contacts.Contact
import com.urbanairship.push.PushManager

class UAirship private constructor() {
    val analytics = Analytics()
    val contact = Contact()
    val channel = AirshipChannel()
    val pushManager = PushManager(channel)

    companion object {
        private val instance = UAirship()

        // Returns at once with no takeOff needed, while Airship's shared waits until takeOff has
        // finished.
        @JvmStatic
        fun shared(): UAirship = instance
    }
}
