package com.dorrilix.k2.guardian

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Point
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import analytics.FloatingOverlay
import analytics.ImageUploader

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorrilix.k2.Application
import com.dorrilix.k2.MainActivity
import com.dorrilix.k2.prod.R
import com.tinder.StateMachine

import io.flutter.embedding.engine.FlutterEngine

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

import projection.ScreenCapture
import cc.GuardianEvent
import cc.GuardianState
import vision.label.MlImageLabeler
import vision.label.ImageLabeler
import vision.label.GameEndDetector

/**
 * Foreground service that shows the floating overlay, owns the screen capture and routes every
 * overlay, notification, recorder and binder callback into one state machine as GuardianEvents.
 */
class GuardianService : Service() {
    companion object {
        val TAG: String = GuardianService::class.java.canonicalName
    }

    /** Backend client, pointed at the api_endpoint resource in onCreate() */
    internal val apiClient = ImageUploader()

    private var lastOrientation = Configuration.ORIENTATION_PORTRAIT

    internal val imageListener = ImageListener()

    /** Projects the screen contents into a VirtualDisplay for ImageReader frame capture */
    internal val screenCapture = ScreenCapture(RecorderStartHandler(), RecorderStopHandler(), RecorderErrorHandler())

    /**
     * SupervisorJob keeps one failing coroutine from cancelling its siblings or the scope.
     * Cancelling it in onDestroy() stops all of them.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + job)

    private val stateMachine = StateMachine.create<GuardianState, GuardianEvent, Unit> {
        val service = this@GuardianService

        /** Destroy (the app's stop, the overlay's close) ends a session through Finish. */
        fun <S : GuardianState.WithComponents> StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>
            .StateDefinitionBuilder<S>.finishOnDestroy() =
            on<GuardianEvent.Destroy> { transitionTo(GuardianState.Finish(components)) }

        /** A paused or stopped guardian goes on in the mode it had. */
        fun <S : GuardianState.WithComponents> StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>
            .StateDefinitionBuilder<S>.resume(state: S) =
            state.transitionTo(if (resumeAuto) GuardianState.Starting(state.components) else GuardianState.ManualIdle(state.components))

        /**
         * Consent reaches the recorder after this transition, since the recorder reports its
         * start as an event of its own.
         */
        fun <S : GuardianState.WithComponents> StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>
            .StateDefinitionBuilder<S>.handOnGrant() =
            on<GuardianEvent.PermissionGranted> {
                Handler(Looper.getMainLooper()).post { screenCapture.onPermissionResult(it.data, it.resultCode) }
                dontTransition()
            }

        state<GuardianState.Created> {
            on<GuardianEvent.Start> { transitionTo(GuardianState.Initializing) }
        }
        state<GuardianState.Initializing> {
            onEnter(InitializingOnEnter(service))
            on<GuardianEvent.Init> { transitionTo(createState(it.components)) }
        }
        state<GuardianState.Starting> {
            // A running recorder session is stopped first (its grant is kept), so the one that
            // BusyEnterHandler starts streams to the image listener and reports Started.
            onEnter { screenCapture.stop() }
            StartStateConfigurer(service)(this)
            handOnGrant()
            finishOnDestroy()
        }
        state<GuardianState.AutoRunning> {
            AutoHandlerAfterStart(service)(this)
            // Entered again on a turn, so grabbing starts once the screen is landscape.
            on<GuardianEvent.OrientationChanged> { dontTransition() }
            // The demo-mode switch asks for manual mode as the mode switch does.
            on<GuardianEvent.ModeResetRequested> { post(GuardianEvent.ToggleMode); dontTransition() }
            // Standby after the set number of empty frames or minutes (see postEmptyFrame).
            on<GuardianEvent.Timeout> { transitionTo(GuardianState.Standby(components)) }
            finishOnDestroy()
        }
        state<GuardianState.Capturing> {
            CapturingStateDefinition(service)(this)
            // No newer frame came: the one kept is uploaded, by FallbackImageHandler in Uploading.
            on<GuardianEvent.LatestImageUnavailable> {
                post(it)
                transitionTo(GuardianState.Uploading(components, true, bitmap = image))
            }
            finishOnDestroy()
        }
        state<GuardianState.Uploading> {
            StateRegistrar(service)(this)
            UploadStateSetup(service)(this)
            finishOnDestroy()
        }
        state<GuardianState.ManualIdle> {
            ManualModeStateConfig(service).configureState(this)
            on<GuardianEvent.AutoModeRequested> { post(GuardianEvent.ToggleMode); dontTransition() }
            finishOnDestroy()
        }
        state<GuardianState.Manual> {
            ShardProcessingStateConfig(service).configureState(this)
            handOnGrant()
            // A denied consent: manual mode goes on, and the next capture asks again.
            on<GuardianEvent.StartFailed> { transitionTo(GuardianState.ManualIdle(components)) }
            finishOnDestroy()
        }
        // A result that came before the pre-shard animation finished is shown once it has.
        state<GuardianState.ShardWaiting> {
            on<GuardianEvent.OverlayClosed> {
                handleShardResult(result)
                transitionTo(GuardianState.Running(components, isRecording = true))
            }
            finishOnDestroy()
        }
        state<GuardianState.UploadFailed> {
            on<GuardianEvent.OverlayClosed> {
                components.overlay.sendClosingShardResult(errorMessage)
                transitionTo(GuardianState.Running(components, isRecording = true))
            }
            finishOnDestroy()
        }
        state<GuardianState.ShardAnimating> {
            ShardStateConfigurer(service)(this)
            on(StateMachine.Matcher.any(GuardianEvent.OverlayClosed::class.java), ShardFinishedHandler(this))
            finishOnDestroy()
        }
        state<GuardianState.Stopping> {
            StopStateConfigurer(service)(this)
            on<GuardianEvent.Start> { resume(this) }
            on<GuardianEvent.ResumeRequested> { resume(this) }
            finishOnDestroy()
        }
        state<GuardianState.Standby> {
            // Standby that its settings brought (see postEmptyFrame) resets the session at the shard
            // limit, so the resume prompt is offered.
            onEnter { if (it is GuardianEvent.Timeout && isShardLimitReached()) emitReset() }
            StateHandlerRegistrar(service)(this)
            finishOnDestroy()
        }
        state<GuardianState.Confirming> {
            StateConfigurator(service)(this)
            finishOnDestroy()
        }
        state<GuardianState.Paused> {
            ModeStateConfigurer(this)
            EnterExitStateRegistrar(service)(this)
            on<GuardianEvent.Pause> { resume(this) }
            on<GuardianEvent.Start> { resume(this) }
            on<GuardianEvent.ResumeRequested> { resume(this) }
            finishOnDestroy()
        }
        state<GuardianState.Display>(DisplayStateRegistrar(service))
        state<GuardianState.Finish>(FinishStateRegistrar(service))
        state<GuardianState.Foreground> {
            ForegroundStateRegistrar(service)(this)
            // A stopped guardian starts again from the app.
            on<GuardianEvent.Start> { transitionTo(GuardianState.Initializing) }
        }
        state<GuardianState.Reset>(ResetStateRegistrar(service))
        // A shown result is followed by Retry, which goes on watching (or to standby).
        state<GuardianState.Result> {
            onEnter { scheduleRetry() }
            SuccessStateRegistrar(service)(this)
            finishOnDestroy()
        }
        state<GuardianState.Completed> {
            onEnter { scheduleRetry() }
            FailureStateRegistrar(service)(this)
            finishOnDestroy()
        }
        state<GuardianState.Running> {
            ResumeStateConfigurer(service)(this)
            // A manual result has been shown: manual mode goes on.
            onEnter { post(GuardianEvent.ModeResetRequested) }
            on<GuardianEvent.ModeResetRequested> { transitionTo(GuardianState.ManualIdle(components)) }
            finishOnDestroy()
        }
        state<GuardianState.Active> {
            ActiveStateConfigurator(service)(this)
            ActiveStateDefinition(service)(this)
            finishOnDestroy()
        }
        state<GuardianState.ResumePrompt> {
            ResumeStateConfigurator(this)
            finishOnDestroy()
        }
        state<GuardianState.NeedsOverlayPermission> {
            OverlayNeededStateConfig(service).configureState(this)
            finishOnDestroy()
        }
        state<GuardianState.Idle> {
            IdleStateDefinition(this)
            OverlayStateSetup(service)(this)
            // Auto mode asked for out of standby: watching goes on.
            onEnter { if (it is GuardianEvent.AutoModeRequested) emitContinue() }
            finishOnDestroy()
        }
        state<GuardianState.AwaitingImage> { }
        state<GuardianState.Destroyed> { }
        state<GuardianState.ImageReceived> { }
        state<GuardianState.DemoMode> { }
        state<GuardianState.ManualRequested> { }
        state<GuardianState.ManualCapturing> { }
        state<GuardianState.ManualProcessing> { }
        state<GuardianState.ManualSubmitting> { }
        state<GuardianState.ManualResult> { }
        state<GuardianState.AutoWatching> { }
        state<GuardianState.AutoResult> { }
        state<GuardianState.AutoSubmitting> { }
        state<GuardianState.AutoDetecting> { }
        state<GuardianState.PermissionPending> { }
        state<GuardianState.AutoCapturing> { }
        state<GuardianState.AutoCooldown> { }
        state<GuardianState.AutoPaused> { }
        state<GuardianState.AutoBlocked> { }
        state<GuardianState.AutoProcessing> { }
        state<GuardianState.SwitchingMode> { }
        state<GuardianState.RecorderStarting> { }
        state<GuardianState.PermissionDenied> { }
        state<GuardianState.Failed> { }
        // Every other state has no handler of its own; a definition must still match it.
        state<GuardianState.WithComponents> { finishOnDestroy() }
        initialState(GuardianState.Created)
        onTransition(TransitionObserver(service))
        onTransition {
            val valid = it as? StateMachine.Transition.Valid ?: return@onTransition
            if (valid.toState.let { to -> to is GuardianState.Paused || to is GuardianState.Stopping } &&
                valid.fromState !is GuardianState.Paused && valid.fromState !is GuardianState.Stopping
            ) resumeAuto = isAutoMode(valid.fromState)
        }
    }

    // ── Error messages shown on the overlay: title to list of hints ──────────────────────────────
    private val tooFastMessage: Pair<String, List<String>> =
        "Can\u2019t earn shards this fast \ud83d\udca8" to listOf(
            "Try earning your shard after a real game.",
            "Tap Earn Shard on the real results screen."
        )
    private val wrongScreenMessage: Pair<String, List<String>> =
        "Not the right result screen \ud83e\udd14" to listOf(
            "No result detected. Go to right game result screen and earn your shard.",
            "Guardian needs the REAL result to give you your shard."
        )
    private val incorrectResultMessage: Pair<String, List<String>> =
        "This is an incorrect result \u274c" to listOf("Go to real results screen and earn your shard.")
    private val genericErrorMessage: Pair<String, List<String>> =
        "Something went wrong \ud83d\ude4f" to listOf("Please try again.", "Try earning your shard again.")
    private val networkErrorMessage: Pair<String, List<String>> =
        "Network Error \ud83d\udce1" to listOf("Failed to connect to IMBR. Please check your device's network connection.")

    /** Messages by HTTP status code (0 = no connection) */
    private val statusMessages: Map<Int, Pair<String, List<String>>> = mapOf(
        0 to networkErrorMessage,
        429 to tooFastMessage,
        401 to genericErrorMessage,
        500 to genericErrorMessage
    )

    /** Messages by the "error" field of a 400 response */
    private val errorMessages: Map<String, Pair<String, List<String>>> = mapOf(
        "duplicate-image" to tooFastMessage,
        "portrait-image" to wrongScreenMessage,
        "not-end-game" to wrongScreenMessage,
        "not-so-fast" to tooFastMessage,
        "too-many-kills" to incorrectResultMessage
    )

    private val freeFireResultNeededMessage: Pair<String, List<String>> =
        "\ud83e\udd0c Need Free Fire result screen" to listOf(
            "We need your kills and position to be able to give you your shard.",
            "No kills and position, no shard for you!"
        )
    private val freeFireCustomModeMessage: Pair<String, List<String>> =
        "\ud83e\udd0c Free Fire custom mode not supported" to listOf(
            "We do not support custom modes. Please play one of the standard modes to earn your shard."
        )
    private val bgmiResultNeededMessage: Pair<String, List<String>> =
        "\ud83e\udd0c Need BGMI result screen" to listOf(
            "We need your kills and position to be able to give you your shard.",
            "No kills and position, no shard for you!"
        )
    private val bgmiPositionNeededMessage: Pair<String, List<String>> =
        "\ud83e\udd0c Need your position in BGMI" to listOf(
            "We need both your kills or position to be able to give you your shard."
        )
    private val codmResultNeededMessage: Pair<String, List<String>> =
        "\ud83e\udd0c Need CODM result screen" to listOf(
            "We need your kills and position to be able to give you your shard.",
            "No kills and position, no shard for you!"
        )
    private val codmPositionNeededMessage: Pair<String, List<String>> =
        "\ud83e\udd0c Need your position in CODM" to listOf(
            "We need both your kills or position to be able to give you your shard."
        )
    private val notificationVisibleMessage: Pair<String, List<String>> =
        "\ud83e\udd0c Clear notification from screen and try again" to listOf(
            "A notification is hiding your position. Clear the notification and try again to earn your shard."
        )

    /** Messages for a "not-end-game" error, by game and then by detail code */
    private val gameMessages: Map<String, Map<String, Pair<String, List<String>>>> = mapOf(
        "freefire" to mapOf(
            "history" to freeFireResultNeededMessage,
            "lobby" to freeFireResultNeededMessage,
            "custom" to freeFireCustomModeMessage,
            "notification-visible" to notificationVisibleMessage,
            "not-supported-game-mode" to freeFireResultNeededMessage
        ),
        "bgmi" to mapOf(
            "history" to bgmiResultNeededMessage,
            "lobby" to bgmiResultNeededMessage,
            "partial-stats" to bgmiPositionNeededMessage,
            "notification-visible" to notificationVisibleMessage,
            "not-supported-game-mode" to bgmiResultNeededMessage
        ),
        "codm" to mapOf(
            "history" to codmResultNeededMessage,
            "lobby" to codmResultNeededMessage,
            "partial-stats" to codmPositionNeededMessage,
            "notification-visible" to notificationVisibleMessage,
            "not-supported-game-mode" to codmResultNeededMessage
        )
    )

    private val mutex = Mutex()

    var latestImage: Image? = null

    lateinit var bitmapLabeler: ImageLabeler

    lateinit var cloudLabeler: ImageLabeler

    var isOverlayActive = false
        private set

    /** Set once the cloud labeler reports it is ready */
    var isLabelerReady = false

    private var imageProcessor: GameEndDetector? = null

    private var emptyFrames = 0

    /** Whether a paused or stopped guardian resumes in auto mode: the mode it had. */
    private var resumeAuto = true

    internal var pauseListener: PauseListener? = null

    internal var offListener: OffListener? = null

    internal var stopListener: StopListener? = null

    internal var startListener: StartListener? = null

    internal var overlay: FloatingOverlay? = null

    /** Foreground notification views — set in onCreate() */
    lateinit var notificationLayoutSmall: RemoteViews
    lateinit var notificationLayoutExpanded: RemoteViews

    var pendingShardId: String? = null

    /** Listener fired when the overlay is dragged to a new position */
    var positionListener: FloatingOverlay.OverlayMovedListener? = null

    /** Listener fired when the overlay is tapped */
    var toggleListener: FloatingOverlay.OverlayTappedListener? = null

    private var sessionListener: SessionListener? = null

    private var resultListener: ResultListener? = null

    internal var captureStartedAt = 0L

    internal var lastImageRequestTime = 0L

    private var lastImageAt = 0L

    /**
     * Always false while the limit flag is off. A missing "shards_earned" counts as 0. For
     * example, with a limit of 5, the fifth recorded success makes this true.
     */
    internal fun isShardLimitReached(): Boolean =
        MainActivity.enableGuardianStandbyMode &&
            Application.sharedPreferences.getInt("shards_earned", 0) >= MainActivity.minShardsToEnableStandby

    internal fun emitContinue() {
        stateMachine.transition(GuardianEvent.Continue)
    }

    internal fun emitAbort() {
        stateMachine.transition(GuardianEvent.Return)
    }

    internal fun emitUploadRetry(responseCode: Int, response: JSONObject?, bitmap: Bitmap? = null) {
        stateMachine.transition(GuardianEvent.UploadRetry(responseCode, response, bitmap))
    }

    internal fun emitShardEarned(response: JSONObject?, bitmap: Bitmap?) {
        stateMachine.transition(GuardianEvent.ShardEarned(response, bitmap))
    }

    internal fun clearProcessing(components: Components) {
        components.overlay.processing.set(false)
    }

    /** Picks the overlay message for a failed shard request from its status code and error body. */
    private fun messageFor(status: Int, error: JSONObject?): ErrorMessage {
        // Order matters: status code first, then the game-specific detail of a 400 "not-end-game",
        // then the 400 "error" code, then the generic message. For example, 400 with
        // {"error":"not-end-game","details":{"game":"bgmi","code":"partial-stats"}} gives
        // bgmiPositionNeededMessage. With game "xyz" it falls back to
        // errorMessages["not-end-game"], which is wrongScreenMessage.
        if (statusMessages.containsKey(status)) {
            return ErrorMessage(statusMessages[status]!!)
        }
        if (status == 400 && error != null && error.has("error")) {
            val errorCode = error.getString("error")
            if (errorCode == "not-end-game" && error.has("details")) {
                // Once "details" is present it must hold string "game" and "code" fields; org.json
                // getString() throws JSONException otherwise, and that exception leaves this
                // method.
                val details = error.getJSONObject("details")
                val game = details.getString("game")
                val detailCode = details.getString("code")
                if (gameMessages.containsKey(game)) {
                    val messages = gameMessages[game]!!
                    if (messages.containsKey(detailCode)) {
                        return ErrorMessage(messages[detailCode]!!)
                    }
                }
            }
            if (errorMessages.containsKey(errorCode)) {
                return ErrorMessage(errorMessages[errorCode]!!)
            }
        }
        // Also covers any other status with no entry, such as 403 or 404, and a 400 with a null
        // body or no "error" field.
        return ErrorMessage(genericErrorMessage)
    }

    /**
     * Schedules the first-shard FTUE on the overlay unless it was already seen
     * or the game was launched too long ago.
     */
    internal fun openFirstShardFtue() {
        if (Application.flutterSharedPreferences.getBoolean("flutter.sawInGameFTUE", false)) return

        val launchedAt = Application.flutterSharedPreferences.getLong("flutter.gameLaunchedAt", 0L)
        // Integer division truncates, so 90,999 ms since launch gives 90 s. If
        // "flutter.gameLaunchedAt" was never stored it reads as 0, and playSeconds becomes the
        // seconds since the epoch.
        val playSeconds = (System.currentTimeMillis() - launchedAt) / 1000L

        if (playSeconds <= MainActivity.secondsToWaitPostLaunchGameForPlayGameFtue) {
            Log.d(TAG, "Scheduling open-first-shard-ftue for overlay")
            // The Runnable is not kept, so this post cannot be cancelled. If the overlay has gone
            // by the time it runs, the safe call in openFirstShardFtueNow() drops the message.
            Handler(Looper.getMainLooper()).postDelayed({
                openFirstShardFtueNow()
            }, MainActivity.secondsToWaitPostLandscapeForPlayGameFtue * 1000L)
        }
    }

    private fun openFirstShardFtueNow() {
        Log.d(TAG, "Opening first-shard-ftue for overlay")
        overlay?.sendMessage(mapOf("page" to "open-first-shard-ftue"))
    }

    /**
     * Not cancellable. Retry is posted 5 s later whatever state the service is in by then.
     */
    private fun scheduleRetry() {
        Handler(Looper.getMainLooper()).postDelayed({
            stateMachine.transition(GuardianEvent.Retry)
        }, 5000L)
    }

    /**
     * Closes the Image after conversion, which returns its buffer to the ImageReader. The caller
     * must not touch the Image afterwards. A null input gives null and closes nothing.
     */
    private fun convertImage(image: Image?): Bitmap? {
        if (image == null) return null
        val bitmap = GameEndDetector.toBitmap(image)
        image.close()
        return bitmap
    }

    /**
     * Posted from startForegroundService() before anything else, so InitTimeout arrives 10 s after
     * start even if initialisation already finished.
     */
    private fun scheduleTimeoutCheck() {
        Handler(Looper.getMainLooper()).postDelayed({
            stateMachine.transition(GuardianEvent.InitTimeout)
        }, 10000L)
    }

    /** Opens the MainActivity via the notification. */
    private fun createMainPendingIntent(): PendingIntent {
        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and above.
        return PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
    }

    internal fun createOverlayPermissionIntent(): PendingIntent {
        // The "package:" URI opens the overlay permission page for this app instead of the list of
        // all apps.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
        return PendingIntent.getActivity(
            this,
            2, // requestCode 2 — distinct from the main intent (0)
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Like the other delayed events, this Timeout cannot be withdrawn once posted.
     */
    internal fun waitForPostEndGame(delay: Long) {
        Handler(Looper.getMainLooper()).postDelayed({
            stateMachine.transition(GuardianEvent.Timeout)
        }, delay)
    }

    internal fun createRetryAction(): NotificationCompat.Action {
        // The retry, toggle, stop and resume PendingIntents all use request code 0. They stay
        // distinct only because their Intent actions differ. Two of them with the same action
        // would resolve to the same PendingIntent.
        val intent = Intent(this, GuardianService::class.java).apply { action = "imbr_intent_notification_start" }
        return NotificationCompat.Action(
            R.drawable.ic_stop,
            "Retry",
            PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        )
    }

    internal fun emitIdle() {
        stateMachine.transition(GuardianEvent.Idle)
    }

    private fun currentState(): GuardianState = stateMachine.state

    private fun emitOverlayClosed() {
        stateMachine.transition(GuardianEvent.OverlayClosed)
    }

    internal fun stateTag(): String =
        "$TAG@State:${stateMachine.state.javaClass.simpleName}"

    internal fun emitReset() {
        stateMachine.transition(GuardianEvent.Reset)
    }

    private fun createToggleModeIntent(): PendingIntent {
        val intent = Intent(this, GuardianService::class.java).apply {
            action = "imbr_intent_notification_toggle_mode"
        }
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    private fun emitOverlayOpened() {
        stateMachine.transition(GuardianEvent.ShardReady)
    }

    private fun createStopIntent(): PendingIntent {
        val intent = Intent(this, GuardianService::class.java).apply {
            action = "imbr_intent_notification_stop"
        }
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    private fun emitRestart() {
        stateMachine.transition(GuardianEvent.Restart)
    }

    private fun createResumeIntent(): PendingIntent {
        val intent = Intent(this, GuardianService::class.java).apply {
            action = "imbr_intent_notification_resume"
        }
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Only the title of the pair is returned; the hint lines are dropped.
     */
    internal fun failureMessage(status: Int, error: JSONObject?): String =
        messageFor(status, error).message.first

    /**
     * Takes the newest frame after [interval] ms. In AutoRunning only a frame that the labeler
     * calls an end-game screen is handed on as ImageReady; any other frame, or none, counts as
     * empty and sends Wait, until the standby limits send Timeout. In every other state the frame
     * is handed on as it is, or LatestImageUnavailable when there is none.
     */
    internal fun grabImage(interval: Long) {
        scope.launch {
            delay(interval)
            val bitmap = mutex.withLock { convertImage(latestImage).also { latestImage = null } }
            val auto = currentState() is GuardianState.AutoRunning
            when {
                bitmap != null && !auto -> post(GuardianEvent.ImageReady(bitmap))
                bitmap == null && !auto -> post(GuardianEvent.LatestImageUnavailable)
                bitmap == null -> postEmptyFrame()
                else -> imageProcessor?.detect(
                    bitmap,
                    {
                        emptyFrames = 0
                        post(GuardianEvent.ImageReady(bitmap))
                    },
                    { postEmptyFrame() },
                    { postEmptyFrame() },
                ) ?: postEmptyFrame()
            }
        }
    }

    /**
     * Once standby is on and enough shards are earned, standby follows the set number of empty
     * frames in a row, or minutes without an end game.
     */
    private fun postEmptyFrame() {
        emptyFrames++
        val minutes = (System.currentTimeMillis() - captureStartedAt) / 60000L
        val standby = isShardLimitReached() &&
            (emptyFrames >= MainActivity.maxNoImageBeforeGuardianStandby ||
                minutes >= MainActivity.maxMinutesWithoutEndGameImageForStandby)
        if (standby) emptyFrames = 0
        post(if (standby) GuardianEvent.Timeout else GuardianEvent.Wait)
    }

    private fun post(event: GuardianEvent) {
        Handler(Looper.getMainLooper()).post { stateMachine.transition(event) }
    }

    /** Points the recorder at a one-frame listener, so the next frame becomes ImageCaptured. */
    internal fun onManualStarted(components: Components) {
        clearProcessing(components)
        screenCapture.stop()
        screenCapture.attachImageListener(SingleImageListener(), resources.displayMetrics)
    }

    internal fun handleShardResult(shard: JSONObject) {
        // This counter is the value isShardLimitReached() compares against
        // MainActivity.minShardsToEnableStandby.
        Application.sharedPreferences.edit()
            .putInt("shards_earned", Application.sharedPreferences.getInt("shards_earned", 0) + 1)
            .apply()

        // Push full shard JSON to Flutter overlay for display
        overlay?.showShard(shard.toString())

        Application.sharedPreferences.edit().putBoolean("has_seen_shard", true).apply()
        AnalyticsBridge.recordGuardianEvent(
            Guardian.NotificationShown(Guardian.NotificationType.SUCCESS)
        )
    }

    internal fun createState(components: Components): GuardianState {
        // Auto mode needs both the auto-mode flag and a cloud labeler that reported ready; lacking
        // either one starts the service in manual mode.
        return if (MainActivity.enableAutoMode && isLabelerReady) {
            GuardianState.Starting(components)
        } else {
            GuardianState.ManualIdle(components)
        }
    }

    /** Creates the notification channels and the overlay, then goes foreground. */
    internal fun startForegroundService() {
        // Two channels are registered so that urgent alerts (high importance) and the ongoing
        // status notification (low importance) can be muted separately.
        scheduleTimeoutCheck()
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannels(
            listOf(
                NotificationChannel(
                    "imbr_guardian_urgent",
                    "IMBR Guardian [Urgent]",
                    NotificationManager.IMPORTANCE_HIGH
                ),
                NotificationChannel(
                    "imbr_guardian_silent",
                    "IMBR Guardian Status",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        )
        // Removes the channel with the id "imbr_guardian" so that only the two channels above
        // remain for this app.
        notificationManager.deleteNotificationChannel("imbr_guardian")
        val startNotification = NotificationCompat.Builder(this, "imbr_guardian_silent")
            .setContentTitle("Guardian")
            .setContentText("Initialising ...")
            .setSmallIcon(R.drawable.ic_notification_logo)
            .setContentIntent(createMainPendingIntent())
            .build()

        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val guardianOverlay = FloatingOverlay(
            windowManager,
            GestureDetector(this, TapListener()),
            CaptureRequestHandler(),
            this,
            MovedHandler(),
            ToggleHandler(),
            OpenShardHandler(),
            PrimaryActionHandler(),
            SecondaryActionHandler(),
            CloseHandler(),
            TapHandler(),
            SwitchHandler(),
            { emitOverlayClosed() },
            { emitOverlayOpened() },
        )
        // The overlay is shown and stored before Init is sent, so overlay?.… calls made while
        // handling Init reach it.
        guardianOverlay.show()
        overlay = guardianOverlay

        // Must be called soon after the service is started in the foreground, or the system stops
        // the app. The notification id must be non-zero.
        startForeground(1001, startNotification)

        // Components carries the overlay and NotificationManager into the state machine. Its
        // permission fields keep their defaults here.
        stateMachine.transition(
            GuardianEvent.Init(
                Components(
                    notificationManager = notificationManager,
                    overlay = guardianOverlay,
                )
            )
        )
    }

    fun onMove(x: Int, y: Int) {
        overlay?.moveTo(x, y)
        stateMachine.transition(GuardianEvent.ParamUpdated(x, y))
    }

    /** Size of the overlay view, or an empty point when there is no overlay. */
    fun getOverlaySize(): Point = overlay?.currentSize() ?: Point()

    /** True if the screen recorder is currently running. */
    fun isRecorderRunning(): Boolean = screenCapture.isRecording()

    /** Forwards an arbitrary message to the overlay's Flutter engine. */
    fun sendToOverlay(message: Any?) {
        overlay?.sendMessage(message)
    }

    fun setSessionListener(listener: SessionListener?) {
        sessionListener = listener
    }

    fun setResultListener(listener: ResultListener?) {
        resultListener = listener
    }

    fun attachFlutterEngine(flutterEngine: FlutterEngine) {
        overlay?.attachFlutterEngine(flutterEngine)
    }

    fun reload() {
        stateMachine.transition(GuardianEvent.Reload)
    }

    /** Renders a shard JSON result on the overlay. */
    fun sendFullShard(fullShard: String) {
        overlay?.showShard(fullShard)
    }

    fun getStateMutex(): Mutex = mutex

    fun emitOverlayToggle(enabled: Boolean) {
        // The overlay window, where a state shows one, hides and shows again.
        if (!enabled) overlay?.hideOverlayView() else if (overlay?.overlayView != null) overlay?.showOverlay()
        stateMachine.transition(if (enabled) GuardianEvent.OverlayChecked else GuardianEvent.OverlayRejected)
    }

    fun toggleMode() {
        stateMachine.transition(GuardianEvent.ToggleMode)
    }

    fun pause() {
        stateMachine.transition(GuardianEvent.Pause)
    }

    fun emitPermissionState(
        captureAllowed: Boolean,
        captureEnabled: Boolean,
        interactionEnabled: Boolean,
    ) {
        stateMachine.transition(
            GuardianEvent.SettingsUpdated(
                captureAllowed,
                captureEnabled,
                interactionEnabled
            )
        )
    }

    override fun onBind(intent: Intent): IBinder = ServiceBinder()

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Any orientation other than landscape, including undefined, is reported to the overlay as
        // "portrait".
        val orientation = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
        overlay?.sendMessage(mapOf("orientation" to orientation))
        // lastOrientation starts as portrait, so the first change into landscape can schedule the
        // FTUE. Repeated configuration changes with the same orientation send no
        // OrientationChanged.
        if (newConfig.orientation != lastOrientation) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) openFirstShardFtue()
            lastOrientation = newConfig.orientation
            stateMachine.transition(GuardianEvent.OrientationChanged(lastOrientation))
        }
        // Drop frames while the virtual display is resized
        imageListener.paused.set(true)
        screenCapture.updateDisplayMetrics(resources.displayMetrics)
        imageListener.paused.set(false)
        overlay?.refreshLayout()
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate() {
        super.onCreate()

        // The endpoint is set before CloudLabeler receives apiClient, so the labeler's first
        // request already has a target.
        apiClient.setEndpoint(getString(R.string.api_endpoint))

        val projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        screenCapture.setProjectionManager(projectionManager)

        cloudLabeler = MlImageLabeler(apiClient)
        cloudLabeler.warmUp(
            { isLabelerReady = true },
            { isLabelerReady = false },
        )
        imageProcessor = GameEndDetector(cloudLabeler)

        // Built once here and reused by later notifications. Each button sends its own action back
        // to onStartCommand().
        val small = RemoteViews(packageName, R.layout.guardian_notification_small)
        small.setOnClickPendingIntent(R.id.guardian_notif_small, createMainPendingIntent())
        notificationLayoutSmall = small

        val large = RemoteViews(packageName, R.layout.guardian_notification_large)
        large.setOnClickPendingIntent(R.id.guardian_notif_large, createMainPendingIntent())
        large.setOnClickPendingIntent(R.id.guardian_notif_turn_off_button, createStopIntent())
        large.setOnClickPendingIntent(R.id.guardian_notif_turn_on_button, createResumeIntent())
        // Both switch buttons send the same toggle action. The state machine decides the
        // direction.
        large.setOnClickPendingIntent(R.id.guardian_notif_switch_on_manual_button, createToggleModeIntent())
        large.setOnClickPendingIntent(R.id.guardian_notif_switch_on_automatic_button, createToggleModeIntent())
        notificationLayoutExpanded = large
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the IO scope before Destroy is sent, so no launched work outlives the service.
        job.cancel()
        FirebaseCrashlytics.getInstance().log("Guardian service destroyed")
        stateMachine.transition(GuardianEvent.Destroy)
    }

    /** Dispatches intents received via startService() to the state machine. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY: the system will not recreate the service after killing it, and a null
        // intent is ignored.
        if (intent == null) return START_NOT_STICKY
        val event = when (intent.action ?: return START_NOT_STICKY) {
            "imbr_intent_notification_toggle_mode" -> GuardianEvent.ToggleMode
            "imbr_intent_recorder_permission_granted" -> {
                // The sender must include the projection result Intent as
                // "guardian_recorder_intent_data". The !! throws a NullPointerException if it is
                // missing.
                val data = intent.getParcelableExtra<Intent>("guardian_recorder_intent_data")!!
                val resultCode = intent.getIntExtra("guardian_recorder_intent_result", -1)
                // Returns early because the event has already been sent with its payload.
                stateMachine.transition(GuardianEvent.PermissionGranted(data, resultCode))
                return START_NOT_STICKY
            }
            "imbr_intent_recorder_permission_denied" -> {
                // The recorder stops waiting for this consent, so the next start asks again.
                screenCapture.onPermissionDenied()
                GuardianEvent.StartFailed
            }
            "imbr_intent_notification_stop" -> {
                AnalyticsBridge.recordGuardianEvent(Guardian.PauseRequestFromNotification)
                GuardianEvent.Stop
            }
            "imbr_intent_notification_start" -> GuardianEvent.Start
            "imbr_intent_notification_resume" -> {
                AnalyticsBridge.recordGuardianEvent(Guardian.ResumeRequestFromNotification)
                GuardianEvent.ResumeRequested(2)
            }
            "imbr_intent_stop" -> GuardianEvent.Destroy
            "imbr_intent_start" -> GuardianEvent.Start
            else -> return START_NOT_STICKY
        }
        stateMachine.transition(event)
        return START_NOT_STICKY
    }

    /** Called when the user swipes the app away from Recents. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        AnalyticsBridge.recordGuardianEvent(Guardian.AppKilled)
        // Without this flag the service keeps running after the task is swiped away.
        if (MainActivity.stopGuardianOnKillingApp) {
            stopSelf()
        }
    }

    fun emitMode(autoMode: Boolean) {
        // Posted, so a handler's request arrives after its own transition.
        post(if (autoMode) GuardianEvent.AutoModeRequested else GuardianEvent.ModeResetRequested)
    }

    fun earnShard() {
        stateMachine.transition(GuardianEvent.EarnShard)
    }

    /**
     * SwitchingMode counts as both auto and manual, so isAutoMode() and isManualMode() are both
     * true during a switch. DemoMode reports whichever mode its automatic flag selects.
     */
    fun isAutoMode(state: GuardianState = currentState()): Boolean =
        when (state) {
            is GuardianState.Starting,
            is GuardianState.AutoRunning,
            is GuardianState.Capturing,
            is GuardianState.Uploading,
            is GuardianState.Result,
            is GuardianState.Completed,
            is GuardianState.Standby,
            is GuardianState.AutoWatching,
            is GuardianState.AutoDetecting,
            is GuardianState.AutoCapturing,
            is GuardianState.AutoProcessing,
            is GuardianState.SwitchingMode,
            is GuardianState.AutoSubmitting,
            is GuardianState.AutoResult,
            is GuardianState.AutoCooldown,
            is GuardianState.AutoPaused,
            is GuardianState.AutoBlocked -> true
            is GuardianState.DemoMode -> state.automatic
            else -> false
        }

    fun isManualMode(): Boolean =
        when (currentState()) {
            is GuardianState.ManualIdle,
            is GuardianState.Manual,
            is GuardianState.ShardAnimating,
            is GuardianState.ManualRequested,
            is GuardianState.ManualCapturing,
            is GuardianState.ManualProcessing,
            is GuardianState.ManualSubmitting,
            is GuardianState.ManualResult,
            is GuardianState.SwitchingMode -> true
            is GuardianState.DemoMode -> !(currentState() as GuardianState.DemoMode).automatic
            else -> false
        }

    fun isPaused(): Boolean = currentState() is GuardianState.Paused

    /**
     * Only the generic capture states count here. AutoCapturing and ManualCapturing return false.
     */
    fun isCapturing(): Boolean {
        val state = currentState()
        return state is GuardianState.AwaitingImage ||
            state is GuardianState.ImageReceived ||
            state is GuardianState.RecorderStarting
    }

    enum class ServiceMode {
        MYSTERY,
        SHARD
    }

    inner class ErrorMessage(val message: Pair<String, List<String>>)

    /** Streams frames to the coroutine scope unless paused or the state mutex is held. */
    inner class ImageListener : ImageReader.OnImageAvailableListener {
        /**
         * Atomic because it is written from onConfigurationChanged() and read from the ImageReader
         * callback.
         */
        val paused = AtomicBoolean(false)

        override fun onImageAvailable(reader: ImageReader?) {
            try {
                // acquireLatestImage() discards older queued frames and returns null when none are
                // ready. Every acquired Image must be closed, or the reader runs out of buffers.
                val image = reader?.acquireLatestImage() ?: return
                if (paused.get()) {
                    image.close()
                    return
                }
                // A non-blocking check: frames that arrive while the state mutex is held are
                // closed and dropped, not queued.
                if (getStateMutex().isLocked) {
                    image.close()
                    return
                }
                scope.launch {
                    mutex.withLock {
                        latestImage?.close()
                        latestImage = image
                    }
                }
            } catch (e: IllegalStateException) {
                // acquireLatestImage() throws IllegalStateException when maxImages are already
                // held open.
                Log.w(TAG, "Max images have been captured (ignoring)")
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log("Exception in handling available image")
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(TAG, "Exception in handling available image")
                e.printStackTrace()
            }
        }
    }

    inner class ServiceBinder : Binder() {

        fun getService(): GuardianService = this@GuardianService

        fun setStartListener(listener: StartListener) {
            startListener = listener
        }

        fun setStopListener(listener: StopListener) {
            stopListener = listener
        }

        fun setOffListener(listener: OffListener) {
            Log.d(TAG, "setOffListener called")
            offListener = listener
        }

        fun setPauseListener(listener: PauseListener) {
            pauseListener = listener
        }

        fun setPermissionListener(listener: ScreenCapture.OnPermissionRequestedListener) {
            screenCapture.setPermissionListener(listener)
        }
    }

    interface PauseListener {
        fun onPause()
    }

    interface OffListener {
        fun onOff()
    }

    interface StopListener {
        fun onStop()
    }

    interface StartListener {
        fun onStart()
    }

    interface SessionListener

    interface ResultListener

    private class TapListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(event: MotionEvent): Boolean {
            return true
        }
    }

    private inner class PrimaryActionHandler : FloatingOverlay.PrimaryActionListener {
        override fun onPrimaryAction() {
            stateMachine.transition(GuardianEvent.PrimaryAction)
        }
    }

    private inner class SecondaryActionHandler : FloatingOverlay.SecondaryActionListener {
        override fun onSecondaryAction() {
            stateMachine.transition(GuardianEvent.SecondaryAction)
        }
    }

    private inner class CloseHandler : FloatingOverlay.CloseListener {
        override fun onClose() {
            stateMachine.transition(GuardianEvent.Destroy)
        }
    }

    private inner class SwitchHandler : FloatingOverlay.SwitchListener {
        override fun onVisibilityChanged(visible: Boolean) {
            stateMachine.transition(GuardianEvent.VisibilityChanged(visible))
        }

        override fun onExpandedChanged(expanded: Boolean) {
            stateMachine.transition(GuardianEvent.ExpandedChanged(expanded))
        }
    }

    inner class CaptureRequestHandler : FloatingOverlay.CaptureRequestListener {
        override fun onCaptureRequested() {
            Log.d(stateTag(), "Capture screen request received from overlay")
            stateMachine.transition(GuardianEvent.CaptureRequested)
        }
    }

    inner class OpenShardHandler : FloatingOverlay.OpenShardListener {
        override fun onOpenShard(shardID: String) {
            Log.d(stateTag(), "Open shard page request received from overlay")
            val intent = Intent(this@GuardianService, MainActivity::class.java)
            intent.putExtra(
                "payload",
                """
                    {
                        "message": "shard-generated",
                        "shard-id": ${JSONObject.quote(shardID)}
                    }
                """.trimIndent()
            )
            intent.action = "SELECT_NOTIFICATION"
            // Required when starting an Activity from a Service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    private inner class RecorderStartHandler : ScreenCapture.OnStartListener {
        override fun onStart() {
            Log.d(stateTag(), "On start called for recorder")
            stateMachine.transition(GuardianEvent.Started)
        }
    }

    private inner class RecorderStopHandler : ScreenCapture.OnStopListener {
        override fun onStop() {
            Log.d(stateTag(), "On stop called for recorder")
            stateMachine.transition(GuardianEvent.Finish)
        }
    }

    private inner class RecorderErrorHandler : ScreenCapture.OnFailedToStartListener {
        override fun onFailedToStart(e: Exception) {
            FirebaseCrashlytics.getInstance().log("Failed to start recorder")
            FirebaseCrashlytics.getInstance().recordException(e)
            stateMachine.transition(GuardianEvent.StartFailed)
        }
    }

    /** Hands the first available frame to the state machine and closes any later ones. */
    internal inner class SingleImageListener : ImageReader.OnImageAvailableListener {
        /**
         * Never reset, so one instance delivers at most one frame. A new capture needs a new
         * listener.
         */
        private var captured = false
        private val tag = SingleImageListener::class.java.canonicalName

        override fun onImageAvailable(reader: ImageReader?) {
            Log.d(tag, "onImageAvailable called")
            try {
                val image = reader?.acquireLatestImage() ?: return
                if (captured) {
                    image.close()
                    return
                }
                Log.d(tag, "Got image from imageReader")
                // Set before the transition so that a frame arriving while ImageCaptured is being
                // handled is closed, not sent as a second capture.
                captured = true
                // The Image is not closed here. Whoever handles ImageCaptured owns it and must
                // close it, for example through convertImage().
                stateMachine.transition(GuardianEvent.ImageCaptured(image))
            } catch (e: IllegalStateException) {
                Log.e(tag, "Failed to acquire image with IllegalStateException (ignoring)")
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log("Exception in handling available image")
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(tag, "Exception in handling available image")
                e.printStackTrace()
            }
        }
    }

    private inner class MovedHandler : FloatingOverlay.OverlayMovedListener {
        override fun onMoved(x: Float, y: Float) {
            positionListener?.onMoved(x, y)
        }
    }

    private inner class ToggleHandler : FloatingOverlay.OverlayTappedListener {
        override fun onTapped(expanded: Boolean) {
            // The bound listener is told before the state machine sees OverlayExpanded or
            // OverlayCollapsed.
            toggleListener?.onTapped(expanded)
            stateMachine.transition(
                if (expanded) GuardianEvent.OverlayExpanded else GuardianEvent.OverlayCollapsed
            )
        }
    }

    private inner class TapHandler : FloatingOverlay.OverlayTappedListener {
        override fun onTapped(expanded: Boolean) {
            stateMachine.transition(GuardianEvent.AutoRequest)
        }
    }

    /**
     * Passed along with Init. The permission fields stay false and null until values from a
     * recorder permission grant are stored here.
     */
    data class Components(
        val notificationManager: NotificationManager,
        val overlay: FloatingOverlay,
        val permissionCached: Boolean = false,
        val permissionData: Intent? = null,
        val permissionResultCode: Int? = null,
    )
}
