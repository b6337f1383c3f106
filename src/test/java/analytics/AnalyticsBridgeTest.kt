/*
 * Checks that analytics calls reach each provider the bridge feeds. Segment is read back through a
 * recording plugin, Firebase Analytics through its logged events and user fields, and Airship
 * through its contact, screens and channel. Calls come in three ways: pigeon messages sent to the
 * AnalyticsApi handler on a DartExecutor, the method-channel handler, and recordGuardianEvent
 * called directly. Segment processes events asynchronously, so its checks wait on the recorder's
 * queue, while Firebase and Airship values are asserted right after each call.
 */
package analytics

import analytics.AnalyticsBridge.Companion.GuardianEvent
import analytics2.AnalyticsPigeon
import com.dorrilix.k2.Application
import com.google.firebase.analytics.FirebaseAnalytics
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.IdentifyEvent
import com.segment.analytics.kotlin.core.ScreenEvent
import com.segment.analytics.kotlin.core.System
import com.segment.analytics.kotlin.core.TrackEvent
import com.segment.analytics.kotlin.core.platform.EventPlugin
import com.segment.analytics.kotlin.core.platform.Plugin
import com.segment.analytics.kotlin.core.utilities.getString
import com.segment.analytics.kotlin.core.platform.plugins.DeviceToken
import com.urbanairship.UAirship
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import sovran.kotlin.Subscriber
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsBridgeTest {

    /**
     * Keeps every event Segment has handled, and each reset. Segment drops an event sent before its
     * store provides the user info, so the recorder, as the store's subscriber, waits for Segment's
     * own signal that it is running.
     */
    private class SegmentRecorder : EventPlugin, Subscriber {
        /**
         * After plugins run once the destinations have had the event, so the recorder sees each
         * event in its final processed form.
         */
        override val type = Plugin.Type.After
        override lateinit var analytics: com.segment.analytics.kotlin.core.Analytics
        /**
         * Holds BaseEvents and the string "reset" in arrival order; typing it as Any lets both
         * share one queue, so next can wait for either.
         */
        val events = LinkedBlockingQueue<Any>()
        private val running = CountDownLatch(1)

        /**
         * Returns the recorder itself, so the field initializer can add, wait and assign in one
         * expression. The test fails after 20 seconds if Segment never starts.
         */
        fun awaitRunning() = apply {
            runBlocking {
                // subscribe suspends, hence runBlocking. initialState = true delivers the current
                // System state at once, so an already running Segment releases the latch without
                // waiting for a change.
                Application.segmentAnalytics.store.subscribe(this@SegmentRecorder, System::class, initialState = true) {
                    if (it.running) running.countDown()
                }
            }
            if (!running.await(20, TimeUnit.SECONDS)) throw AssertionError("Segment is not running")
        }
        /**
         * Returns the same event, so the recorder never changes what later plugins see.
         */
        override fun execute(event: BaseEvent): BaseEvent = event.also { events.add(it) }
        /**
         * Segment calls reset on its plugins when the instance is reset; the marker lets a test
         * wait for that in order with the events.
         */
        override fun reset() { events.add("reset") }

        /**
         * Reified T allows the is-check at runtime. Items are taken off the queue and discarded
         * until one is a T that matches, so an event skipped here cannot be found by a later call.
         * Each wait lasts up to 20 seconds per item, and an empty wait fails with the type name.
         */
        inline fun <reified T> next(matches: (T) -> Boolean): T {
            while (true) {
                val event = events.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("no ${T::class.simpleName}")
                if (event is T && matches(event)) return event
            }
        }
    }

    /**
     * Each test instance adds its own recorder to Application's Segment instance and blocks until
     * Segment runs, before any test body sends an event.
     */
    private val segment = SegmentRecorder().also { Application.segmentAnalytics.add(it) }.awaitRunning()
    private val firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())
    private val airship = UAirship.shared()
    /**
     * The bridge's AnalyticsMethodHandler is set up on this executor's messenger, so pigeon
     * messages sent to the AnalyticsAPI channel names reach it.
     */
    private val dart = DartExecutor().also {
        AnalyticsPigeon.AnalyticsApi.setUp(it.binaryMessenger, AnalyticsBridge.Companion.AnalyticsMethodHandler())
    }

    /**
     * Sends one pigeon call and returns its reply map, which holds either "result" or an "error"
     * map with a "code".
     */
    private fun pigeon(method: String, vararg arguments: Any?): Map<*, *> {
        var reply: Any? = null
        // Arguments go as one list in the api method's order, encoded with StandardMessageCodec.
        BasicMessageChannel(dart.dartMessenger, "dev.flutter.pigeon.AnalyticsAPI.$method", StandardMessageCodec.INSTANCE)
            .send(arrayListOf(*arguments)) { reply = it }
        // The cast needs the reply to have arrived before send returns; otherwise reply is still
        // null and the test fails here.
        return reply as Map<*, *>
    }

    /**
     * Every parameter is read with getString, so the expected maps hold strings, e.g. level 3
     * shows as "3". An event logged without a bundle gives null in place of the map.
     */
    private fun lastFirebaseEvent() = firebase.loggedEvents.last().let { (name, bundle) ->
        name to bundle?.keySet()?.associateWith { bundle.getString(it) }
    }

    @Test
    fun pigeonUserCallsReachSegmentFirebaseAndAirship() {
        // setUser takes the id, the traits map and the experiments map; true under "result" means
        // the call completed.
        assertEquals(true, pigeon("setUser", "user-1", mapOf("plan" to "pro"), mapOf("new_overlay" to true))["result"])
        val identify = segment.next<IdentifyEvent> { it.userId == "user-1" }
        assertEquals("pro", identify.traits.getString("plan"))
        // Experiments are nested as a JSON object under the "experiments" trait, and the boolean
        // true reads back as the string "true".
        assertEquals("true", identify.traits["experiments"]!!.jsonObject.getString("new_overlay"))
        assertEquals("user-1", firebase.userId)
        assertEquals("pro", firebase.userProperties["plan"])
        assertEquals("user-1", airship.contact.namedUserId)

        pigeon("handleLogin", "google")
        // The login method goes to Firebase as the "_METHOD" parameter of a "login" event; signup
        // does the same under "sign_up".
        assertEquals("login" to mapOf("_METHOD" to "google"), lastFirebaseEvent())
        pigeon("handleSignup", "email")
        assertEquals("sign_up" to mapOf("_METHOD" to "email"), lastFirebaseEvent())

        // Logout clears all three providers: Segment is reset, Firebase loses its user id and
        // every user property, and Airship loses its named user.
        assertEquals(true, pigeon("handleLogout")["result"])
        segment.next<String> { it == "reset" }
        assertNull(firebase.userId)
        assertEquals(emptyMap<String, String?>(), firebase.userProperties)
        assertNull(airship.contact.namedUserId)

        // A null id is refused before the api is called.
        val error = pigeon("setUser", null, null, null)["error"] as Map<*, *>
        // The error's code is the exception's class name.
        assertEquals("NullPointerException", error["code"])
    }

    @Test
    fun pigeonEventScreenAndPushCallsReachTheirProviders() {
        // 43 characters, longer than the 40 that Firebase allows in an event name.
        val name = "level_completed_after_the_long_tutorial_run"
        pigeon("trackEvent", name, mapOf("level" to 3))
        assertEquals("3", segment.next<TrackEvent> { it.event == name }.properties.getString("level"))
        // Firebase gets the first 40 characters, ending in "tutorial_", while Segment above kept
        // the full name.
        assertEquals(name.take(40) to mapOf("level" to "3"), lastFirebaseEvent())

        pigeon("trackAppOpened")
        // app_opened is logged with no parameters, so lastFirebaseEvent yields null for the map.
        assertEquals("app_opened" to null, lastFirebaseEvent())

        pigeon("recordScreen", "Shards")
        segment.next<ScreenEvent> { it.name == "Shards" }
        // The screen name reaches Airship's tracked screens as well as a Segment ScreenEvent.
        assertEquals("Shards", airship.analytics.trackedScreens.last())

        pigeon("setFCMToken", "fcm-token-1")
        // The token is handed to Segment's device token plugin, then "Application Opened" is sent.
        assertEquals("fcm-token-1", Application.segmentAnalytics.find(DeviceToken::class)?.token)
        segment.next<TrackEvent> { it.event == "Application Opened" }

        assertEquals(true, pigeon("setFCMPushPayload", mapOf("title" to "hi"))["result"])
        // The channel id call answers Airship's channel id, or an empty string while Airship has
        // none.
        assertEquals(airship.channel.id ?: "", pigeon("getAirshipChannelID")["result"])
    }

    @Test
    fun analyticsChannelLogsItsEightMethodsAndThrowsOnOthers() {
        // The method-channel handler is separate from the pigeon api; it logs each call and
        // answers with null.
        val handler = AnalyticsBridge.getMethodCallHandler()
        var answered = 0
        // Any error or notImplemented reply fails the test, so every listed method must answer
        // success(null).
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { assertEquals(null, result); answered++ }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = throw AssertionError()
            override fun notImplemented() = throw AssertionError()
        }
        val methods = listOf(
            "trackEvent", "recordScreen", "setUser", "setFCMToken", "setFCMPushPayload",
            "handleLogin", "handleLogout", "handleSignup"
        )
        for (method in methods) handler.onMethodCall(MethodCall(method, "x"), result)
        assertEquals(methods.size, answered)
        // The AnalyticsUtil tag holds exactly one line per call, in call order, e.g. "trackEvent
        // called with params: x".
        assertEquals(
            methods.map { "$it called with params: x" },
            ShadowLog.getLogsForTag("AnalyticsUtil").map { it.msg }
        )
        // An unlisted method throws IllegalArgumentException out of onMethodCall itself rather
        // than reaching the result, whose error and notImplemented would throw AssertionError
        // instead.
        assertThrows(IllegalArgumentException::class.java) { handler.onMethodCall(MethodCall("trackPurchase", null), result) }
    }

    @Test
    fun guardianEventsGoToSegmentWithTheLongPrefixAndToFirebaseWithTheShortOne() {
        // Segment names carry the "guardian_" prefix and Firebase names "g_", with the same event
        // suffix and parameters.
        AnalyticsBridge.recordGuardianEvent(GuardianEvent.ResumeFromIdleDialogYes(true))
        val yes = segment.next<TrackEvent> { it.event == "guardian_resume_from_idle_dialog_yes_tapped" }
        assertEquals("true", yes.properties.getString("never_show_again"))
        assertEquals("g_resume_from_idle_dialog_yes_tapped" to mapOf("never_show_again" to "true"), lastFirebaseEvent())

        AnalyticsBridge.recordGuardianEvent(GuardianEvent.UploadFailed(GuardianEvent.GuardianMode.AUTO, false, 503))
        // Mode AUTO is written as "Auto", and the boolean and the code as their text.
        val params = mapOf("mode" to "Auto", "manually_triggered" to "false", "response_code" to "503")
        val failed = segment.next<TrackEvent> { it.event == "guardian_upload_failed" }
        // Segment properties are compared by their JSON primitive content, so all three compare as
        // strings.
        assertEquals(params, failed.properties.mapValues { it.value.jsonPrimitive.content })
        assertEquals("g_upload_failed" to params, lastFirebaseEvent())

        AnalyticsBridge.recordGuardianEvent(GuardianEvent.NotificationShown(GuardianEvent.NotificationType.NUDGE))
        // The NUDGE notification type is written as "Nudge".
        assertEquals("g_notification_shown" to mapOf("type" to "Nudge"), lastFirebaseEvent())
    }
}
