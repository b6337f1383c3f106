// Stand-in for Airship's FCM integration (com.urbanairship.android:urbanairship-fcm), through which
// an app's own FirebaseMessagingService hands FCM messages and tokens to Airship.
package com.urbanairship.push.fcm

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.urbanairship.UAirship
import com.urbanairship.push.PushMessage

object AirshipFirebaseIntegration {
    @JvmStatic
    fun processMessageSync(context: Context, message: RemoteMessage) {
        UAirship.shared().pushManager.onPushReceived(context, PushMessage(message.data))
    }

    @JvmStatic
    fun processNewToken(context: Context, token: String) {
        UAirship.shared().pushManager.pushToken = token
    }
}
