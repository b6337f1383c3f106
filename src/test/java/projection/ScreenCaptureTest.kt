/*
 * Drives ScreenCapture through a full projection session under Robolectric, with the Screen shadow
 * that holds the registered image listeners. The three capture listeners and the fake projection
 * token all append to events, so the tests can check the order of callbacks. A session needs
 * setProjectionManager, setPermissionListener, attachImageListener and then onPermissionResult, in
 * that order, as startSession does. Virtual displays are read back from DisplayManager to see what
 * size was created, resized or released.
 */
package projection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.util.DisplayMetrics
import android.view.Display
import com.dorrilix.k2.Host.Screen
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [Screen::class])
class ScreenCaptureTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    /**
     * Each capture callback records only its name, so events gives the exact order in which the
     * callbacks fired.
     */
    private val capture = ScreenCapture(
        object : ScreenCapture.OnStartListener { override fun onStart() { events += "start" } },
        object : ScreenCapture.OnStopListener { override fun onStop() { events += "stop" } },
        object : ScreenCapture.OnFailedToStartListener {
            override fun onFailedToStart(exception: Exception) { events += "failed" }
        },
    )
    /**
     * The image listener does nothing, because only its registration and the display size matter
     * here.
     */
    private val frames = ImageReader.OnImageAvailableListener { }

    /** The consent screen's answer: the projection token that the system hands back. */
    private fun consent(): Intent {
        // The proxy answers every IMediaProjection call: methods that return Boolean get true,
        // methods that return Int get 0, and all others get null. It logs calls to stop, so the
        // test can see when the projection is released.
        val token = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
            if (m.name == "stop") events += "projection-stopped"
            when (m.returnType) { Boolean::class.javaPrimitiveType -> true; Int::class.javaPrimitiveType -> 0; else -> null }
        } as IMediaProjection
        // attachInterface makes queryLocalInterface on this binder return the proxy directly for
        // that descriptor, so the token needs no real system service.
        val binder = Binder().apply { attachInterface(token, "android.media.projection.IMediaProjection") }
        return Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder)
    }

    /**
     * The density stays fixed at 320, so only width and height differ between calls.
     */
    private fun metrics(w: Int, h: Int) = DisplayMetrics().apply { widthPixels = w; heightPixels = h; densityDpi = 320 }

    /** Sizes of the virtual displays now alive. */
    private fun virtualDisplays() = context.getSystemService(DisplayManager::class.java)!!.displays
        .filter { it.displayId != Display.DEFAULT_DISPLAY }.map { d -> android.graphics.Point().also { d.getRealSize(it) }.let { "${it.x}x${it.y}" } }

    private fun startSession() {
        // The shadow's listener list is cleared first, so later counts only see readers from this
        // session.
        Screen.listeners.clear()
        capture.setProjectionManager(context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
        capture.setPermissionListener(object : ScreenCapture.OnPermissionRequestedListener {
            override fun onPermissionRequested() { events += "consent-asked" }
        })
        capture.attachImageListener(frames, metrics(1920, 1080))
        assertFalse(capture.isRecording())
        // RESULT_OK together with a token Intent is the consent answer that lets the session
        // start.
        capture.onPermissionResult(consent(), Activity.RESULT_OK)
    }

    @Test
    fun managerListenerAndConsentGiveARunningSessionThatResizesAndStops() {
        startSession()
        // The consent request comes before start, and the first display takes the size given to
        // attachImageListener.
        assertEquals(listOf("consent-asked", "start"), events)
        assertTrue(capture.isRecording())
        assertEquals(listOf("1920x1080"), virtualDisplays())

        // Rotating to portrait replaces the virtual display with one of the new size instead of
        // keeping both.
        capture.updateDisplayMetrics(metrics(1080, 1920))
        assertEquals(listOf("1080x1920"), virtualDisplays())
        // The old image reader is closed; only the new one is left.
        assertEquals(1, Screen.listeners.size)

        capture.stop()
        // The projection token is stopped before the stop listener runs.
        assertEquals(listOf("consent-asked", "start", "projection-stopped", "stop"), events)
        assertEquals(emptyList<String>(), virtualDisplays())

        // The grant is kept: a new listener starts a new session without asking again.
        capture.attachImageListener(frames, metrics(1280, 720))
        // Because the grant was kept, a new listener opens a display at its own size and fires
        // start without another consent request.
        assertEquals(listOf("1280x720"), virtualDisplays())
        assertEquals("start", events.last())
    }

    @Test
    fun aRefusedProjectionIsAFailedStartThatKeepsTheGrant() {
        capture.setProjectionManager(context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
        capture.setPermissionListener(object : ScreenCapture.OnPermissionRequestedListener {
            override fun onPermissionRequested() { events += "consent-asked" }
        })
        capture.attachImageListener(frames, metrics(1920, 1080))
        // An empty Intent with RESULT_OK holds no projection token, so the projection cannot be
        // built.
        capture.onPermissionResult(Intent(), Activity.RESULT_OK)
        // A failed start is reported and then followed by stop, and no virtual display is left
        // behind.
        assertEquals(listOf("consent-asked", "failed", "stop"), events)
        assertEquals(emptyList<String>(), virtualDisplays())
        // isRecording stays true with no display alive, so here it follows the kept grant rather
        // than a running display.
        assertTrue(capture.isRecording())
    }
}
