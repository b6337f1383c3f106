package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Moves from [GuardianState.Active] to [GuardianState.Starting] on [GuardianEvent.Start]. */
internal class ActiveOnStart(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Active>,
    private val service: GuardianService
) : (GuardianState.Active, GuardianEvent.Start) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(state: GuardianState.Active, event: GuardianEvent.Start): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        return with(scope) {
            state.transitionTo(GuardianState.Starting(state.components))
        }
    }
}
