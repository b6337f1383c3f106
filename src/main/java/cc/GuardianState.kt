package cc

import android.graphics.Bitmap

import com.dorrilix.k2.guardian.GuardianService.Components

import org.json.JSONObject

/**
 * The states of the guardian's one state machine. Every state after initialisation carries the
 * service's Components; handler files read them as context, common, components or session.
 */
sealed class GuardianState {
    abstract class WithComponents(val context: Components) : GuardianState() {
        val common: Components get() = context
        val components: Components get() = context
        val session: Components get() = context
    }

    object Created : GuardianState()
    object Initializing : GuardianState()
    object Foreground : GuardianState()
    object Destroyed : GuardianState()

    class Starting(context: Components, val restart: Boolean = false) : WithComponents(context)
    class AutoRunning(context: Components, val waited: Boolean = false) : WithComponents(context)
    class Capturing(val image: Bitmap, context: Components) : WithComponents(context)
    class Uploading(
        context: Components,
        val enabled: Boolean,
        val manual: Boolean = false,
        val bitmap: Bitmap? = null,
    ) : WithComponents(context) {
        var preShardAnimationDone = false
        var postShardReady = false
    }
    class ManualIdle(context: Components) : WithComponents(context)
    class Manual(context: Components) : WithComponents(context)
    class ShardAnimating(context: Components, var animationDone: Boolean = false) : WithComponents(context)
    class Stopping(context: Components) : WithComponents(context)
    class Standby(context: Components) : WithComponents(context)
    class Confirming(context: Components) : WithComponents(context)
    class Paused(
        context: Components,
        val message: JSONObject? = null,
        val resume: Boolean = false,
    ) : WithComponents(context)
    class Failed(context: Components) : WithComponents(context)
    class Display(context: Components, val introduction: Boolean = false) : WithComponents(context)
    class Finish(context: Components) : WithComponents(context)
    class Reset(context: Components) : WithComponents(context)
    class Result(context: Components, val message: String, val retry: Boolean) : WithComponents(context)
    class Completed(context: Components, val retry: Boolean = false) : WithComponents(context)
    class Running(context: Components, val isRecording: Boolean = false) : WithComponents(context)
    class Active(context: Components) : WithComponents(context)
    class ResumePrompt(context: Components) : WithComponents(context)
    class NeedsOverlayPermission(context: Components) : WithComponents(context)
    class Idle(context: Components) : WithComponents(context)
    class Pending(context: Components) : WithComponents(context)
    class Confirmed(context: Components) : WithComponents(context)
    class Disabled(context: Components) : WithComponents(context)
    class FailuresCleared(context: Components) : WithComponents(context)
    class Released(context: Components, val applied: Boolean) : WithComponents(context)
    class Retrying(context: Components) : WithComponents(context)
    class Unknown(context: Components) : WithComponents(context)
    class PendingPostShard(
        context: Components,
        val response: JSONObject,
        val bitmap: Bitmap?,
        val postShardReady: Boolean,
    ) : WithComponents(context)
    class ShardWaiting(
        common: Components,
        val result: JSONObject,
        val bitmap: Bitmap?,
        val animationDone: Boolean,
    ) : WithComponents(common)
    class UploadFailed(
        common: Components,
        val errorMessage: String,
        val animationDone: Boolean,
    ) : WithComponents(common)
    class DemoMode(context: Components, val automatic: Boolean) : WithComponents(context)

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
