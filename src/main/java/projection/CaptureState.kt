/*
 * Sealed steps of the MediaProjection flow. Plain objects mark idle, started, cancelled and
 * stopped. The classes carry what each step yields: the manager, the grant result, display
 * metrics, the image listener and the running capture objects.
 */
package projection

import android.content.Intent
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.util.DisplayMetrics

/**
 * 屏幕采集（MediaProjection）流程中的各个事件
 */
sealed class CaptureState {

    object Idle : CaptureState()

    object Started : CaptureState()

    object Cancelled : CaptureState()

    object Stopped : CaptureState()

    class ManagerAvailable(val manager: MediaProjectionManager) : CaptureState()

    class PermissionGranted(val grantData: Intent, val resultCode: Int) : CaptureState()

    class DisplayReady(val displayMetrics: DisplayMetrics) : CaptureState()

    class ListenerReady(
        val listener: ImageReader.OnImageAvailableListener,
        val displayMetrics: DisplayMetrics
    ) : CaptureState()

    /**
     * Unlike CaptureEvent.ActiveSession, Running keeps no grant data or listener, and all its
     * fields are read-only.
     */
    class Running(
        val virtualDisplay: VirtualDisplay,
        val projection: MediaProjection,
        val projectionCallback: MediaProjection.Callback,
        val imageReader: ImageReader
    ) : CaptureState()

}
