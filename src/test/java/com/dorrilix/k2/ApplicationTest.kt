/*
 * Checks what Application sets up at start and how pushes travel. At start it configures Segment
 * with its plugins, AppsFlyer, Firebase Analytics and both preference stores. FCM messages and
 * tokens then reach Airship through the manifest-registered messaging service, and Airship shows
 * only pushes that carry an alert.
 */
package com.dorrilix.k2

import analytics.ReferrerPlugin
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.urbanairship.UAirship
import com.urbanairship.push.PushMessage
import deeplink.DeepLinkHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import plugins.SegmentPlugin

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startSetsUpEveryProvider() {
        val segment = Application.segmentAnalytics
        assertEquals("local-segment-write-key", segment.configuration.writeKey)
        // Lifecycle and deep link tracking must both be on; deep link tracking yields the "Deep
        // Link Opened" event that DeepLinkHandler waits for.
        assertTrue(segment.configuration.trackApplicationLifecycleEvents && segment.configuration.trackDeepLinks)
        assertNotNull(segment.find(SegmentPlugin::class))
        assertNotNull(segment.find(DeepLinkHandler::class))
        assertNotNull(segment.find(ReferrerPlugin::class))

        val appsFlyer = AppsFlyerLib.getInstance()
        assertEquals("local-appsflyer-dev-key", appsFlyer.devKey)
        // AppsFlyer must be started, not only configured.
        assertTrue(appsFlyer.isStarted)

        assertSame(FirebaseAnalytics.getInstance(app), Application.firebaseAnalytics)
        // commit writes synchronously, so reading the files right after sees the values, proving
        // each helper property is backed by the named file.
        Application.sharedPreferences.edit().putBoolean("always_resume", true).commit()
        Application.flutterSharedPreferences.edit().putBoolean("flutter.sawInGameFTUE", true).commit()
        assertTrue(app.getSharedPreferences("imbr_guardian_preferences", Context.MODE_PRIVATE).getBoolean("always_resume", false))
        assertTrue(app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getBoolean("flutter.sawInGameFTUE", false))
    }

    @Test
    fun aPushMessageAndANewTokenReachMessagingHelper() {
        val received = mutableListOf<PushMessage>()
        UAirship.shared().pushManager.addPushListener { message, _ -> received.add(message) }
        // FCM finds the app's messaging service through the manifest.
        val fcmService = app.packageManager
            .resolveService(Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.packageName), 0)!!
            .serviceInfo.name
        assertEquals(AirshipFirebaseMessagingServiceListener::class.java.name, fcmService)

        // A data message with a message id and one custom extra, as the messaging action delivers
        // it.
        val message = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
            .putExtra("google.message_id", "m-1").putExtra("shard_id", "s-9")
        Robolectric.buildService(AirshipFirebaseMessagingServiceListener::class.java, message).create().startCommand(0, 1)
        // The custom extra must arrive unchanged in the push Airship processed.
        assertEquals("s-9", received.single().getExtra("shard_id"))

        val token = Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-token-2")
        Robolectric.buildService(AirshipFirebaseMessagingServiceListener::class.java, token).create().startCommand(0, 2)
        // The new token becomes Airship's push token, and Airship must then have a channel id.
        assertEquals("fcm-token-2", UAirship.shared().pushManager.pushToken)
        assertNotNull(UAirship.shared().channel.id)
    }

    @Test
    fun aPushWithAnAlertIsShownAndOneWithoutIsNot() {
        val posted = mutableListOf<Boolean>()
        // The listener's second argument tells whether Airship posted a notification.
        UAirship.shared().pushManager.addPushListener { _, shown -> posted.add(shown) }
        // The main screen's start turns user notifications on.
        val host = Host().launch()
        host.push(mapOf("shard_id" to "s-9"))
        host.push(mapOf(PushMessage.EXTRA_TITLE to "Shard earned", PushMessage.EXTRA_ALERT to "Open the app to see it"))
        // The data-only push is not shown, while the one with a title and alert is.
        assertEquals(listOf(false, true), posted)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        }
        // Exactly one notification exists, carrying the pushed title and text.
        assertEquals(listOf("Shard earned" to "Open the app to see it"), shown)
    }
}
