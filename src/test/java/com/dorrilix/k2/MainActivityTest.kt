/*
 * Drives MainActivity through Host, which launches it with its main and overlay Flutter engines.
 * Host records every message sent to Dart as a Message of engine name, channel and value, and
 * collects started services and pending activity results. A call returns its answer as text such
 * as "reply 1", "error ..." or "not implemented". The tests cover the channels both engines get,
 * remote config flags, recording start and stop with the consent result, unbinding on destroy,
 * game launch and argument checks.
 */
package com.dorrilix.k2

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.dorrilix.k2.Host.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Actions of started service intents in order; a plain start has a null action.
     */
    private fun Host.actions() = startedServices.map { it.action }

    @Test
    fun bothEnginesGetTheChannelsAndStartBindsTheService() {
        val host = Host().launch()
        // onStart started the service and reported the overlay permission to both engines.
        assertEquals(listOf<String?>(null), host.actions())
        for (dart in listOf(host.main, host.overlay)) {
            // Each engine was told at start that overlay permission is false, and the analytics
            // channel answers unknown methods with an error rather than notImplemented.
            assertTrue(Message(dart.name, Host.OVERLAY_PERMISSION_CHANNEL, false) in host.received)
            assertEquals("reply false", dart.call("hasOverlayPermission", null))
            assertEquals("error error: Unhandled method call nope", dart.call("nope", null, Host.ANALYTICS_CHANNEL))
            assertTrue((dart.pigeon("getAirshipChannelID", emptyList()) as Map<*, *>).containsKey("result"))
        }
        // A status asked on one engine is broadcast to both.
        assertEquals("reply 1", host.overlay.call("recorderStatus", null))
        // pump runs the pending work, after which the status has reached both engines.
        host.pump()
        assertTrue(Message("main", Host.STATUS_CHANNEL, "never_started") in host.received)
        assertTrue(Message("overlay", Host.STATUS_CHANNEL, "never_started") in host.received)
    }

    @Test
    fun remoteConfigFlagsTakeTheirTypeAndSkipOthers() {
        val host = Host().launch()
        // Captured so the wrong-typed flags below can be shown to leave these unchanged.
        val standby = MainActivity.enableGuardianStandbyMode
        val confidence = MainActivity.labelerConfidenceForEndGame
        // Each flag must arrive with its own type: the Int delay is widened to Long 345, the
        // Double becomes Float 0.25, and the Boolean is kept. The String "yes", the Int 1 for a
        // float flag and the Long cooldown are skipped.
        host.main.call(
            "updateRemoteConfigFlags", mapOf(
                "grab_image_delay" to 345,
                "inactive_overlay_opacity" to 0.25,
                "stop_guardian_on_killing_app" to true,
                "enable_guardian_standby_mode" to "yes",
                "labeler_confidence_for_end_game" to 1,
                "post_shard_cooldown" to 5_000_000_000L,
            )
        )
        assertEquals(345L, MainActivity.grabImageDelay)
        assertEquals(0.25f, MainActivity.inactiveOverlayOpacity)
        assertTrue(MainActivity.stopGuardianOnKillingApp)
        assertEquals(standby, MainActivity.enableGuardianStandbyMode)
        assertEquals(confidence, MainActivity.labelerConfidenceForEndGame, 0f)
        // Not 5_000_000_000: the Long is not taken, and postShardCooldown is expected at 30000.
        assertEquals(30000L, MainActivity.postShardCooldown)
        host.main.call("disableAutoMode", null)
        assertEquals(false, MainActivity.enableAutoMode)
        host.main.call("enableAutoMode", null)
        assertEquals(true, MainActivity.enableAutoMode)
        host.main.call("setUserGameAutoModeSupport", false)
        host.main.call("setUserGameAutoModeSupport", "no")
        // The string "no" is skipped, so the earlier false remains.
        assertEquals(false, MainActivity.userGameAutoModeSupport)
    }

    @Test
    fun anUnknownFlagNameThrows() {
        val host = Host().launch()
        // An unknown flag name turns into an error reply naming the flag.
        assertEquals(
            "error error: Invalid flag name sent for setting remote config flag. Flag name: bogus",
            host.main.call("updateRemoteConfigFlags", mapOf("bogus" to 1))
        )
    }

    @Test
    fun startRecordingStartsTheServiceAndAsksForConsentThenStopStopsIt() {
        val host = Host().launch()
        host.main.call("setGame", "freefire")
        // Passing disableAutoMode false leaves auto mode enabled.
        assertEquals("reply 1", host.main.call("startRecording", mapOf("disableAutoMode" to false)))
        assertEquals(true, MainActivity.enableAutoMode)
        host.pump()
        val start = host.startedServices.last { it.action == "imbr_intent_start" }
        // The start intent carries the game set earlier under recorder_game_name.
        assertEquals("freefire", start.getStringExtra("recorder_game_name"))
        assertTrue(Message("main", Host.PERMISSION_CHANNEL, "requested") in host.received)
        // Asking for capture consent shows up as "requested" on the permission channel and as a
        // pending RECORDER_REQUEST result.
        assertTrue(Host.RECORDER_REQUEST in host.pendingResults)
        host.main.call("stopRecording", null)
        host.pump()
        // stopRecording sends the stop intent as the latest service start.
        assertEquals("imbr_intent_stop", host.startedServices.last().action)
    }

    @Test
    fun whileUnboundStartOnlySendsTheIntentAndStopIsIgnored() {
        // The service never binds, so start can only send the intent.
        val host = Host().launch(bindable = false)
        assertEquals("reply 1", host.main.call("startRecording", null))
        assertEquals(true, MainActivity.enableAutoMode)
        assertEquals("reply 1", host.main.call("stopRecording", null))
        host.pump()
        // Stop still replies 1 but sends nothing: only the launch start and the start intent
        // appear, and no guardian message goes to Dart.
        assertEquals(listOf(null, "imbr_intent_start"), host.actions())
        assertTrue(host.received.none { it.channel == Host.GUARDIAN_CHANNEL })
    }

    @Test
    fun everyGuardianCallIsAnswered() {
        val host = Host().launch()
        // Both well-typed and wrong-typed arguments, e.g. 1 for the flags map or 7 for a package
        // name, must get reply 1 rather than an error.
        val calls = listOf(
            "updateRemoteConfigFlags" to mapOf("grab_image_delay" to 345), "updateRemoteConfigFlags" to 1,
            "disableAutoMode" to null, "enableAutoMode" to null, "hideOverlay" to null, "showOverlay" to null,
            "launchGame" to "com.not.installed", "launchGame" to 7, "showOverlayPermission" to null,
            "toggleGuardianMode" to null, "setUserGameAutoModeSupport" to true, "setUserGameAutoModeSupport" to "no",
            "toggleOverlay" to null, "showOverlayShardNotification" to "{}", "showOverlayShardNotification" to 1,
            "toggleDemoMode" to "on", "toggleDemoMode" to false, "stopRecording" to null,
        )
        // The method and argument label any failing pair.
        for ((method, argument) in calls) assertEquals("$method $argument", "reply 1", host.main.call(method, argument))
    }

    @Test
    fun aDestroyedActivityLetsGoOfTheServiceAndItsEngines() {
        val host = Host().launch()
        val (main, overlay) = host.main to host.overlay
        // recreate destroys the activity and builds a new one with new engines.
        host.activityController.recreate()
        host.pump()
        // The recreated activity made new engines; the old ones take no more calls.
        assertEquals("not implemented", main.call("hasOverlayPermission", null))
        assertEquals("not implemented", overlay.call("hasOverlayPermission", null))
        // The new activity's engine answers normally.
        assertEquals("reply false", host.Dart("new", host.activity.flutterEngine).call("hasOverlayPermission", null))

        val service = host.service!!
        host.activityController.pause().stop().destroy()
        // Destroying the second activity unbinds too, so two connections are unbound in all, one
        // per activity instance.
        assertEquals(2, shadowOf(host.app).unboundServiceConnections.size)
        // All six service listeners are cleared, so none of them points back at the destroyed
        // activity.
        assertEquals(listOf(null, null, null, null, null, null), listOf(service.pauseListener, service.offListener,
            service.stopListener, service.startListener, service.positionListener, service.toggleListener))
    }

    @Test
    fun grantedConsentGoesToTheServiceAndDart() {
        val host = Host().launch()
        host.main.call("startRecording", null)
        host.pump()
        // Granting consent is reported to both engines, and once to the main engine's guardian
        // channel as result 0.
        host.consent(grant = true)
        assertTrue(Message("main", Host.PERMISSION_CHANNEL, "granted") in host.received)
        assertTrue(Message("overlay", Host.PERMISSION_CHANNEL, "granted") in host.received)
        assertEquals(listOf(Message("main", Host.GUARDIAN_CHANNEL, "recordingPermissionResult 0")),
            host.received.filter { it.channel == Host.GUARDIAN_CHANNEL })
        val granted = host.startedServices.last()
        assertEquals("imbr_intent_recorder_permission_granted", granted.action)
        // RESULT_OK is -1, so the default 0 cannot pass this check by accident.
        assertEquals(Activity.RESULT_OK, granted.getIntExtra("guardian_recorder_intent_result", 0))
        assertTrue(host.service!!.isRecorderRunning())
    }

    @Test
    fun deniedConsentIsReportedThreeWays() {
        val host = Host().launch()
        // The canceled result is delivered directly, without a prior startRecording.
        host.activity.onActivityResult(Host.RECORDER_REQUEST, Activity.RESULT_CANCELED, null)
        host.pump()
        // Denial is reported three ways: as result 1 on the main guardian channel, as "rejected"
        // on the overlay's permission channel, and as the denied service intent.
        assertEquals(listOf(Message("main", Host.GUARDIAN_CHANNEL, "recordingPermissionResult 1")),
            host.received.filter { it.channel == Host.GUARDIAN_CHANNEL })
        assertTrue(Message("overlay", Host.PERMISSION_CHANNEL, "rejected") in host.received)
        assertEquals("imbr_intent_recorder_permission_denied", host.startedServices.last().action)
    }

    @Test
    fun setGameIsKeptAndHandedToTheService() {
        val host = Host().launch()
        assertEquals("reply 1", host.main.call("setGame", "freefire"))
        // A non-string game is answered but ignored, so the earlier name stays with the service.
        assertEquals("reply 1", host.main.call("setGame", 7))
        assertEquals("freefire", host.service!!.pendingShardId)
    }

    @Test
    fun launchGameOpensAnInstalledGameElseItsStorePage() {
        val host = Host().launch()
        val game = ComponentName("com.dts.freefireth", "com.dts.freefireth.Main")
        // Registers a launcher activity for the package, so it counts as installed.
        shadowOf(host.app.packageManager).apply {
            addActivityIfNotPresent(game)
            addIntentFilterForActivity(game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        host.main.call("launchGame", "com.dts.freefireth")
        assertEquals(game, shadowOf(host.app).nextStartedActivity.component)
        // An uninstalled package opens a view intent to its store details page.
        host.main.call("launchGame", "com.not.installed")
        val store = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.not.installed", store.dataString)
    }

    /** Calls the method and gives its reply and the errors MainActivity logged meanwhile. */
    private fun Host.check(method: String, argument: Any?): List<String> {
        // The log is cleared first, so only this call's errors follow the reply.
        ShadowLog.clear()
        val reply = main.call(method, argument)
        return listOf(reply) + ShadowLog.getLogsForTag(MainActivity::class.java.canonicalName)
            .filter { it.type == Log.ERROR }.map { it.msg }
    }

    @Test
    fun moveOverlayTakesTwoNumbers() {
        val host = Host().launch()
        // A string is answered with reply 1 but logs that a list of integers is needed.
        assertEquals(listOf("reply 1", "Invalid argument sent for moving overlay. Needs to be a list of integers."),
            host.check("moveOverlay", "12,30"))
        // One number logs that two are needed.
        assertEquals(listOf("reply 1", "Invalid argument sent for moving overlay. Needs to be a list of 2 integers."),
            host.check("moveOverlay", listOf(12)))
        // A string inside the list makes the call itself fail.
        assertTrue(host.check("moveOverlay", listOf("12", 30))[0].startsWith("error error: "))
        // Doubles are accepted, with no error logged.
        assertEquals(listOf("reply 1"), host.check("moveOverlay", listOf(12.7, 30)))
    }

    @Test
    fun toggleOverlayTapsTakesThreeBooleans() {
        val host = Host().launch()
        // A non-list argument fails the call.
        assertTrue(host.check("toggleOverlayTaps", "on")[0].startsWith("error error: "))
        // Two booleans log that three are needed.
        assertEquals(listOf("reply 1", "Invalid argument sent for setting overlay taps. Needs to be a list of 3 booleans."),
            host.check("toggleOverlayTaps", listOf(true, false)))
        // A number among the booleans fails the call.
        assertTrue(host.check("toggleOverlayTaps", listOf(true, 1, false))[0].startsWith("error error: "))
        // Three booleans pass with nothing logged.
        assertEquals(listOf("reply 1"), host.check("toggleOverlayTaps", listOf(true, false, true)))
    }
}
