package cc

import android.content.Intent
import android.graphics.Bitmap
import android.media.Image

import com.dorrilix.k2.guardian.GuardianService.Components

import org.json.JSONObject

/** The events of the guardian's one state machine. */
sealed class GuardianEvent {
    // Service lifecycle and commands
    object Start : GuardianEvent()
    data class Init(val components: Components) : GuardianEvent()
    object InitTimeout : GuardianEvent()
    object Timeout : GuardianEvent()
    object Retry : GuardianEvent()
    object Continue : GuardianEvent()
    object Return : GuardianEvent()
    object Idle : GuardianEvent()
    object Reset : GuardianEvent()
    object Restart : GuardianEvent()
    object Reload : GuardianEvent()
    object ToggleMode : GuardianEvent()
    object Pause : GuardianEvent()
    object Stop : GuardianEvent()
    data class ResumeRequested(val value: Int) : GuardianEvent()
    object Destroy : GuardianEvent()
    object EarnShard : GuardianEvent()
    data class PermissionGranted(val data: Intent, val resultCode: Int) : GuardianEvent()
    data class OrientationChanged(val orientation: Int) : GuardianEvent()

    // Screen capture
    object Started : GuardianEvent()
    object StartFailed : GuardianEvent()
    data class ImageCaptured(val image: Image) : GuardianEvent()
    data class ImageReady(val bitmap: Bitmap) : GuardianEvent()
    object LatestImageUnavailable : GuardianEvent()
    object Wait : GuardianEvent()
    object Begin : GuardianEvent()
    object Failed : GuardianEvent()
    object Ready : GuardianEvent()
    object PollingTick : GuardianEvent()

    // Uploads and shards
    data class ShardEarned(val response: JSONObject?, val bitmap: Bitmap?) : GuardianEvent()
    data class UploadRetry(val responseCode: Int, val response: JSONObject?, val bitmap: Bitmap?) : GuardianEvent()
    object ShardReady : GuardianEvent()
    object OverlayClosed : GuardianEvent()
    object ShardCaptured : GuardianEvent()
    object SwitchToRetry : GuardianEvent()
    object SwitchToUnknown : GuardianEvent()

    // Overlay
    object CaptureRequested : GuardianEvent()
    object AutoRequest : GuardianEvent()
    object OverlayExpanded : GuardianEvent()
    object OverlayCollapsed : GuardianEvent()
    object PrimaryAction : GuardianEvent()
    object SecondaryAction : GuardianEvent()
    data class VisibilityChanged(val value: Boolean) : GuardianEvent()
    data class ExpandedChanged(val value: Boolean) : GuardianEvent()
    data class ParamUpdated(val x: Int, val y: Int) : GuardianEvent()
    data class SettingsUpdated(
        val captureAllowed: Boolean,
        val captureEnabled: Boolean,
        val interactionEnabled: Boolean,
    ) : GuardianEvent()
    object OverlayChecked : GuardianEvent()
    object OverlayRejected : GuardianEvent()

    // Mode and session
    object AutoModeRequested : GuardianEvent()
    object ModeResetRequested : GuardianEvent()
    object FailuresClearRequested : GuardianEvent()
    object IgnoreRequested : GuardianEvent()
    object ResetRequested : GuardianEvent()
    object ResetRequest : GuardianEvent()
    object ClearRequested : GuardianEvent()
    object Release : GuardianEvent()
    object Finish : GuardianEvent()
    object Display : GuardianEvent()
    data class Notify(val first: Int, val second: Int) : GuardianEvent()
    object StopForeground : GuardianEvent()
}
