// Stand-in for Airship's PushManager (com.urbanairship.android:urbanairship-core): the user
// notification setting, the push token (which registers the channel) and the pushes it receives: a
// push with an alert is posted as a notification (its title, or the app's name, and the alert) while
// user notifications are enabled, and each push is handed to the push listeners with whether it was.
package com.urbanairship.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.urbanairship.channel.AirshipChannel

class PushManager internal constructor(private val channel: AirshipChannel) {
    var userNotificationsEnabled = false
    var pushToken: String? = null
        internal set(value) {
            field = value
            channel.register()
        }
    private val pushListeners = mutableListOf<PushListener>()
    private var lastNotificationId = 0

    fun addPushListener(listener: PushListener) {
        pushListeners.add(listener)
    }

    internal fun onPushReceived(context: Context, message: PushMessage) {
        val posted = userNotificationsEnabled && message.alert != null
        if (posted) post(context, message)
        pushListeners.toList().forEach { it.onPushReceived(message, posted) }
    }

    private fun post(context: Context, message: PushMessage) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
        val app = context.applicationInfo
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setContentTitle(message.title ?: app.loadLabel(context.packageManager))
            .setContentText(message.alert)
            .setSmallIcon(if (app.icon != 0) app.icon else android.R.drawable.ic_dialog_info)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_TAG, ++lastNotificationId, notification)
    }

    private companion object {
        const val CHANNEL_ID = "com.urbanairship.default"
        const val NOTIFICATION_TAG = "com.urbanairship"
    }
}

fun interface PushListener {
    fun onPushReceived(message: PushMessage, notificationPosted: Boolean)
}

class PushMessage(private val data: Map<String, String>) {
    /** The text to show; a push without one is not shown. */
    val alert: String?
        get() = data[EXTRA_ALERT]
    val title: String?
        get() = data[EXTRA_TITLE]

    fun getExtra(key: String): String? = data[key]

    companion object {
        const val EXTRA_ALERT = "com.urbanairship.push.ALERT"
        const val EXTRA_TITLE = "com.urbanairship.title"
    }
}
