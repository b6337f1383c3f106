package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.dorrilix.k2.MainActivity
import vision.label.BitmapUploader
import com.tinder.StateMachine

/** Uploads the captured image, hands it to the overlay and moves to [GuardianState.Uploading]. */
internal class CapturingOnImageReady(
    private val service: GuardianService,
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Capturing>
) : (GuardianState.Capturing, GuardianEvent.ImageReady) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
            state: GuardianState.Capturing,
            event: GuardianEvent.ImageReady): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // The outcome reaches the service only through the two callbacks. The transition below
        // does not depend on it.
        BitmapUploader.upload(
            service.apiClient,
            event.bitmap,
            "",
            false,
            MainActivity.overrideImageHeightForUpload,
            CapturingOnUploadResult(service, event),
            CapturingOnUploadError(service))
        // The image goes to the overlay as the pre-shard however the upload ends.
        state.components.overlay.capturePreShard(true, event.bitmap)
        return with(scope) {
            // The flag is true here (the auto analyzer is on), as in the pre-shard call above; the
            // upload above is an auto one, not manual.
            state.transitionTo(GuardianState.Uploading(state.components, true))
        }
    }
}
