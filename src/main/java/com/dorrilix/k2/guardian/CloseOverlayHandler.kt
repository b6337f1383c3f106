package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class CloseOverlayHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Uploading>
) : (GuardianState.Uploading, GuardianEvent.ImageCaptured) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * Frees the image that came with the event; it must not be used after this. The state stays
     * Uploading.
     */
    override fun invoke(state: GuardianState.Uploading, event: GuardianEvent.ImageCaptured) = with(scope) {
        event.image.close()
        state.dontTransition()
    }
}
