/*
 * Drives a shown FloatingOverlay with synthetic touches, direct moves and Dart method calls. The
 * results are checked through the window layout x position and an events list that the listener
 * lambdas append to. Touches go to the overlay view's dispatchTouchEvent, so the overlay's own
 * touch handling and the gesture detector decide between drag and tap.
 */
package analytics

import android.content.Context
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.WindowManager
import com.dorrilix.k2.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FloatingOverlayTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    /**
     * The listeners under test append a line to events, and the rest are empty lambdas. The
     * detector reports onSingleTapUp as handled, so a down and up without movement counts as a
     * tap.
     */
    private val overlay = FloatingOverlay(
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager,
        GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(event: MotionEvent) = true
        }),
        { events += "capture" },
        context,
        { x, y -> events += "moved $x $y" },
        { expanded -> events += "toggle $expanded" },
        { id -> events += "open $id" },
        { },
        { },
        { },
        { expanded -> events += "tap $expanded" },
        object : FloatingOverlay.SwitchListener {
            override fun onVisibilityChanged(visible: Boolean) {}
            override fun onExpandedChanged(expanded: Boolean) {}
        },
        { },
        { },
    ).apply { show() }

    /**
     * Down time and event time are both now, metaState is 0, and the coordinates are passed as
     * given.
     */
    private fun touch(action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        overlay.overlayView!!.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    /**
     * The overlay's position is read from its window layout params.
     */
    private fun x() = (overlay.overlayView!!.layoutParams as WindowManager.LayoutParams).x

    @Test
    fun aDragMovesTheOverlayAndATapTogglesItThroughBothTapListeners() {
        // The drag from (10,10) to (60,90) is a delta of 50, 80, reported as floats and applied to
        // the window x (0 becomes 50). Its up does not count as a tap.
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, 60f, 90f)
        touch(MotionEvent.ACTION_UP, 60f, 90f)
        // A second press and release at one point is a tap, which calls the toggle listener and
        // then the tap listener, each with expanded true.
        touch(MotionEvent.ACTION_DOWN, 60f, 90f)
        touch(MotionEvent.ACTION_UP, 60f, 90f)
        assertEquals(listOf("moved 50.0 80.0", "toggle true", "tap true"), events)
        assertEquals(50, x())
    }

    @Test
    fun snapToEdgeNowMovesToTheNearerSideEdge() {
        val width = context.resources.displayMetrics.widthPixels
        // Just left of centre snaps to x 0, and just right of centre snaps to width minus the
        // view's width, so the whole view stays on screen. With a 480-pixel screen, 230 goes to 0
        // and 250 to 480 minus the view width.
        overlay.moveTo(width / 2 - 10, 40)
        overlay.snapToEdgeNow()
        assertEquals(0, x())
        overlay.moveTo(width / 2 + 10, 40)
        overlay.snapToEdgeNow()
        assertEquals(width - overlay.overlayView!!.width, x())
    }

    @Test
    fun dartCallsReachTheirListenersAndCaptureOnlyWhileAllowed() {
        val engine = FlutterEngine(context)
        overlay.attachFlutterEngine(engine)
        val dart = MethodChannel(engine.dartExecutor.dartMessenger, MainActivity.overlayMessengerChannel)
        // Sent before captureAllowed and isCaptureEnabled are set, this request adds nothing to
        // events.
        dart.invokeMethod("captureRequested", null)
        overlay.captureAllowed.set(true)
        overlay.isCaptureEnabled = true
        // With both set, the capture listener runs once; openShard passes its argument through as
        // the id.
        dart.invokeMethod("captureRequested", null)
        dart.invokeMethod("openShard", "shard-7")
        assertEquals(listOf("capture", "open shard-7"), events)
    }
}
