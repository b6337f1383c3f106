package com.dorrilix.k2

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import messaging.MessagingHelper

class AirshipFirebaseMessagingServiceListener : FirebaseMessagingService() {

    /**
     * Called when an FCM message is received; hands it on to the messaging helper.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The application context, not the service, is passed so nothing tied to this short-lived
        // service escapes it.
        MessagingHelper.handleRemoteMessage(applicationContext, remoteMessage)
    }

    /**
     * Called when a new FCM token is generated.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        MessagingHelper.handleNewToken(applicationContext, token)
    }

    companion object {
        /**
         * canonicalName is non-null here because this is a named top-level class.
         */
        private val TAG = AirshipFirebaseMessagingServiceListener::class.java.canonicalName
    }
}
