/*
 * Drives the guardian through Host, with both the main and overlay engines calling methods by
 * name. Outcomes are read from two places: the lines the host prints into printed, and the
 * messages it collects in host.received. Each test starts a GuardianBackend on the port of the
 * api_endpoint resource and signs in a Firebase user before launching the host, so the app's
 * requests reach that backend. Frames come from the Screen shadow, and time moves only through
 * host.advance. Waiting is therefore polling that advances time between checks. The service's
 * state is read through stateTag and its mode checks, and earned shards through the shards_earned
 * preference.
 */
package com.dorrilix.k2.guardian

import android.graphics.Color
import android.net.Uri
import backend.GuardianBackend
import com.dorrilix.k2.Application
import com.dorrilix.k2.Host
import com.dorrilix.k2.Host.Frame
import com.dorrilix.k2.Host.Screen
import com.dorrilix.k2.Host.Message
import com.dorrilix.k2.MainActivity
import com.dorrilix.k2.prod.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The guardian's flows through the real app, service and state machine, with the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Screen::class])
class GuardianFlowTest {
    /**
     * Set in setUp because the backend must be started first; tearDown stops it.
     */
    private lateinit var backend: GuardianBackend
    /**
     * Set in setUp only after the backend and the signed-in user exist.
     */
    private lateinit var host: Host
    /** What the host reports: notifications, overlay windows, opened screens. */
    private val printed = mutableListOf<String>()

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // The port is taken from the app's own endpoint URL, so the backend listens where the app
        // sends.
        backend = GuardianBackend.start(Uri.parse(app.getString(R.string.api_endpoint)).port)
        // Assigned before launch so the app's first calls already see a signed-in user.
        FirebaseAuth.getInstance().currentUser = FirebaseUser("player", "token")
        host = Host { printed += it }.launch()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Checks done up to 200 times and advances the host by 50 after each miss, so a condition gets
     * 200 × 50 = 10000 of host time before the AssertionError. Done runs before any advance, so an
     * already-true condition costs no time. Blocks that show a frame inside done show a fresh one
     * every round.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            host.advance(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Prefix match on the text of any overlay-messenger message from either engine. "showShard"
     * therefore matches whatever argument follows it.
     */
    private fun overlayGot(method: String) = host.received.any {
        it.channel == MainActivity.overlayMessengerChannel && it.value.toString().startsWith(method)
    }

    /**
     * A missing key reads as 0 shards.
     */
    private fun shards() = Application.sharedPreferences.getInt("shards_earned", 0)

    /**
     * The disableAutoMode argument is the negation of auto. The pump lets the start and its
     * permission request go out, and the overlay engine then reports its cached-engine setup with
     * the id the app expects, as the overlay's Dart side does.
     */
    private fun startAndConsent(auto: Boolean) {
        host.main.call("startRecording", mapOf("disableAutoMode" to !auto))
        host.pump()
        host.overlay.call("setupCachedEngine", mapOf("engineId" to MainActivity.overlayEngineId))
    }

    @Test
    @Config(qualifiers = "land")
    fun autoModeAsksConsentThenLabelsUploadsAndCountsAShard() {
        // Runs under the landscape qualifier because, as a later test shows, frames are grabbed
        // only in landscape.
        startAndConsent(auto = true)
        assertTrue(Message("main", Host.PERMISSION_CHANNEL, "requested") in host.received)
        // Recording, auto mode and the "auto" status appear only once consent has been granted.
        host.consent(grant = true)
        val service = host.service!!
        assertTrue(service.isAutoMode())
        assertTrue(service.isRecorderRunning())
        assertEquals("auto", status())

        // A bright landscape result screen: the labeler calls it an end game and the upload earns a shard.
        waitFor("a shard") {
            // A fresh 320×180 white frame on every poll until the labeler's end-game result has
            // been uploaded and counted.
            Screen.show(Frame(320, 180, Color.WHITE))
            shards() == 1
        }
        waitFor("the shard on the overlay") { overlayGot("fullShard") }
        // The upload says it came from auto mode.
        assertTrue(host.received.any { "fullShard" in "${it.value}" && "\\\"mode\\\":\\\"auto\\\"" in "${it.value}" })
    }

    /** What the overlay's Dart side sends on its channel, as the overlay does. */
    private fun overlaySends(method: String, arguments: Any? = null) =
        host.overlay.call(method, arguments, MainActivity.overlayMessengerChannel)

    @Test
    fun manualCaptureUploadsOneFrameAndShowsTheFailureMessage() {
        // Without the land qualifier the device stays portrait; manual capture does not wait for a
        // turn.
        startAndConsent(auto = false)
        host.pump()
        val service = host.service!!
        assertTrue(service.isManualMode())
        assertTrue(Message("main", Host.STATUS_CHANNEL, "manual") in host.received)

        // The overlay's capture button: consent is asked for, then one frame is captured.
        overlaySends("captureRequested")
        host.pump()
        host.consent(grant = true)
        Screen.show(Frame(180, 320, Color.WHITE))
        // The pre-shard animation ends; a portrait frame is refused with its message.
        overlaySends("closed")
        waitFor("the failure message") {
            host.received.any {
                it.channel == MainActivity.overlayMessengerChannel &&
                    it.value == "closingShardResult \"Not the right result screen \ud83e\udd14\""
            }
        }
        // A refused frame earns nothing.
        assertEquals(0, shards())
    }

    /**
     * The expected messages trace the order: status 0 gives the network message whatever the body;
     * 429 gives the rate message even with a not-end-game body. A 400 not-end-game with details
     * for a game the service knows gives a game-specific message, while an unknown game falls back
     * to the generic not-end-game message. Other error codes get their own message, and 403 or a
     * missing body give the generic one.
     */
    @Test
    fun failureMessagesFollowStatusThenGameDetailThenErrorCode() {
        val service = host.service!!
        // Turns the body text into a JSONObject, or passes null when there is no body.
        fun message(status: Int, body: String?) = service.failureMessage(status, body?.let { org.json.JSONObject(it) })
        assertEquals("Network Error \ud83d\udce1", message(0, null))
        assertEquals("Can\u2019t earn shards this fast \ud83d\udca8", message(429, """{"error":"not-end-game"}"""))
        assertEquals("\ud83e\udd0c Need your position in BGMI",
            message(400, """{"error":"not-end-game","details":{"game":"bgmi","code":"partial-stats"}}"""))
        assertEquals("Not the right result screen \ud83e\udd14",
            message(400, """{"error":"not-end-game","details":{"game":"xyz","code":"lobby"}}"""))
        assertEquals("This is an incorrect result \u274c", message(400, """{"error":"too-many-kills"}"""))
        assertEquals("Something went wrong \ud83d\ude4f", message(403, null))
        assertEquals("Something went wrong \ud83d\ude4f", message(400, null))
    }

    /**
     * The newest status the main engine received, or null if none has arrived yet.
     */
    private fun status() = host.received.lastOrNull { it.engine == "main" && it.channel == Host.STATUS_CHANNEL }?.value

    @Test
    fun pauseToggleStopAndStartAgainChangeTheMode() {
        startAndConsent(auto = true)
        host.consent(grant = true)
        val service = host.service!!
        // The running notification carries the mode title, text and the two buttons, in the
        // printed order.
        assertTrue(printed.any { it.startsWith("notification #1001") && "\"Guardian is on: automatic\", \"Automatic mode\", \"Turn off\", \"Switch to manual\"" in it })
        host.main.call("toggleGuardianMode", null)
        host.pump()
        assertTrue(service.isManualMode())
        assertEquals("manual", status())
        assertTrue(printed.any { it.startsWith("notification #1001") && "\"Guardian is on: manual\", \"Manual mode\", \"Turn off\", \"Switch to automatic\"" in it })

        host.main.call("toggleGuardianMode", null)
        host.pump()
        assertTrue(service.isAutoMode())

        // Pausing does not post its status by itself here; recorderStatus asks for it again.
        host.main.call("toggleOverlay", null)
        host.main.call("recorderStatus", null)
        host.pump()
        assertEquals("paused", status())

        // Toggling the mode while paused brings the guardian back running in auto mode.
        host.main.call("toggleGuardianMode", null)
        host.pump()
        assertTrue(service.isAutoMode())

        host.main.call("stopRecording", null)
        host.pump()
        assertEquals("off", status())
        // Stopping detaches the overlay view from its window, so its parent is null.
        assertEquals(null, service.overlay?.overlayView?.parent)

        // A start with no arguments starts in auto mode.
        host.main.call("startRecording", null)
        host.pump()
        assertTrue(service.isAutoMode())
    }

    @Test
    @Config(qualifiers = "land")
    fun standbyAtTheShardLimitOffersTheResumePromptAndRemembersTheChoice() {
        // Standby is enabled after 2 frames with no image, but only once at least 1 shard has been
        // earned.
        host.main.call("updateRemoteConfigFlags", mapOf(
            "enable_guardian_standby_mode" to true,
            "max_no_image_before_guardian_standby" to 2,
            "min_shards_to_enable_standby" to 1,
        ))
        startAndConsent(auto = true)
        host.consent(grant = true)
        // Below the shard count that enables standby, empty frames only keep it watching.
        host.advance(1000)
        assertTrue(host.service!!.stateTag().endsWith("State:AutoRunning"))
        // commit writes synchronously, so the next frames already see 1 shard.
        Application.sharedPreferences.edit().putInt("shards_earned", 1).commit()

        // No end-game frame twice: standby, and at the shard limit the session is reset and paused.
        waitFor("standby") { status() == "paused" }
        assertTrue(printed.any { it.startsWith("notification #1001") && "guardian_notification_large[\"Guardian is off\", \"Turn on\"]" in it })
        // The idle notification's button resumes and sends resumeGuardian to the overlay.
        host.pressButton("Turn on")
        assertTrue(overlayGot("resumeGuardian"))

        // Standby off, so the resumed session stays running.
        host.main.call("updateRemoteConfigFlags", mapOf("enable_guardian_standby_mode" to false))
        // The overlay becoming visible again stores both resume choices in the shared preferences.
        overlaySends("visibilityChanged", true)
        host.pump()
        assertTrue(Application.sharedPreferences.getBoolean("always_resume", false))
        assertTrue(Application.sharedPreferences.getBoolean("never_show_resume_dialog", false))
        assertTrue(host.service!!.isAutoMode())
    }

    @Test
    fun notificationButtonsTaskRemovalOrientationAndTouchReachTheService() {
        startAndConsent(auto = true)
        host.consent(grant = true)
        val service = host.service!!
        // Each notification button acts on the service at once, with no pump in between.
        host.pressButton("Switch to manual")
        assertTrue(service.isManualMode())
        host.pressButton("Switch to automatic")
        assertTrue(service.isAutoMode())
        host.pressButton("Turn off")
        assertTrue(!service.isAutoMode() && !service.isManualMode())

        // Drag and tap on the overlay reach Dart on the overlay event stream.
        host.touchOverlay(30f, 40f)
        host.touchOverlay(0f, 0f)
        // distinct() drops repeated events, so the check is on the order in which each kind first
        // appeared.
        val events = host.received.filter { it.engine == "main" && it.channel == Host.OVERLAY_EVENT_CHANNEL }.map { (it.value as Map<*, *>)["event"] }
        assertEquals(listOf("overlay_moved", "overlay_tapped"), events.distinct())

        // Turning to landscape tells the overlay; the task swiped away stops the service only when the flag says so.
        service.onConfigurationChanged(android.content.res.Configuration().apply {
            orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE
        })
        host.pump()
        assertTrue(overlayGot("message {\"orientation\":\"landscape\"}"))
        // Without the stop flag, removing the task leaves the service running; with it, the
        // service calls stopSelf.
        service.onTaskRemoved(null)
        assertTrue(!org.robolectric.Shadows.shadowOf(service).isStoppedBySelf)
        host.main.call("updateRemoteConfigFlags", mapOf("stop_guardian_on_killing_app" to true))
        service.onTaskRemoved(null)
        assertTrue(org.robolectric.Shadows.shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun overlayPermissionAndOverlayMessagesFromTheAppReachTheOverlay() {
        startAndConsent(auto = true)
        // The overlay settings screen: its answer goes to the overlay-permission stream of both engines.
        host.main.call("showOverlayPermission", null)
        host.pump()
        host.overlaySettings(allow = true)
        assertTrue(Message("overlay", Host.OVERLAY_PERMISSION_CHANNEL, true) in host.received)
        assertEquals("reply true", host.main.call("hasOverlayPermission", null))

        // A map is forwarded to the overlay as JSON after "message", and a string as a quoted
        // argument of showShard.
        host.main.call("sendMessage", mapOf("page" to "shards"))
        host.main.call("showOverlayShardNotification", "{\"id\":\"s1\"}")
        host.pump()
        assertTrue(overlayGot("message {\"page\":\"shards\"}"))
        assertTrue(overlayGot("showShard \"{\\\"id\\\":\\\"s1\\\"}\""))
    }

    /**
     * Keeps what follows "State:" in the tag, so a tag ending "State:AutoRunning" gives
     * "AutoRunning". A tag without that marker is returned whole.
     */
    private fun state() = host.service!!.stateTag().substringAfter("State:")

    /**
     * Throws NoSuchElementException if notification 1001 was never printed.
     */
    private fun notification() = printed.last { it.startsWith("notification #1001") }

    /**
     * The argument of the newest "state " message to the overlay; throws if there is none.
     */
    private fun overlayState() = host.received.last {
        it.channel == MainActivity.overlayMessengerChannel && it.value.toString().startsWith("state ")
    }.value

    private fun closingResults() = host.received.count {
        it.channel == MainActivity.overlayMessengerChannel && it.value.toString().startsWith("closingShardResult")
    }

    @Test
    fun autoModeStartsOnATurnToLandscapeUploadsAStillScreenAndGoesOnAfterEachResult() {
        startAndConsent(auto = true)
        host.consent(grant = true)
        // In portrait nothing is grabbed; the turn to landscape starts grabbing.
        Screen.show(Frame(320, 180, Color.WHITE))
        host.advance(500)
        assertEquals(0, shards())
        host.rotate(landscape = true)
        // One still result screen: no newer frame comes, so the one labelled is uploaded.
        waitFor("a shard from a still screen") { shards() == 1 }
        // Watching goes on after the shard: the next result screen earns another.
        waitFor("watching again") { state() == "AutoRunning" }
        Screen.show(Frame(320, 180, Color.WHITE))
        waitFor("a second shard") { shards() == 2 }

        // A refused result: its message is shown when the overlay has opened, and watching goes on.
        waitFor("watching again") { state() == "AutoRunning" }
        // Portrait-shaped frames are repeated until one is labelled and the service enters Result.
        waitFor("a refused upload") {
            Screen.show(Frame(180, 320, Color.WHITE))
            state() == "Result"
        }
        // The refusal message is shown once the overlay reports it has opened, exactly one time,
        // and the shard count stays at 2.
        overlaySends("opened")
        assertEquals(1, closingResults())
        waitFor("watching after the failure") { state() == "AutoRunning" }
        host.main.call("recorderStatus", null)
        host.pump()
        assertEquals("auto", status())
        assertEquals("state \"AUTO_MODE\"", overlayState())
        assertEquals(2, shards())
    }

    @Test
    fun manualModeGoesOnAfterADenialAShardAndAFailure() {
        startAndConsent(auto = false)
        overlaySends("captureRequested")
        host.pump()
        // A denial returns to ManualIdle instead of ending manual mode.
        host.consent(grant = false)
        assertEquals("ManualIdle", state())
        // The next capture asks for consent again.
        overlaySends("captureRequested")
        host.pump()
        host.consent(grant = true)
        Screen.show(Frame(320, 180, Color.WHITE))
        overlaySends("closed")
        // Waits for both the shard and the return to ManualIdle.
        waitFor("the shard") { shards() == 1 && state() == "ManualIdle" }
        assertTrue(overlayGot("showShard"))
        host.main.call("recorderStatus", null)
        host.pump()
        assertEquals("manual", status())

        // A second capture works; its failure message is shown and manual mode goes on.
        overlaySends("captureRequested")
        host.pump()
        Screen.show(Frame(180, 320, Color.WHITE))
        overlaySends("closed")
        waitFor("the failure message") { closingResults() == 1 && state() == "ManualIdle" }
        assertTrue(host.service!!.isManualMode())
    }

    @Test
    fun pauseAndTurnOffShowTheIdleNotificationAndResumeInTheModeTheGuardianHad() {
        startAndConsent(auto = true)
        host.consent(grant = true)
        val idle = "guardian_notification_large[\"Guardian is off\", \"Turn on\"]"
        // Pausing shows the idle notification, sets the overlay to IDLE and reports paused.
        host.main.call("toggleOverlay", null)
        host.pump()
        assertEquals("Paused", state())
        assertTrue(idle in notification())
        assertEquals("state \"IDLE\"", overlayState())
        assertEquals("paused", status())
        // toggleOverlay toggles: the paused guardian resumes in auto mode.
        host.main.call("toggleOverlay", null)
        host.pump()
        assertEquals("AutoRunning", state())
        assertTrue("\"Guardian is on: automatic\"" in notification())

        // Turn off and Turn on from the notification.
        host.pressButton("Turn off")
        assertEquals("Stopping", state())
        assertTrue(idle in notification())
        host.pressButton("Turn on")
        assertEquals("AutoRunning", state())

        // Paused in manual mode, Turn on resumes manual mode.
        host.main.call("toggleGuardianMode", null)
        host.main.call("toggleOverlay", null)
        host.pump()
        assertTrue(idle in notification())
        host.pressButton("Turn on")
        assertEquals("ManualIdle", state())
        assertTrue("\"Guardian is on: manual\"" in notification())

        // Turn off in manual mode turns the guardian off as in auto mode, and Turn on resumes manual mode.
        host.pressButton("Turn off")
        assertEquals("Stopping", state())
        assertTrue(idle in notification())
        assertEquals("paused", status())
        // Asked for auto mode while it is disabled, the guardian stays off and its overlay idle.
        host.main.call("disableAutoMode", null)
        host.main.call("toggleGuardianMode", null)
        host.pump()
        assertEquals("Stopping", state())
        assertEquals("state \"IDLE\"", overlayState())
        // Turn on brings back the mode the guardian had, here manual, even after auto mode is
        // enabled again.
        host.main.call("enableAutoMode", null)
        host.pressButton("Turn on")
        assertEquals("ManualIdle", state())
        assertTrue("\"Guardian is on: manual\"" in notification())
    }

    @Test
    fun overlayCommandsHideShowAndMoveTheRunningOverlay() {
        startAndConsent(auto = true)
        host.consent(grant = true)
        val view = host.service!!.overlay!!.overlayView!!
        // Hide, show and move take effect without a pump; the move sets the layout x and y from
        // the list in that order.
        host.main.call("hideOverlay", null)
        assertEquals(android.view.View.GONE, view.visibility)
        host.main.call("showOverlay", null)
        assertEquals(android.view.View.VISIBLE, view.visibility)
        host.main.call("moveOverlay", listOf(40, 120))
        val params = view.layoutParams as android.view.WindowManager.LayoutParams
        assertEquals(40 to 120, params.x to params.y)
        // The demo-mode switch changes the running mode as the mode switch does.
        host.main.call("toggleDemoMode", false)
        host.pump()
        assertEquals("ManualIdle", state())
        host.main.call("toggleDemoMode", true)
        host.pump()
        assertTrue(host.service!!.isAutoMode())
    }

    @Test
    fun aDeniedStartShowsRetryAndTheNextStartAsksForConsentAgain() {
        startAndConsent(auto = true)
        // A denied start ends in Stopping, with a Retry button on the idle notification and an
        // IDLE overlay.
        host.consent(grant = false)
        assertEquals("Stopping", state())
        assertTrue("\"Guardian is off\", \"Turn on\"] button \"Retry\"" in notification())
        assertEquals("state \"IDLE\"", overlayState())
        // Retry starts again and asks for consent again; so does a later startRecording.
        host.pressButton("Retry")
        host.consent(grant = false)
        host.main.call("startRecording", null)
        host.pump()
        host.consent(grant = true)
        assertEquals("AutoRunning", state())
    }
}
