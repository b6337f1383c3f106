// Stand-in for Airship's PushManager (com.urbanairship.android:urbanairship-core): the user
// notification setting, the push token (which registers the channel) and the push listeners that
// each received push is handed to.
package com.urbanairship.push

import com.urbanairship.channel.AirshipChannel

class PushManager internal constructor(private val channel: AirshipChannel) {
    var userNotificationsEnabled = false
    var pushToken: String? = null
        internal set(value) {
            field = value
            channel.register()
        }
    private val pushListeners = mutableListOf<PushListener>()

    fun addPushListener(listener: PushListener) {
        pushListeners.add(listener)
    }

    internal fun onPushReceived(message: PushMessage) {
        // Only shown as a notification when the user has notifications enabled.
        pushListeners.toList().forEach { it.onPushReceived(message, userNotificationsEnabled) }
    }
}

fun interface PushListener {
    fun onPushReceived(message: PushMessage, notificationPosted: Boolean)
}

class PushMessage(private val data: Map<String, String>) {
    fun getExtra(key: String): String? = data[key]
}
