/*
 * Sealed holders that pair the permission grant (intent plus result code) with the capture objects
 * of each stage, from nothing through listener and metrics to a live session. ActiveSession keeps
 * virtualDisplay and imageReader as var, so they can be swapped in place while projection and
 * callback stay fixed.
 */
package projection

import android.content.Intent
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.util.DisplayMetrics

/**
 * Each state bundles the permission data and capture objects that one step of the capture flow
 * needs.
 */
sealed class CaptureEvent {

    object NoCapture : CaptureEvent()

    /**
     * Every holder here that has grantData also has resultCode; together they are the two
     * arguments MediaProjectionManager.getMediaProjection takes.
     */
    class PermissionGrant(
        val grantData: Intent,
        val resultCode: Int
    ) : CaptureEvent()

    class ListenerDisplay(
        val listener: ImageReader.OnImageAvailableListener,
        val displayMetrics: DisplayMetrics
    ) : CaptureEvent()

    class PendingSession(
        val grantData: Intent,
        val resultCode: Int,
        val virtualDisplay: VirtualDisplay,
        val projection: MediaProjection,
        val projectionCallback: MediaProjection.Callback,
        val imageReader: ImageReader
    ) : CaptureEvent()

    class GrantedSession(
        val grantData: Intent,
        val resultCode: Int,
        val listener: ImageReader.OnImageAvailableListener,
        val displayMetrics: DisplayMetrics
    ) : CaptureEvent()

    /**
     * Adds the image listener to the objects PendingSession carries.
     */
    class ActiveSession(
        val grantData: Intent,
        val resultCode: Int,
        var virtualDisplay: VirtualDisplay,
        val projection: MediaProjection,
        val projectionCallback: MediaProjection.Callback,
        var imageReader: ImageReader,
        val listener: ImageReader.OnImageAvailableListener
    ) : CaptureEvent()

}
