package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class StartHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Starting>,
    private val service: GuardianService
) : (GuardianState.Starting, GuardianEvent.Restart) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.Starting,
        event: GuardianEvent.Restart
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        val newState = GuardianState.Starting(state.components)
        // Components are applied to the service before the transition is returned. Unlike the
        // AutoRunning restart, Starting gets no second argument here.
        service.clearProcessing(state.components)
        return with(scope) { state.transitionTo(newState, Unit) }
    }
}
