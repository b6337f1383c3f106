package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Closes the captured image and stays in [GuardianState.Active]. */
internal class ActiveOnImageCaptured(
    private val service: GuardianService,
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Active>
) : (GuardianState.Active, GuardianEvent.ImageCaptured) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(state: GuardianState.Active, event: GuardianEvent.ImageCaptured): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        event.image.close()
        return with(scope) {
            state.dontTransition()
        }
    }
}
