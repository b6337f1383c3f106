/*
 * Runs a Flutter host activity with two engines from one engine group: a main engine shown in the
 * activity and an overlay engine kept in the engine cache. It connects both to a bound guardian
 * service. Each engine gets the same method channel, answered by handleMethodCall, and event
 * channels whose sinks are stored per engine, so service callbacks reach every engine that
 * listens. The service is started and bound in onStart; once connected, it receives listeners, the
 * game name and overlay callbacks, and onDestroy takes these back and unbinds. Screen capture and
 * overlay permission requests go out through startActivityForResult and return in
 * onActivityResult, which reports to the service, the event streams and the main engine, while
 * remote config values pushed from Dart live in companion fields that outlive any single activity
 * instance.
 */
package com.dorrilix.k2

import analytics.FloatingOverlay
import analytics.AnalyticsBridge
import analytics2.AnalyticsPigeon
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorrilix.k2.guardian.GuardianService
import com.urbanairship.UAirship
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import projection.ScreenCapture

class MainActivity : FlutterActivity() {

    /**
     * Each listener is created once per activity, so registerGuardianCallbacks hands the same
     * instances to the service and onDestroy can later clear them.
     */
    private val guardianListener = GuardianListener()
    private val guardianStateListener = GuardianStateListener()
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected; binding
     * finishes asynchronously after bindService returns, so every use checks for null.
     */
    private var guardianService: GuardianService? = null
    /**
     * Deferred so the system service is looked up only when a screen capture permission is first
     * requested.
     */
    private val projectionManagerLazy = lazy { fetchProjectionManager() }
    /**
     * Null until Dart calls setGame; forwarded to the service as pendingShardId and as an extra on
     * the start intent.
     */
    private var gameName: String? = null
    /**
     * Used only to call into the main engine's Dart side. It is assigned in configureFlutterEngine
     * during activity creation, before startRecording or onActivityResult can reach it.
     */
    private lateinit var guardianMethodChannelForMainApp: MethodChannel

    /**
     * Each map holds at most one sink per engine, keyed by the engine's toString. A second listen
     * from the same engine replaces its earlier sink instead of adding a duplicate, and a null
     * sink is skipped when sending.
     */
    private val statusSinks = hashMapOf<String, EventChannel.EventSink?>()
    private val permissionSinks = hashMapOf<String, EventChannel.EventSink?>()
    private val overlayPermissionSinks = hashMapOf<String, EventChannel.EventSink?>()
    private val overlayEventSinks = hashMapOf<String, EventChannel.EventSink?>()

    /**
     * Handed to the service binder on connection. When the service asks for capture permission,
     * every permission stream gets REQUESTED and the system consent screen opens; its answer
     * arrives in onActivityResult under RECORDER_PERMISSION_REQUEST_CODE.
     */
    private inner class ScreenCaptureCallback : ScreenCapture.OnPermissionRequestedListener {
        override fun onPermissionRequested() {
            for (sink in permissionSinks.values) sink?.success(PermissionState.REQUESTED.value)
            startActivityForResult(
                projectionManagerLazy.value.createScreenCaptureIntent(),
                RECORDER_PERMISSION_REQUEST_CODE
            )
        }
    }

    /**
     * Single instances, so registerGuardianCallbacks and onDestroy set and clear the same objects
     * on the service.
     */
    private val overlayMoveCallback = OverlayMoveListener()
    private val overlayTapCallback = OverlayTapListener()

    // Connection to the guardian service.
    private val guardianServiceConnection = object : ServiceConnection {

        // The binder is cast to GuardianService.ServiceBinder; any other binder type throws
        // ClassCastException here.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.d(logTag, "Guardian service connected.")
            val serviceBinder = service as GuardianService.ServiceBinder
            serviceBinder.setPermissionListener(ScreenCaptureCallback())
            serviceBinder.setPauseListener(pauseListener)
            serviceBinder.setStopListener(manualListener)
            serviceBinder.setStartListener(autoListener)
            serviceBinder.setOffListener(offListener)
            // guardianService is stored before syncGameName and registerGuardianCallbacks run,
            // because both do nothing while it is null.
            guardianService = serviceBinder.getService()
            syncGameName()
            registerGuardianCallbacks()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            Log.d(logTag, "Guardian service disconnected.")
            guardianService = null
        }
    }

    /**
     * Each status listener posts to the main looper because Flutter event sinks must be called on
     * the platform thread, whatever thread the service calls back on. Every engine with a status
     * sink receives the same status string.
     */
    val pauseListener = object : GuardianService.PauseListener {
        override fun onPause() {
            Handler(Looper.getMainLooper()).post {
                for (sink in statusSinks.values) {
                    sink?.success(OverlayStatus.PAUSED.value)
                }
            }
        }
    }

    /**
     * Registered through setOffListener, so an off callback from the service reaches the status
     * streams as OFF.
     */
    val offListener = object : GuardianService.OffListener {
        override fun onOff() {
            Handler(Looper.getMainLooper()).post {
                for (sink in statusSinks.values) {
                    sink?.success(OverlayStatus.OFF.value)
                }
            }
        }
    }

    /**
     * Registered through setStopListener, so a stop callback from the service is reported on the
     * status streams as MANUAL.
     */
    val manualListener = object : GuardianService.StopListener {
        override fun onStop() {
            Handler(Looper.getMainLooper()).post {
                for (sink in statusSinks.values) {
                    sink?.success(OverlayStatus.MANUAL.value)
                }
            }
        }
    }

    /**
     * Registered through setStartListener, so a start callback from the service is reported as
     * AUTO.
     */
    val autoListener = object : GuardianService.StartListener {
        override fun onStart() {
            Handler(Looper.getMainLooper()).post {
                for (sink in statusSinks.values) {
                    sink?.success(OverlayStatus.AUTO.value)
                }
            }
        }
    }

    /**
     * Both engines come from one FlutterEngineGroup, so the second is spawned alongside the first
     * and shares its resources. The default engine runs the Dart main entrypoint and becomes the
     * activity's engine; the second runs the Dart function named overlayEntryPoint and is only
     * cached.
     */
    override fun provideFlutterEngine(context: Context): FlutterEngine {
        val engineCache = FlutterEngineCache.getInstance()
        val engineGroup = FlutterEngineGroup(context)
        val mainEngine = engineGroup.createAndRunDefaultEngine(context)
        val overlayEngine = engineGroup.createAndRunEngine(
            context,
            DartExecutor.DartEntrypoint(
                FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                "overlayEntryPoint"
            )
        )
        // An overlay engine made by an earlier MainActivity is replaced, so it is destroyed.
        engineCache.get(overlayEngineId)?.destroy()
        // configureFlutterEngine finds this engine again under the overlayEngineId key.
        engineCache.put(overlayEngineId, overlayEngine)
        // Only the main engine is returned, so only it is attached to this activity and destroyed
        // with it per shouldDestroyEngineWithHost; the overlay engine stays in the cache.
        return mainEngine
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The main engine gets its channels with attachToGuardian false, so it is never passed to
        // the service through attachFlutterEngine.
        setUpChannels(flutterEngine, false)
        // This second MethodChannel object on GUARDIAN_CHANNEL sets no handler, so the handler
        // from setUpChannels stays in place; the object serves only invokeMethod calls into the
        // main engine.
        guardianMethodChannelForMainApp = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            GUARDIAN_CHANNEL
        )
        // The overlay engine cached in provideFlutterEngine gets the same channels.
        val overlayEngine = FlutterEngineCache.getInstance()[overlayEngineId]
        if (overlayEngine != null) {
            // The overlay engine is not attached to this activity and receives no lifecycle events
            // from it, so it is marked resumed here.
            overlayEngine.lifecycleChannel.appIsResumed()
            // For a new activity the service is not yet bound at this point, because binding
            // starts in onStart. The attach inside setUpChannels is therefore skipped, and a later
            // setupCachedEngine call is the path that attaches a cached engine.
            setUpChannels(overlayEngine, true)
        }
    }

    /**
     * Registers the analytics handlers, the guardian method handler and five event channels on one
     * engine's messenger. Running it again for the same engine replaces the earlier handlers under
     * the same channel names. When attachToGuardian is true and the service is bound, the engine
     * is also passed to the service.
     */
    private fun setUpChannels(flutterEngine: FlutterEngine, attachToGuardian: Boolean) {
        // Set up the analytics logger.
        AnalyticsPigeon.AnalyticsApi.setUp(
            flutterEngine.dartExecutor.binaryMessenger,
            AnalyticsBridge.Companion.AnalyticsMethodHandler()
        )
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            ANALYTICS_CHANNEL
        ).setMethodCallHandler(
            AnalyticsBridge.getMethodCallHandler()
        )

        // Set up the method channel for interacting with the Guardian service.
        // This is done for both the main engine and the overlay engine.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            GUARDIAN_CHANNEL
        ).setMethodCallHandler(this::handleMethodCall)

        // Set up event channels for the overlay permission and status.
        val overlayPermissionChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            OVERLAY_PERMISSION_CHANNEL
        )
        // Each stream handler captures its engine, so onListen can file the sink under that
        // engine's key.
        overlayPermissionChannel.setStreamHandler(OverlayPermissionStreamHandler(flutterEngine))
        val statusChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            GUARDIAN_STATUS_CHANNEL
        )
        statusChannel.setStreamHandler(StatusStreamHandler(flutterEngine))
        val permissionChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            RECORDER_PERMISSION_CHANNEL
        )
        permissionChannel.setStreamHandler(PermissionStreamHandler(flutterEngine))
        val referrerDeeplinkChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            REFERRAL_LINK_CHANNEL
        )
        // One referrerDeeplinkListener object serves this stream on every engine set up here.
        referrerDeeplinkChannel.setStreamHandler(Application.appsFlyerUtil.referrerDeeplinkListener)
        val overlayEventChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            OVERLAY_EVENT_CHANNEL
        )
        overlayEventChannel.setStreamHandler(OverlayEventStreamHandler(flutterEngine))
        if (attachToGuardian) {
            // Attach this engine to the guardian service.
            guardianService?.attachFlutterEngine(flutterEngine)
        }
    }

    /**
     * Dispatches every call that arrives on GUARDIAN_CHANNEL from either engine. Most branches
     * reply 1 as a bare acknowledgement, even when an argument has the wrong type, in which case
     * only a log line is written. Replies that carry data are noted per branch.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "updateRemoteConfigFlags" -> {
                // The map is applied entry by entry. A flag whose value has the wrong type is
                // logged and skipped while the others still take effect. A name not listed below
                // throws IllegalArgumentException out of the handler, after the entries iterated
                // before it were already stored.
                val flags = call.arguments
                if (flags !is Map<*, *>) {
                    Log.e(logTag, "Invalid argument sent for updating remote config flags. Needs to be a map.")
                    // A non-map argument changes nothing and is still acknowledged with 1.
                    result.success(1)
                    return
                }
                for ((flagName, flagValue) in flags) {
                    // A key that is not a String throws ClassCastException here.
                    when (flagName as String) {
                        "guardian_capture_image_button_text" -> {
                            if (flagValue !is String) {
                                Log.e(logTag, "Invalid argument sent for setting guardian capture image button text. Needs to be a string.")
                                continue
                            }
                            guardianCaptureImageButtonText = flagValue
                            Log.d(logTag, "Set guardian capture image button text to $flagValue")
                        }
                        "overlay_shard_notification_type" -> {
                            if (flagValue !is String) {
                                Log.e(logTag, "Invalid argument sent for setting overlay shard notification type. Needs to be a string.")
                                continue
                            }
                            // Any string other than shard or mystery, for example banner, falls
                            // back to MYSTERY, the same as the default.
                            overlayShardNotificationType = when (flagValue) {
                                "shard" -> GuardianService.ServiceMode.SHARD
                                "mystery" -> GuardianService.ServiceMode.MYSTERY
                                else -> GuardianService.ServiceMode.MYSTERY
                            }
                            Log.d(logTag, "Set overlay shard notification type to $flagValue")
                        }
                        "enable_guardian_auto_mode" -> {
                            if (flagValue !is Boolean) {
                                Log.e(logTag, "Invalid argument sent for setting enable auto mode. Needs to be a boolean.")
                                continue
                            }
                            enableAutoMode = flagValue
                            Log.d(logTag, "Set enable auto mode to $flagValue")
                        }
                        "default_to_guardian_auto_mode" -> {
                            if (flagValue !is Boolean) {
                                Log.e(logTag, "Invalid argument sent for setting default to auto mode. Needs to be a boolean.")
                                continue
                            }
                            defaultToGuardianAutoMode = flagValue
                            Log.d(logTag, "Set default to auto mode to $flagValue")
                        }
                        "grab_image_delay" -> {
                            // Through the standard codec, Dart integers that fit in 32 bits arrive
                            // as Int and larger ones as Long. A value such as 5000000000 therefore
                            // fails this check and is skipped; accepted values are widened to
                            // Long.
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for setting grab image delay. Needs to be a int.")
                                continue
                            }
                            grabImageDelay = flagValue.toLong()
                            Log.d(logTag, "Set grab image delay to $flagValue")
                        }
                        "seconds_to_wait_post_launch_game_for_play_game_ftue" -> {
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for setting seconds to wait post launch game for play game ftue. Needs to be a int.")
                                continue
                            }
                            secondsToWaitPostLaunchGameForPlayGameFtue = flagValue.toLong()
                            Log.d(logTag, "Set seconds to wait post launch game for play game ftue to $flagValue")
                        }
                        "auto_skip_on_failed_shard_overlay_delay" -> {
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for setting auto skip post failed shard overlay delay. Needs to be a int.")
                                continue
                            }
                            autoSkipOnFailedShardOverlayDelay = flagValue.toLong()
                            Log.d(logTag, "Set auto skip post failed shard overlay delay to $flagValue")
                        }
                        "seconds_to_wait_post_landscape_for_play_game_ftue" -> {
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for setting seconds to wait post landscape for play game ftue. Needs to be a int.")
                                continue
                            }
                            secondsToWaitPostLandscapeForPlayGameFtue = flagValue.toLong()
                            Log.d(logTag, "Set seconds to wait post landscape for play game ftue to $flagValue")
                        }
                        "post_shard_cooldown" -> {
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for setting post shard cooldown. Needs to be a int.")
                                continue
                            }
                            postShardCooldown = flagValue.toLong()
                            Log.d(logTag, "Set post shard cooldown to $flagValue")
                        }
                        "post_failed_shard_cooldown" -> {
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for setting post failed shard cooldown. Needs to be a int.")
                                continue
                            }
                            postFailedShardCooldown = flagValue.toLong()
                            Log.d(logTag, "Set post failed shard cooldown to $flagValue")
                        }
                        "delay_post_pre_shard_animation" -> {
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for setting delay post pre shard animation. Needs to be a int.")
                                continue
                            }
                            delayPostPreShardAnimation = flagValue.toLong()
                            Log.d(logTag, "Set delay post pre shard animation to $flagValue")
                        }
                        "grab_image_post_end_game_delay" -> {
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for setting grab image post end game delay. Needs to be a int.")
                                continue
                            }
                            grabImagePostEndGameDelay = flagValue.toLong()
                            Log.d(logTag, "Set grab image post end game delay to $flagValue")
                        }
                        "snap_and_fade_delay" -> {
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for setting snap and fade delay. Needs to be a int.")
                                continue
                            }
                            snapAndFadeDelay = flagValue.toLong()
                            Log.d(logTag, "Set snap and fade delay to $flagValue")
                        }
                        "spinner_duration" -> {
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for setting spinner duration. Needs to be a int.")
                                continue
                            }
                            spinnerDuration = flagValue.toLong()
                            Log.d(logTag, "Set spinner duration to $flagValue")
                        }
                        "min_distance_from_floating_close_button_before_snapping" -> {
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for setting min distance from floating close button before snapping. Needs to be a int.")
                                continue
                            }
                            // Kept as Int, unlike the delay flags, which are widened to Long.
                            minDistanceFromFloatingCloseButtonBeforeSnapping = flagValue
                            Log.d(logTag, "Set min distance from floating close button before snapping to $flagValue")
                        }
                        "delay_before_showing_floating_close_button" -> {
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for setting delay before showing floating close button. Needs to be a int.")
                                continue
                            }
                            delayBeforeShowingFloatingCloseButton = flagValue.toLong()
                            Log.d(logTag, "Set delay before showing floating close button to $flagValue")
                        }
                        "inactive_overlay_opacity" -> {
                            // A Dart int such as 1 arrives as Int, not Double, and is rejected
                            // here. The value must be sent as a double such as 0.4, which is then
                            // narrowed to Float.
                            if (flagValue !is Double) {
                                Log.e(logTag, "Invalid argument sent for setting inactive overlay opacity. Needs to be a Double.")
                                continue
                            }
                            inactiveOverlayOpacity = flagValue.toFloat()
                            Log.d(logTag, "Set inactive overlay opacity to $flagValue")
                        }
                        "snapped_overlay_overflow" -> {
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for setting snapped overlay overflow. Needs to be a int.")
                                continue
                            }
                            snappedOverlayOverflow = flagValue
                            Log.d(logTag, "Set snapped overlay overflow to $flagValue")
                        }
                        "enable_guardian_standby_mode" -> {
                            if (flagValue !is Boolean) {
                                Log.e(logTag, "Invalid argument sent for setting enable guardian stand by mode. Needs to be a Boolean.")
                                continue
                            }
                            enableGuardianStandbyMode = flagValue
                            Log.d(logTag, "Set enable stand by mode to $flagValue")
                        }
                        "max_no_image_before_guardian_standby" -> {
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for setting max no image before guardian standby. Needs to be a int.")
                                continue
                            }
                            maxNoImageBeforeGuardianStandby = flagValue
                            Log.d(logTag, "Set max no image before standby to $flagValue")
                        }
                        "use_overlay_shard_notifications" -> {
                            if (flagValue !is Boolean) {
                                Log.e(logTag, "Invalid argument sent for updating enable auto mode. Needs to be a boolean.")
                                continue
                            }
                            useOverlayShardNotifications = flagValue
                            Log.d(logTag, "Set use overlay shard notifications to $flagValue")
                        }
                        "min_shards_to_enable_standby" -> {
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for setting min shards to enable standby. Needs to be a int.")
                                continue
                            }
                            minShardsToEnableStandby = flagValue
                            Log.d(logTag, "Set min shards to enable standby to $flagValue")
                        }
                        "max_minutes_without_end_game_image_for_standby" -> {
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for setting max minutes without end game image for standby. Needs to be a int.")
                                continue
                            }
                            maxMinutesWithoutEndGameImageForStandby = flagValue
                            Log.d(logTag, "Set max minutes without end game image for standby to $flagValue")
                        }
                        "labeler_confidence_for_end_game" -> {
                            if (flagValue !is Double) {
                                Log.e(logTag, "Invalid argument sent for setting labeler confidence for end game. Needs to be a Double.")
                                continue
                            }
                            labelerConfidenceForEndGame = flagValue.toFloat()
                            Log.d(logTag, "Set labeler confidence threshold to $flagValue")
                        }
                        "show_overlay_nudge" -> {
                            if (flagValue !is Boolean) {
                                Log.e(logTag, "Invalid argument sent for showing nudge ui flag. Needs to be a boolean.")
                                continue
                            }
                            showOverlayNudge = flagValue
                            Log.d(logTag, "Set show overlay nudge ui to $flagValue")
                        }
                        "stop_guardian_on_killing_app" -> {
                            if (flagValue !is Boolean) {
                                Log.e(logTag, "Invalid argument sent for setting stop guardian on killing app. Needs to be a Boolean.")
                                continue
                            }
                            stopGuardianOnKillingApp = flagValue
                            Log.d(logTag, "Set stop guardian on killing app to $flagValue")
                        }
                        "override_image_height_for_upload" -> {
                            if (flagValue !is Int) {
                                Log.e(logTag, "Invalid argument sent for overriding image height for upload. Needs to be an int.")
                                continue
                            }
                            overrideImageHeightForUpload = flagValue
                            Log.d(logTag, "Set override image height for upload to $flagValue")
                        }
                        else -> throw IllegalArgumentException("Invalid flag name sent for setting remote config flag. Flag name: $flagName")
                    }
                }
                // Reached only when every key was a known name; the reply is 1 however many values
                // were skipped for their type.
                result.success(1)
            }
            "disableAutoMode" -> {
                // Only the companion flag changes; nothing is sent to the service.
                enableAutoMode = false
                result.success(1)
            }
            "enableAutoMode" -> {
                enableAutoMode = true
                result.success(1)
            }
            "startRecording" -> {
                Log.d(logTag, "Received request to start guardian. Service: $guardianService")
                // With no disableAutoMode argument the default false makes enableAutoMode true;
                // passing true turns auto mode off for this start.
                enableAutoMode = !(call.argument<Boolean>("disableAutoMode") ?: false)
                AnalyticsBridge.recordGuardianEvent(AnalyticsBridge.Companion.GuardianEvent.OnFromApp)
                val startIntent = Intent(this, GuardianService::class.java)
                startIntent.action = "imbr_intent_start"
                startIntent.putExtra("recorder_game_name", gameName)
                // The start intent is sent whether or not the service is bound, and its game name
                // extra is null until setGame has been called.
                startService(startIntent)
                // If the service is not yet bound, we need to bind it here.
                if (guardianService == null) {
                    // bindService returns before onServiceConnected runs, so guardianService stays
                    // null for the rest of this call and the check below does nothing on a first
                    // start.
                    bindService(startIntent, guardianServiceConnection, BIND_AUTO_CREATE)
                }
                guardianService?.let {
                    // The recorder is already running, so permission was granted.
                    if (it.isRecorderRunning()) {
                        // On RECORDING_PERMISSION_RESULT_METHOD, 0 is the granted code and 1 the
                        // denied code, matching onActivityResult. Here a recorder that is already
                        // running is reported as granted.
                        guardianMethodChannelForMainApp.invokeMethod(
                            RECORDING_PERMISSION_RESULT_METHOD,
                            0
                        )
                    }
                }
                result.success(1)
            }
            "stopRecording" -> {
                Log.d(logTag, "Received request to stop guardian. Service: $guardianService")
                AnalyticsBridge.recordGuardianEvent(AnalyticsBridge.Companion.GuardianEvent.OffFromApp)
                // When the service is unbound no stop intent is sent, so a service that was
                // started but is not yet connected is not stopped by this call.
                if (guardianService == null) {
                    Log.d(
                        logTag,
                        "Guardian service is not bound. Ignoring request to stop."
                    )
                    result.success(1)
                    return
                }
                val stopIntent = Intent(this, GuardianService::class.java)
                stopIntent.action = "imbr_intent_stop"
                startService(stopIntent)
                result.success(1)
            }
            "hideOverlay" -> {
                guardianService?.emitOverlayToggle(false)
                result.success(1)
            }
            "showOverlay" -> {
                guardianService?.emitOverlayToggle(true)
                result.success(1)
            }
            "recorderStatus" -> {
                // The status goes out on the status event stream, not in result, which only
                // acknowledges with 1. Checks run in priority order: the paused state
                // reports PAUSED, then manual mode MANUAL, then auto mode AUTO, then a recorder
                // that never ran NEVER_STARTED, else OFF.
                if (guardianService == null) {
                    // An unbound service is reported as OFF, the same string as the final fallback
                    // below.
                    for (sink in statusSinks.values) {
                        sink?.success(OverlayStatus.OFF.value)
                    }
                    Log.d(logTag, "Guardian service is not bound.")
                    result.success(1)
                    return
                }
                // guardianService was checked just above and changes only on the main thread,
                // where this handler also runs, so it stays non-null through these checks.
                if (guardianService!!.isPaused()) {
                    for (sink in statusSinks.values) {
                        sink?.success(OverlayStatus.PAUSED.value)
                    }
                    result.success(1)
                } else if (guardianService!!.isManualMode()) {
                    for (sink in statusSinks.values) {
                        sink?.success(OverlayStatus.MANUAL.value)
                    }
                    result.success(1)
                } else if (guardianService!!.isAutoMode()) {
                    for (sink in statusSinks.values) {
                        sink?.success(OverlayStatus.AUTO.value)
                    }
                    result.success(1)
                } else if (guardianService != null && !guardianService!!.isRecorderRunning()) {
                    for (sink in statusSinks.values) {
                        sink?.success(OverlayStatus.NEVER_STARTED.value)
                    }
                    result.success(1)
                } else {
                    for (sink in statusSinks.values) {
                        sink?.success(OverlayStatus.OFF.value)
                    }
                    result.success(1)
                }
            }
            "setGame" -> {
                val id = call.arguments
                if (id !is String) {
                    Log.e(
                        logTag,
                        "Invalid argument sent for setting game. Needs to be a string."
                    )
                    result.success(1)
                    return
                } else {
                    gameName = id
                    Log.d(logTag, "Default game set to $gameName")
                    // Pushed at once when bound; otherwise syncGameName delivers it after the next
                    // connection or onStart.
                    guardianService?.pendingShardId = gameName
                }
                result.success(1)
            }
            "setupCachedEngine" -> {
                // engineId is required, and a call without it throws NullPointerException. The
                // reply is true when an engine was cached under that id and got the channels, and
                // false otherwise.
                val engineId = call.argument<String>("engineId")!!
                val engineCache = FlutterEngineCache.getInstance()
                val overlayCachedEngine = engineCache[engineId]
                if (overlayCachedEngine != null) {
                    Log.d(logTag, "Setting up engine $engineId")
                    // Unlike the setup run from configureFlutterEngine, this can run after the
                    // service is bound, so here attachToGuardian actually hands the engine to the
                    // service.
                    setUpChannels(overlayCachedEngine, true)
                }
                result.success(overlayCachedEngine != null)
            }
            "launchGame" -> {
                val gamePackageName = call.arguments
                if (gamePackageName !is String) {
                    Log.e(
                        logTag,
                        "Invalid argument sent for launching game. Needs to be a string."
                    )
                    result.success(1)
                    return
                }
                // getLaunchIntentForPackage returns null when no launch intent for that package is
                // visible to this app, and the store page for the package is opened instead.
                val intent = packageManager.getLaunchIntentForPackage(gamePackageName)
                if (intent != null) {
                    startActivity(intent)
                } else {
                    Log.d(
                        logTag,
                        "Game $gamePackageName not found on app. Opening play store page."
                    )
                    val playStoreIntent = Intent(Intent.ACTION_VIEW)
                    playStoreIntent.data =
                        Uri.parse("https://play.google.com/store/apps/details?id=$gamePackageName")
                    startActivity(playStoreIntent)
                }
                result.success(1)
            }
            "hasRecorderPermission" -> {
                Log.d(logTag, "Received request for recorder permission status.")
                // Report whether the guardian recorder is running.
                guardianService?.let {
                    result.success(it.isRecorderRunning())
                } ?: run {
                    result.success(false)
                }
            }
            "hasOverlayPermission" -> {
                Log.d(logTag, "Received request for overlay permission status.")
                // Read from the system on every call, so it reflects changes made in settings
                // since the last check.
                result.success(Settings.canDrawOverlays(this))
            }
            "showOverlayPermission" -> {
                Log.d(logTag, "Received request for showing overlay permission screen.")
                // The reply is only the acknowledgement; the permission outcome arrives later on
                // the overlay permission streams from onActivityResult.
                openOverlayPermissionSettings()
                result.success(1)
            }
            "sendMessage" -> {
                // The arguments are forwarded untouched, and the reply is true even when no
                // service is bound and nothing was sent.
                guardianService?.sendToOverlay(call.arguments)
                result.success(true)
            }
            "overlayPosition" -> {
                guardianService?.let {
                    // Replies with a map of the x and y fields from getOverlaySize, or with null
                    // while unbound.
                    val overlayPos = it.getOverlaySize()
                    result.success(
                        mapOf(
                            "x" to overlayPos.x,
                            "y" to overlayPos.y
                        )
                    )
                } ?: run {
                    Log.d(logTag, "Guardian service is null.")
                    result.success(null)
                }
            }
            "toggleGuardianMode" -> {
                // With no service bound, every status stream is told OFF instead, and the call is
                // still acknowledged.
                guardianService?.let {
                    it.toggleMode()
                } ?: run {
                    for (sink in statusSinks.values) {
                        sink?.success(OverlayStatus.OFF.value)
                    }
                    Log.d(logTag, "Guardian service is null.")
                }
                result.success(1)
            }
            "getReferrerCode" -> {
                result.success(Application.appsFlyerUtil.referralCode)
            }
            "moveOverlay" -> {
                val arguments = call.arguments
                if (arguments !is List<*>) {
                    Log.e(
                        logTag,
                        "Invalid argument sent for moving overlay. Needs to be a list of integers."
                    )
                    result.success(1)
                    return
                }
                // Both entries must be numbers. Number.toInt truncates, so [10.7, 20] moves to 10,
                // 20, and an entry that is not a number throws ClassCastException.
                if (arguments.size != 2) {
                    Log.e(
                        logTag,
                        "Invalid argument sent for moving overlay. Needs to be a list of 2 integers."
                    )
                    result.success(1)
                    return
                }
                guardianService?.onMove(
                    (arguments[0] as Number).toInt(),
                    (arguments[1] as Number).toInt()
                )
                result.success(1)
            }
            "setUserGameAutoModeSupport" -> {
                val autoModeSupport = call.arguments
                if (autoModeSupport !is Boolean) {
                    Log.e(
                        logTag,
                        "Invalid argument sent for setting user game auto mode support. Needs to be a boolean."
                    )
                    result.success(1)
                    return
                } else {
                    // Stored in the companion, so the value outlives this activity instance.
                    userGameAutoModeSupport = autoModeSupport
                }
                result.success(1)
            }
            "toggleOverlay" -> {
                guardianService?.pause()
                result.success(1)
            }
            "getDeepLinkScreen" -> {
                // The screen is handed out once: it is cleared right after being returned, so a
                // second call does not repeat it.
                result.success(Application.appsFlyerUtil.deepLinkScreen)
                Application.appsFlyerUtil.deepLinkScreen = ""
            }
            "generateUserReferralLink" -> {
                val referralCode = call.arguments
                if (referralCode !is String) {
                    Log.e(
                        logTag,
                        "Invalid argument sent for generating user referral link. Needs to be a referral code string."
                    )
                    // Unlike most branches, bad input here is reported through result.error:
                    // invalid_argument for a non-string and referral_code_empty for an empty code.
                    result.error(
                        "invalid_argument",
                        "Invalid argument sent for generating user referral link. Needs to be a string.",
                        null
                    )
                    return
                } else if (referralCode.isEmpty()) {
                    Log.e(logTag, "Invalid referral code. Cannot be empty.")
                    result.error("referral_code_empty", "Referral code is empty.", null)
                    return
                }
                Application.appsFlyerUtil.generateDeepLink(referralCode)
                // true only acknowledges that generateDeepLink was called.
                result.success(true)
            }
            "showOverlayShardNotification" -> {
                val uri = call.arguments
                if (uri !is String) {
                    Log.e(
                        logTag,
                        "Invalid argument sent for showing overlay shard notification. Needs to be a string."
                    )
                    result.success(1)
                    return
                }
                Log.d(
                    logTag,
                    "Showing overlay shard notification for $uri"
                )
                // With no service bound the uri is dropped and the call is still acknowledged.
                guardianService?.sendFullShard(uri)
                result.success(1)
            }
            "toggleDemoMode" -> {
                // The binding is checked before the argument, so with no service an invalid
                // argument is not logged.
                if (guardianService == null) {
                    Log.d(logTag, "Guardian service is null.")
                    result.success(1)
                    return
                }
                val autoMode = call.arguments
                if (autoMode !is Boolean) {
                    Log.e(
                        logTag,
                        "Invalid argument sent for setting demo mode. Needs to be a boolean."
                    )
                    result.success(1)
                    return
                } else {
                    guardianService!!.emitMode(autoMode)
                }
                result.success(1)
            }
            "toggleOverlayTaps" -> {
                // The cast is unchecked: a non-list throws ClassCastException here, while an entry
                // that is not a Boolean throws only when it is read below. The three entries go to
                // emitPermissionState in order.
                val permissionList = call.arguments as List<Boolean>
                if (permissionList.size != 3) {
                    Log.e(
                        logTag,
                        "Invalid argument sent for setting overlay taps. Needs to be a list of 3 booleans."
                    )
                    result.success(1)
                    return
                } else {
                    guardianService?.emitPermissionState(
                        permissionList[0],
                        permissionList[1],
                        permissionList[2]
                    )
                }
                result.success(1)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Called from onServiceConnected and from onStart. While the service is unbound it does
     * nothing; calling it again just sets the same listener objects again.
     */
    private fun registerGuardianCallbacks() {
        guardianService?.let {
            it.positionListener = overlayMoveCallback
            it.toggleListener = overlayTapCallback
            it.setSessionListener(guardianListener)
            it.setResultListener(guardianStateListener)
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code tells the two consent flows apart; any other code is only logged.
        when (requestCode) {
            RECORDER_PERMISSION_REQUEST_CODE -> {
                Log.d(logTag, "Got screen recording permission result with code $resultCode")
                if (resultCode != RESULT_OK) {
                    Log.d(logTag, "Screen capture permission denied.")
                    // A denial is reported three ways: code 1 to the main engine, REJECTED on
                    // every permission stream, and a denied intent to the service.
                    guardianMethodChannelForMainApp.invokeMethod(
                        RECORDING_PERMISSION_RESULT_METHOD,
                        1
                    )
                    for (sink in permissionSinks.values) {
                        sink?.success(PermissionState.REJECTED.value)
                    }
                    val denyIntent = Intent(this, GuardianService::class.java)
                    denyIntent.action = "imbr_intent_recorder_permission_denied"
                    startService(denyIntent)
                    return
                }
                // GRANTED is sent before data is checked. With null data the streams have already
                // been told GRANTED, but no intent goes to the service and no code goes to the
                // main engine.
                for (sink in permissionSinks.values) {
                    sink?.success(PermissionState.GRANTED.value)
                }
                if (data == null) {
                    Log.e(logTag, "Screen capture permission result does not have data.")
                    return
                }
                val grantIntent = Intent(this, GuardianService::class.java)
                grantIntent.action = "imbr_intent_recorder_permission_granted"
                // The service gets both the consent data and the result code, the pair that
                // MediaProjectionManager.getMediaProjection takes together.
                grantIntent.putExtra("guardian_recorder_intent_data", data)
                grantIntent.putExtra("guardian_recorder_intent_result", resultCode)
                startService(grantIntent)
                guardianMethodChannelForMainApp.invokeMethod(
                    RECORDING_PERMISSION_RESULT_METHOD,
                    0
                )
            }
            OVERLAY_PERMISSION_REQUEST_CODE -> {
                // We first need to check if the permission was granted and then ship the result
                // over to the channel.
                val permissionGranted = Settings.canDrawOverlays(this)
                Log.d(
                    logTag,
                    "Received activity result for overlay permissions intent. Permission granted: $permissionGranted"
                )
                for (sink in overlayPermissionSinks.values) {
                    sink?.success(permissionGranted)
                }

                // Passes the same true or false that the hideOverlay and showOverlay calls use.
                guardianService?.emitOverlayToggle(permissionGranted)
            }
            else -> {
                Log.e(
                    logTag,
                    "Unrecognised activity result received with code $requestCode and result $resultCode."
                )
            }
        }
    }

    // Allow opening settings using flutter.
    private fun openOverlayPermissionSettings() {
        // The package URI opens the overlay setting for this app; the result comes back under
        // OVERLAY_PERMISSION_REQUEST_CODE.
        val intent =
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
        startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE)
    }

    /**
     * Stores the sink for its engine on listen, and onCancel leaves the stored sink in the map.
     * The three handlers below follow the same pattern for their own maps.
     */
    private inner class OverlayPermissionStreamHandler(private val flutterEngine: FlutterEngine) :
        EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            overlayPermissionSinks[flutterEngine.toString()] = events
        }

        override fun onCancel(arguments: Any?) {}
    }

    private inner class PermissionStreamHandler(private val flutterEngine: FlutterEngine) :
        EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            permissionSinks[flutterEngine.toString()] = events
        }

        override fun onCancel(arguments: Any?) {}
    }

    private inner class StatusStreamHandler(private val flutterEngine: FlutterEngine) :
        EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            statusSinks[flutterEngine.toString()] = events
        }

        override fun onCancel(arguments: Any?) {}
    }

    private inner class OverlayEventStreamHandler(private val flutterEngine: FlutterEngine) :
        EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            overlayEventSinks[flutterEngine.toString()] = events
        }

        override fun onCancel(arguments: Any?) {}
    }

    /**
     * Passed to the service through setSessionListener and setResultListener; no members of their
     * own are declared here.
     */
    private inner class GuardianListener : GuardianService.SessionListener

    private inner class GuardianStateListener : GuardianService.ResultListener

    /**
     * Sends each overlay drag as an overlay_moved event with the raw coordinates to every engine
     * listening on the overlay event stream. The event is posted to the main looper for the sinks.
     */
    private inner class OverlayMoveListener : FloatingOverlay.OverlayMovedListener {
        override fun onMoved(rawX: Float, rawY: Float) {
            Handler(Looper.getMainLooper()).post {
                for (sink in overlayEventSinks.values) {
                    sink?.success(
                        mapOf(
                            "event" to "overlay_moved",
                            "rawX" to rawX,
                            "rawY" to rawY,
                        )
                    )
                }
            }
        }
    }

    private inner class OverlayTapListener : FloatingOverlay.OverlayTappedListener {
        /**
         * Delivered the same way as the move listener, as an overlay_tapped event that carries the
         * open flag.
         */
        override fun onTapped(open: Boolean) {
            Log.d(logTag, "Overlay tapped called from event. open: $open")
            Handler(Looper.getMainLooper()).post {
                for (sink in overlayEventSinks.values) {
                    sink?.success(
                        mapOf(
                            "event" to "overlay_tapped",
                            "open" to open,
                        )
                    )
                }
            }
        }
    }

    /**
     * These value strings are what the status streams send to Dart, so changing one changes what
     * the Dart side receives.
     */
    enum class OverlayStatus(val value: String) {
        OFF("off"),
        NEVER_STARTED("never_started"),
        PAUSED("paused"),
        MANUAL("manual"),
        AUTO("auto")
    }

    /**
     * Reached only through projectionManagerLazy.
     */
    private fun fetchProjectionManager(): MediaProjectionManager {
        return getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    override fun onStart() {
        super.onStart()
        Log.d(logTag, "onStart called")
        // Notification opt-in is set to true on every start of the activity.
        UAirship.shared().pushManager.userNotificationsEnabled = true
        val guardianIntent = Intent(this, GuardianService::class.java)
        try {
            // Starting a service can throw, for instance the IllegalStateException Android raises
            // when an app may not start a background service. In that case the error goes to
            // Crashlytics, a toast is shown and the activity does not bind.
            startService(guardianIntent)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log("Could not start guardian service")
            FirebaseCrashlytics.getInstance().recordException(e)
            Toast.makeText(
                this,
                "There was an error in starting Guardian. Please try again.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // The connection callback arrives later on the main thread, so the steps below see
        // whatever guardianService an earlier binding left.
        bindService(guardianIntent, guardianServiceConnection, BIND_AUTO_CREATE)
        // Send the overlay permission result to the flutter engine.
        val permissionGranted = Settings.canDrawOverlays(this)
        for (sink in overlayPermissionSinks.values) {
            sink?.success(permissionGranted)
        }
        guardianService?.emitOverlayToggle(permissionGranted)
        // These two calls take effect only when the service is already connected from an earlier
        // start; a first start relies on onServiceConnected instead.
        syncGameName()
        registerGuardianCallbacks()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(logTag, "IMBR onDestroy called")
        // The service outlives this activity: it lets go of the activity's listeners, and the
        // binding that each onStart made is released.
        guardianService?.let {
            it.pauseListener = null
            it.offListener = null
            it.stopListener = null
            it.startListener = null
            it.positionListener = null
            it.toggleListener = null
            it.setSessionListener(null)
            it.setResultListener(null)
            unbindService(guardianServiceConnection)
        }
    }

    /** The main engine that provideFlutterEngine made ends with this activity. */
    override fun shouldDestroyEngineWithHost(): Boolean = true

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see the newest one.
        setIntent(intent)
    }

    /**
     * Runs after every connection and start, so a name set by setGame while unbound still reaches
     * the service.
     */
    private fun syncGameName() {
        guardianService?.pendingShardId = gameName
    }

    /**
     * Strings sent on the recorder permission streams: REQUESTED when the consent screen opens,
     * then REJECTED or GRANTED from onActivityResult.
     */
    enum class PermissionState(val value: String) {
        REQUESTED("requested"),
        REJECTED("rejected"),
        GRANTED("granted")
    }

    companion object {
        /**
         * The two request codes must stay distinct, because onActivityResult branches on them.
         */
        private const val OVERLAY_PERMISSION_REQUEST_CODE = 2
        private const val RECORDER_PERMISSION_REQUEST_CODE = 1

        /**
         * Channel names must match the names the Dart side of each engine uses.
         */
        private const val GUARDIAN_CHANNEL = "dorrilix.com/guardian"
        private const val ANALYTICS_CHANNEL = "dorrilix.com/analytics"

        private const val OVERLAY_PERMISSION_CHANNEL = "dorrilix.com/overlayPermissionStatusChannel"

        private const val GUARDIAN_STATUS_CHANNEL = "dorrilix.com/guardianStatus"
        private const val RECORDER_PERMISSION_CHANNEL =
            "dorrilix.com/recorderPermission"

        private const val OVERLAY_EVENT_CHANNEL = "dorrilix.com/guardianEvents"

        private const val REFERRAL_LINK_CHANNEL = "dorrilix.com/referralLink"

        /**
         * Invoked on the main engine with 0 for granted and 1 for denied.
         */
        private const val RECORDING_PERMISSION_RESULT_METHOD = "recordingPermissionResult"

        private val logTag = MainActivity::class.java.canonicalName

        /**
         * Key under which provideFlutterEngine caches the overlay engine and
         * configureFlutterEngine looks it up.
         */
        var overlayEngineId = "overlayCachedEngine"
            private set
        var overlayEntryChannel = "dorrilix.com/flutter_overlay"
            private set
        var overlayMessengerChannel = "dorrilix.com/overlay_messenger"
            private set
        /**
         * Fields from here on live in the companion, so every instance of this activity in the
         * process shares them and they keep their values across activity recreation. Public ones
         * can be read elsewhere, but only this class writes them. Each holds its default until
         * updateRemoteConfigFlags or another call in handleMethodCall sets it.
         */
        var userGameAutoModeSupport = true
            private set
        private var useOverlayShardNotifications = false
        private var showOverlayNudge = false
        var overrideImageHeightForUpload = 720
            private set
        private var overlayShardNotificationType =
            GuardianService.ServiceMode.MYSTERY
        private var guardianCaptureImageButtonText = "Capture Result"
        var enableAutoMode = true
            private set
        var defaultToGuardianAutoMode = true
            private set
        /**
         * Int values from Dart are widened with toLong before they land in these Long fields, and
         * the Float fields below get their Double inputs narrowed with toFloat.
         */
        var postShardCooldown = 30000L
            private set
        var postFailedShardCooldown = 2000L
            private set
        var grabImageDelay = 200L
            private set
        var grabImagePostEndGameDelay = 400L
            private set
        var snapAndFadeDelay = 500L
            private set
        private var autoSkipOnFailedShardOverlayDelay = 3000L
        private var spinnerDuration = 200L
        private var delayPostPreShardAnimation = 2000L
        var delayBeforeShowingFloatingCloseButton = 400L
            private set
        var minDistanceFromFloatingCloseButtonBeforeSnapping = 120
            private set
        /**
         * Dart must send this as a double: 0.4 arrives as Double and is stored as 0.4f.
         */
        var inactiveOverlayOpacity = 0.4f
            private set
        var snappedOverlayOverflow = 10
            private set
        var enableGuardianStandbyMode = false
            private set
        var maxNoImageBeforeGuardianStandby = 10
            private set
        var minShardsToEnableStandby = 1
            private set
        var maxMinutesWithoutEndGameImageForStandby = 2
            private set
        var labelerConfidenceForEndGame = 0.5f
            private set
        var stopGuardianOnKillingApp = false
            private set
        var secondsToWaitPostLaunchGameForPlayGameFtue = 120L
            private set
        var secondsToWaitPostLandscapeForPlayGameFtue = 10L
            private set
    }
}
