/*
 * Forwards the Firebase messaging callbacks to Airship's FCM integration, passing each method's
 * context and argument straight through so the messaging service itself makes no Airship calls.
 */
package messaging

import android.content.Context

import com.google.firebase.messaging.RemoteMessage
import com.urbanairship.push.fcm.AirshipFirebaseIntegration

/**
 * Hands what the app's FirebaseMessagingService receives on to Airship, which shows the pushes and
 * registers the token with its channel.
 */
object MessagingHelper {
    /**
     * The sync variant finishes its work before returning, so the message is handled while the
     * messaging service is still inside its callback.
     */
    fun handleRemoteMessage(context: Context, remoteMessage: RemoteMessage) {
        AirshipFirebaseIntegration.processMessageSync(context, remoteMessage)
    }

    fun handleNewToken(context: Context, token: String) {
        AirshipFirebaseIntegration.processNewToken(context, token)
    }
}
