/*
 * Runs a MediaProjection screen capture into an ImageReader, driven by a state machine whose
 * states carry the consent grant, the frame listener, the display metrics and, once running, the
 * projection, virtual display and reader. Public methods only feed events into the machine, and an
 * event only has an effect in the states that handle it. Capture starts once both a grant and an
 * image listener are present, whichever arrives first: entering GrantedSession builds the
 * projection. A stop tears the projection down and settles in a state that keeps the grant, so a
 * new listener can restart capture without asking for consent again.
 */
package projection

import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.util.DisplayMetrics
import android.util.Log
import com.tinder.StateMachine

/**
 * The listeners are called from inside state handlers: onStart when a session reaches
 * ActiveSession, onStop on every entry to PermissionGrant, and onFailedToStart with the exception
 * that startCapture caught.
 */
class ScreenCapture(
    private val onStartListener: OnStartListener,
    private val onStopListener: OnStopListener,
    private val onFailedToStartListener: OnFailedToStartListener,
) {

    /**
     * Only NoCapture handles ManagerAvailable, so this must be set before any session starts. If
     * it is unset, reading it throws inside startCapture's try, and the start is reported as
     * failed.
     */
    private lateinit var mediaProjectionManager: MediaProjectionManager
    /**
     * Must be set through setPermissionListener before attachImageListener runs in NoCapture and
     * before notifyPermissionRequested, because both read it unguarded.
     */
    private lateinit var onPermissionRequestedListener: OnPermissionRequestedListener

    // States are CaptureEvent subtypes, events are CaptureState subtypes.
    private val stateMachine = StateMachine.create<CaptureEvent, CaptureState, Unit> {
        state(StateMachine.Matcher.any(CaptureEvent.NoCapture::class.java)) {

            on(StateMachine.Matcher.any(CaptureState.ListenerReady::class.java)) {
                // The listener is notified before the transition is returned.
                transitionTo(
                    CaptureEvent.ListenerDisplay(
                        listener = it.listener,
                        displayMetrics = it.displayMetrics,
                    ),
                    onPermissionRequestedListener.onPermissionRequested(),
                )
            }

            // The manager is stored and the state stays NoCapture. In every other state this event
            // has no handler, so the manager is not stored.
            on(StateMachine.Matcher.any(CaptureState.ManagerAvailable::class.java)) {
                mediaProjectionManager = it.manager
                dontTransition()
            }

            // A grant that arrives before any listener is kept in PermissionGrant. Entering that
            // state calls onStop even though nothing ran.
            on(StateMachine.Matcher.any(CaptureState.PermissionGranted::class.java)) {
                transitionTo(
                    CaptureEvent.PermissionGrant(
                        grantData = it.grantData,
                        resultCode = it.resultCode,
                    )
                )
            }

            on(StateMachine.Matcher.any(CaptureState.Idle::class.java)) {
                dontTransition()
            }
        }

        state(StateMachine.Matcher.any(CaptureEvent.ListenerDisplay::class.java)) {

            // With both the grant and the listener known, entering GrantedSession starts the
            // capture.
            on(StateMachine.Matcher.any(CaptureState.PermissionGranted::class.java)) {
                transitionTo(
                    CaptureEvent.GrantedSession(
                        grantData = it.grantData,
                        resultCode = it.resultCode,
                        listener = listener,
                        displayMetrics = displayMetrics,
                    )
                )
            }

            on(StateMachine.Matcher.any(CaptureState.Idle::class.java)) {
                transitionTo(CaptureEvent.NoCapture)
            }
        }

        state(StateMachine.Matcher.any(CaptureEvent.GrantedSession::class.java)) {

            // startCapture fires Running or Cancelled from within this handler, so one of the two
            // rules below decides where the session lands before the outer transition call
            // returns.
            onEnter {
                startCapture(
                    intent = grantData,
                    resultCode = resultCode,
                    listener = listener,
                    metrics = displayMetrics,
                )
            }

            on(StateMachine.Matcher.any(CaptureState.Running::class.java)) {
                // The listener is notified before the transition is returned.
                transitionTo(
                    CaptureEvent.ActiveSession(
                        grantData = grantData,
                        resultCode = resultCode,
                        virtualDisplay = it.virtualDisplay,
                        projection = it.projection,
                        projectionCallback = it.projectionCallback,
                        imageReader = it.imageReader,
                        listener = listener,
                    ),
                    onStartListener.onStart(),
                )
            }

            // A failed start keeps the grant, so a later attachImageListener retries with it.
            on(StateMachine.Matcher.any(CaptureState.Cancelled::class.java)) {
                transitionTo(
                    CaptureEvent.PermissionGrant(
                        grantData = grantData,
                        resultCode = resultCode,
                    )
                )
            }
        }

        state(StateMachine.Matcher.any(CaptureEvent.ActiveSession::class.java)) {

            // Stopped comes from stop() or from the projection's own callback.
            on(StateMachine.Matcher.any(CaptureState.Stopped::class.java)) {
                transitionTo(
                    CaptureEvent.PendingSession(
                        grantData = grantData,
                        resultCode = resultCode,
                        virtualDisplay = virtualDisplay,
                        projection = projection,
                        projectionCallback = projectionCallback,
                        imageReader = imageReader,
                    )
                )
            }

            // New metrics rebuild the reader and display on the same projection by changing this
            // state's fields rather than transitioning. For example, metrics of 2400×1080 after
            // 1080×2400 yield a 2400×1080 reader and display.
            on(StateMachine.Matcher.any(CaptureState.DisplayReady::class.java)) {
                // The display renders into the old reader's surface, so it is released before that
                // surface is closed.
                virtualDisplay.release()
                // Detaches the listener from the old reader so frames left in it are not delivered
                // while the replacement reader and display are built, then frees its buffers.
                imageReader.setOnImageAvailableListener(null, null)
                imageReader.close()
                imageReader = createImageReader(
                    metrics = it.displayMetrics,
                    listener = listener,
                )
                // The reader is built first because the new display needs its surface.
                virtualDisplay = createVirtualDisplay(
                    projection = projection,
                    metrics = it.displayMetrics,
                    reader = imageReader,
                )
                dontTransition()
            }
        }

        state(StateMachine.Matcher.any(CaptureEvent.PendingSession::class.java)) {

            onEnter {
                // stopCapture fires Started from inside this handler, so the state moves straight
                // on to PermissionGrant.
                stopCapture(
                    display = virtualDisplay,
                    projection = projection,
                    callback = projectionCallback,
                    reader = imageReader,
                )
            }

            on(StateMachine.Matcher.any(CaptureState.Started::class.java)) {
                transitionTo(
                    CaptureEvent.PermissionGrant(
                        grantData = grantData,
                        resultCode = resultCode,
                    )
                )
            }
        }

        state(StateMachine.Matcher.any(CaptureEvent.PermissionGrant::class.java)) {

            onEnter {
                // This runs on each entry: after a stop, after a failed start, and when a grant
                // arrives in NoCapture.
                onStopListener.onStop()
            }

            // A new listener restarts capture with the saved grant without requesting consent
            // again.
            on(StateMachine.Matcher.any(CaptureState.ListenerReady::class.java)) {
                transitionTo(
                    CaptureEvent.GrantedSession(
                        grantData = grantData,
                        resultCode = resultCode,
                        listener = it.listener,
                        displayMetrics = it.displayMetrics,
                    )
                )
            }
        }

        initialState(CaptureEvent.NoCapture)

        onTransition {
            // An event with no handler in the current state gives an invalid transition, which
            // leaves the state unchanged and is not logged. A valid one logs, for example,
            // "Transitioned from NoCapture to ListenerDisplay by event ListenerReady".
            val valid = it as? StateMachine.Transition.Valid ?: return@onTransition
            Log.d(TAG, "Transitioned from ${valid.fromState.javaClass.simpleName} " +
                    "to ${valid.toState.javaClass.simpleName} by event ${it.event.javaClass.simpleName}"
            )
        }
    }

    private fun createImageReader(
        metrics: DisplayMetrics,
        listener: ImageReader.OnImageAvailableListener?
    ): ImageReader {
        // The buffers match the display size, and at most 3 images can be held at once. Metrics of
        // 1080×2400 give 1080×2400 RGBA frames at 4 bytes per pixel.
        val imageReader = ImageReader.newInstance(
            metrics.widthPixels,
            metrics.heightPixels,
            PixelFormat.RGBA_8888,
            3
        )

        if (listener != null) {
            Log.d(TAG, "Attaching image available listener")
            // With a null handler, the callback runs on the looper of the thread that creates the
            // reader.
            imageReader.setOnImageAvailableListener(listener, null)
        }
        return imageReader
    }

    /**
     * Mirrors the default display into the reader's surface at the given size and density, with no
     * display callback.
     */
    private fun createVirtualDisplay(
        projection: MediaProjection,
        metrics: DisplayMetrics,
        reader: ImageReader,
    ): VirtualDisplay = projection.createVirtualDisplay(
        "Example Capture",
        metrics.widthPixels,
        metrics.heightPixels,
        metrics.densityDpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
        reader.surface,
        null,
        null
    )

    private fun currentState(): CaptureEvent = stateMachine.state

    private fun startCapture(
        intent: Intent,
        resultCode: Int,
        listener: ImageReader.OnImageAvailableListener?,
        metrics: DisplayMetrics,
    ) {
        // These are nullable so the catch block can release whatever was built before the failure.
        // If getMediaProjection throws, all three are still null.
        var virtualDisplay: VirtualDisplay? = null
        var projection: MediaProjection? = null
        var imageReader: ImageReader? = null
        try {
            val projectionCallback = ProjectionCallback()
            projection = mediaProjectionManager.getMediaProjection(resultCode, intent)
            // The callback is registered before the display is created, which newer Android
            // versions require.
            projection.registerCallback(projectionCallback, null)

            imageReader = createImageReader(metrics, listener)

            virtualDisplay = createVirtualDisplay(projection, metrics, imageReader)

            // Running makes the GrantedSession handler store these objects in an ActiveSession and
            // call onStart.
            stateMachine.transition(
                CaptureState.Running(
                    virtualDisplay = virtualDisplay,
                    projection = projection,
                    projectionCallback = projectionCallback,
                    imageReader = imageReader,
                )
            )

        } catch (e: Exception) {
            projection?.stop()
            imageReader?.close()
            virtualDisplay?.release()
            // The failure is reported first. Cancelled then returns the session to
            // PermissionGrant, whose enter handler also calls onStop.
            onFailedToStartListener.onFailedToStart(e)
            stateMachine.transition(CaptureState.Cancelled)
        }
    }

    private fun stopCapture(
        display: VirtualDisplay,
        projection: MediaProjection,
        callback: MediaProjection.Callback,
        reader: ImageReader,
    ) {
        reader.close()
        display.release()
        // The callback is removed before stop, so stopping the projection here does not feed
        // Stopped back into the machine.
        projection.unregisterCallback(callback)
        projection.stop()
        stateMachine.transition(CaptureState.Started)
    }

    fun updateDisplayMetrics(newDisplayMetrics: DisplayMetrics) {
        // Only ActiveSession handles this. In other states the metrics are dropped.
        stateMachine.transition(CaptureState.DisplayReady(newDisplayMetrics))
    }

    fun onPermissionResult(grantResultData: Intent, resultCode: Int) {
        // In NoCapture the grant is stored, and in ListenerDisplay capture starts. Other states
        // ignore it.
        stateMachine.transition(CaptureState.PermissionGranted(grantResultData, resultCode))
    }

    /** The consent was denied: the request is dropped, so the next listener asks again. */
    fun onPermissionDenied() {
        stateMachine.transition(CaptureState.Idle)
    }

    /**
     * Returns true in every other state, including GrantedSession, PendingSession and
     * PermissionGrant. After stop() the machine settles in PermissionGrant, so this still returns
     * true.
     */
    fun isRecording(): Boolean = currentState() !is CaptureEvent.ListenerDisplay &&
            currentState() !is CaptureEvent.NoCapture

    fun setProjectionManager(mediaProjectionManager: MediaProjectionManager) {
        stateMachine.transition(
            CaptureState.ManagerAvailable(
                manager = mediaProjectionManager,
            )
        )
    }

    fun notifyPermissionRequested() {
        // Calls the listener directly and leaves the state unchanged.
        onPermissionRequestedListener.onPermissionRequested()
    }

    fun setPermissionListener(listener: OnPermissionRequestedListener) {
        onPermissionRequestedListener = listener
    }

    fun attachImageListener(
        onImageAvailableListener: ImageReader.OnImageAvailableListener,
        displayMetrics: DisplayMetrics
    ) {
        // In NoCapture this requests consent, and in PermissionGrant it starts capture with the
        // saved grant. Other states ignore it.
        stateMachine.transition(
            CaptureState.ListenerReady(
                listener = onImageAvailableListener,
                displayMetrics = displayMetrics,
            )
        )
    }

    fun stop() {
        // Only ActiveSession handles Stopped.
        stateMachine.transition(CaptureState.Stopped)
    }

    /**
     * When the projection ends outside this class, this follows the same path as stop().
     */
    private inner class ProjectionCallback : MediaProjection.Callback() {
        override fun onStop() {
            stateMachine.transition(CaptureState.Stopped)
        }
    }

    interface OnStartListener {
        fun onStart()
    }

    interface OnStopListener {
        fun onStop()
    }

    interface OnFailedToStartListener {
        fun onFailedToStart(exception: Exception)
    }

    interface OnPermissionRequestedListener {
        fun onPermissionRequested()
    }

    companion object {
        private val TAG = ScreenCapture::class.java.canonicalName
    }
}
