package analytics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.dorrilix.k2.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The guardian's floating overlay: a view added to the WindowManager over other apps that hosts the
 * overlay Flutter engine. Touch goes through [gestureDetector]: a single tap toggles the expanded
 * state, anything else drags the overlay. Native to Dart traffic and the Dart side's calls share
 * one method channel, MainActivity.overlayMessengerChannel, on the overlay engine's messenger.
 */
class FloatingOverlay(
    private val windowManager: WindowManager,
    private val gestureDetector: GestureDetector,
    private val captureListener: CaptureRequestListener,
    private val context: Context,
    private val movedListener: OverlayMovedListener,
    private val toggleListener: OverlayTappedListener,
    private val openShardListener: OpenShardListener,
    private val primaryActionListener: PrimaryActionListener,
    private val secondaryActionListener: SecondaryActionListener,
    private val closeListener: CloseListener,
    private val tapListener: OverlayTappedListener,
    private val switchListener: SwitchListener,
    private val onClosed: () -> Unit,
    private val onOpened: () -> Unit,
) {
    /** Cleared while capture is barred (paused, shard limit); Dart's capture requests are then dropped. */
    val captureAllowed = AtomicBoolean(false)

    /** Set once the guardian has started; [showOverlayIfAllowed] shows the overlay only then. */
    val active = AtomicBoolean(false)

    /** True from a pre-shard until its result is shown; no new capture is requested meanwhile. */
    val processing = AtomicBoolean(false)

    var isCaptureEnabled = false

    /** While false, touches on the overlay are neither taps nor drags. */
    var interactionEnabled = true

    /** The view in the window, or null when the overlay is not added. */
    var overlayView: View? = null
        private set

    private var expanded = false
    private var channel: MethodChannel? = null

    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP or Gravity.START }

    // Where the overlay and the finger were at ACTION_DOWN; a drag moves by the finger's offset.
    private var downX = 0
    private var downY = 0
    private var downRawX = 0f
    private var downRawY = 0f

    companion object {
        enum class OverlayState { IDLE, BUSY, AUTO_MODE, MANUAL_MODE }
    }

    fun interface CaptureRequestListener {
        fun onCaptureRequested()
    }

    fun interface OverlayMovedListener {
        fun onMoved(x: Float, y: Float)
    }

    fun interface OverlayTappedListener {
        fun onTapped(expanded: Boolean)
    }

    fun interface OpenShardListener {
        fun onOpenShard(shardID: String)
    }

    fun interface PrimaryActionListener {
        fun onPrimaryAction()
    }

    fun interface SecondaryActionListener {
        fun onSecondaryAction()
    }

    fun interface CloseListener {
        fun onClose()
    }

    interface SwitchListener {
        fun onVisibilityChanged(visible: Boolean)

        fun onExpandedChanged(expanded: Boolean)
    }

    /** Adds the overlay to the window if it is not there yet. */
    fun show() {
        if (overlayView != null) return
        val view = FrameLayout(context)
        // The overlay engine's drawing is not here; a plain round-cornered square stands in for it.
        val size = (56 * context.resources.displayMetrics.density).toInt()
        view.minimumWidth = size
        view.minimumHeight = size
        view.background = GradientDrawable().apply {
            setColor(0xFF6A1B9A.toInt())
            cornerRadius = size / 4f
        }
        view.setOnTouchListener { _, event -> onTouch(event) }
        windowManager.addView(view, params)
        overlayView = view
    }

    fun showOverlay() {
        show()
        overlayView?.visibility = View.VISIBLE
        channel?.invokeMethod("visible", true)
    }

    fun showOverlayIfAllowed() {
        if (active.get()) showOverlay()
    }

    fun hideOverlayView() {
        overlayView?.visibility = View.GONE
    }

    /** Keeps the window but has Dart hide its content. */
    fun hideFlutterOverlay() {
        channel?.invokeMethod("visible", false)
    }

    fun removeOverlay() {
        val view = overlayView ?: return
        windowManager.removeView(view)
        overlayView = null
    }

    /** The guardian is off: the overlay leaves the screen. */
    fun onOff() {
        active.set(false)
        removeOverlay()
    }

    /** Bars capture and collapses the overlay; callers enable what the next state needs. */
    fun resetOverlay() {
        captureAllowed.set(false)
        isCaptureEnabled = false
        processing.set(false)
        expanded = false
    }

    @JvmName("applyCaptureEnabled")
    fun setCaptureEnabled(enabled: Boolean) {
        isCaptureEnabled = enabled
    }

    @JvmName("applyInteractionEnabled")
    fun setInteractionEnabled(enabled: Boolean) {
        interactionEnabled = enabled
    }

    /** Tells Dart whether its capture button works. */
    fun applyCaptureState() {
        channel?.invokeMethod("captureState", captureAllowed.get() && isCaptureEnabled)
    }

    fun updateState(state: OverlayState) {
        channel?.invokeMethod("state", state.name)
    }

    /** Expands a collapsed overlay or collapses an expanded one, as a tap does. */
    fun toggleOverlayMode() {
        expanded = !expanded
        channel?.invokeMethod("expanded", expanded)
    }

    fun moveTo(x: Int, y: Int) {
        params.x = x
        params.y = y
        overlayView?.let { windowManager.updateViewLayout(it, params) }
    }

    /** Moves the overlay to the left or right screen edge, whichever its centre is nearer. */
    fun snapToEdgeNow() {
        val view = overlayView ?: return
        val screenWidth = context.resources.displayMetrics.widthPixels
        val x = if (params.x + view.width / 2 < screenWidth / 2) 0 else screenWidth - view.width
        moveTo(x, params.y)
    }

    /** After a screen size change: back inside the screen's height and onto the nearer edge. */
    fun refreshLayout() {
        val view = overlayView ?: return
        val maxY = context.resources.displayMetrics.heightPixels - view.height
        params.y = params.y.coerceAtMost(maxY).coerceAtLeast(0)
        snapToEdgeNow()
    }

    /** Size of the overlay view, or an empty point when it is not added. */
    fun currentSize(): Point = overlayView?.let { Point(it.width, it.height) } ?: Point()

    /** Hosts [engine]: messages go to its Dart side, and its Dart side's calls reach the listeners. */
    fun attachFlutterEngine(engine: FlutterEngine) {
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, MainActivity.overlayMessengerChannel)
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "captureRequested" -> if (captureAllowed.get() && isCaptureEnabled && !processing.get()) {
                    captureListener.onCaptureRequested()
                }
                "openShard" -> openShardListener.onOpenShard(call.arguments())
                "primaryAction" -> primaryActionListener.onPrimaryAction()
                "secondaryAction" -> secondaryActionListener.onSecondaryAction()
                "close" -> closeListener.onClose()
                "visibilityChanged" -> switchListener.onVisibilityChanged(call.arguments())
                "expandedChanged" -> switchListener.onExpandedChanged(call.arguments())
                "closed" -> onClosed()
                "opened" -> onOpened()
                else -> {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
            }
            result.success(null)
        }
        this.channel = channel
    }

    fun sendMessage(message: Any?) {
        channel?.invokeMethod("message", message)
    }

    fun showShard(fullShard: String) {
        processing.set(false)
        channel?.invokeMethod("showShard", fullShard)
    }

    fun sendClosingShardResult(message: String) {
        processing.set(false)
        channel?.invokeMethod("closingShardResult", message)
    }

    /** The captured frame goes to Dart for the pre-shard animation while its upload runs. */
    fun capturePreShard(auto: Boolean, bitmap: Bitmap) {
        processing.set(true)
        channel?.invokeMethod("preShard", mapOf("auto" to auto, "image" to bitmap.toPng()))
    }

    fun captureFullShard(auto: Boolean, bitmap: Bitmap?, shard: String) {
        processing.set(false)
        channel?.invokeMethod("fullShard", mapOf("auto" to auto, "image" to bitmap?.toPng(), "shard" to shard))
    }

    fun postPathToFlutter(path: String) {
        channel?.invokeMethod("path", path)
    }

    /** Has Dart ask the user whether to resume the guardian. */
    fun resumeGuardian() {
        channel?.invokeMethod("resumeGuardian", null)
    }

    private fun onTouch(event: MotionEvent): Boolean {
        if (!interactionEnabled) return false
        if (gestureDetector.onTouchEvent(event)) {
            toggleOverlayMode()
            toggleListener.onTapped(expanded)
            tapListener.onTapped(expanded)
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = params.x
                downY = params.y
                downRawX = event.rawX
                downRawY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                val x = downX + (event.rawX - downRawX).toInt()
                val y = downY + (event.rawY - downRawY).toInt()
                moveTo(x, y)
                movedListener.onMoved(x.toFloat(), y.toFloat())
            }
        }
        return true
    }

    private fun Bitmap.toPng(): ByteArray =
        ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}
