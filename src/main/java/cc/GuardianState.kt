package cc

import android.graphics.Bitmap

import com.dorrilix.k2.guardian.GuardianService.Components

import org.json.JSONObject

/**
 * The states of the guardian's one state machine. Every state after initialisation carries the
 * service's Components.
 */
sealed class GuardianState {
    abstract class WithComponents(val components: Components) : GuardianState()

    object Created : GuardianState()
    object Initializing : GuardianState()
    object Foreground : GuardianState()
    object Destroyed : GuardianState()

    class Starting(components: Components, val restart: Boolean = false) : WithComponents(components)
    class AutoRunning(components: Components, val waited: Boolean = false) : WithComponents(components)
    class Capturing(val image: Bitmap, components: Components) : WithComponents(components)
    class Uploading(
        components: Components,
        val enabled: Boolean,
        val manual: Boolean = false,
        val bitmap: Bitmap? = null,
    ) : WithComponents(components) {
        var preShardAnimationDone = false
        var postShardReady = false
    }
    class ManualIdle(components: Components) : WithComponents(components)
    class Manual(components: Components) : WithComponents(components)
    class ShardAnimating(components: Components, var animationDone: Boolean = false) : WithComponents(components)
    class Stopping(components: Components) : WithComponents(components)
    class Standby(components: Components) : WithComponents(components)
    class Confirming(components: Components) : WithComponents(components)
    class Paused(
        components: Components,
        val message: JSONObject? = null,
        val resume: Boolean = false,
    ) : WithComponents(components)
    class Failed(components: Components) : WithComponents(components)
    class Display(components: Components, val introduction: Boolean = false) : WithComponents(components)
    class Finish(components: Components) : WithComponents(components)
    class Reset(components: Components) : WithComponents(components)
    class Result(components: Components, val message: String, val retry: Boolean) : WithComponents(components)
    class Completed(components: Components, val retry: Boolean = false) : WithComponents(components)
    class Running(components: Components, val isRecording: Boolean = false) : WithComponents(components)
    class Active(components: Components) : WithComponents(components)
    class ResumePrompt(components: Components) : WithComponents(components)
    class NeedsOverlayPermission(components: Components) : WithComponents(components)
    class Idle(components: Components) : WithComponents(components)
    class Pending(components: Components) : WithComponents(components)
    class Confirmed(components: Components) : WithComponents(components)
    class Disabled(components: Components) : WithComponents(components)
    class FailuresCleared(components: Components) : WithComponents(components)
    class Released(components: Components, val applied: Boolean) : WithComponents(components)
    class Retrying(components: Components) : WithComponents(components)
    class Unknown(components: Components) : WithComponents(components)
    class PendingPostShard(
        components: Components,
        val response: JSONObject,
        val bitmap: Bitmap?,
        val postShardReady: Boolean,
    ) : WithComponents(components)
    class ShardWaiting(
        components: Components,
        val result: JSONObject,
        val bitmap: Bitmap?,
        val animationDone: Boolean,
    ) : WithComponents(components)
    class UploadFailed(
        components: Components,
        val errorMessage: String,
        val animationDone: Boolean,
    ) : WithComponents(components)
    class DemoMode(components: Components, val automatic: Boolean) : WithComponents(components)

    // States the service names that no handler enters or configures.
    object AwaitingImage : GuardianState()
    object ImageReceived : GuardianState()
    object ManualRequested : GuardianState()
    object ManualCapturing : GuardianState()
    object ManualProcessing : GuardianState()
    object ManualSubmitting : GuardianState()
    object ManualResult : GuardianState()
    object AutoWatching : GuardianState()
    object AutoResult : GuardianState()
    object AutoSubmitting : GuardianState()
    object AutoDetecting : GuardianState()
    object PermissionPending : GuardianState()
    object AutoCapturing : GuardianState()
    object AutoCooldown : GuardianState()
    object AutoPaused : GuardianState()
    object AutoBlocked : GuardianState()
    object AutoProcessing : GuardianState()
    object SwitchingMode : GuardianState()
    object RecorderStarting : GuardianState()
    object PermissionDenied : GuardianState()
}
