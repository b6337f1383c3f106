package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class StartHandler(
    private val state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Starting>,
    private val service: GuardianService
) : (GuardianState.Starting, GuardianEvent.Restart) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        current: GuardianState.Starting,
        event: GuardianEvent.Restart
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        val newState = GuardianState.Starting(current.components)
        // Components are applied to the service before the transition is returned. Unlike the
        // AutoRunning restart, Restarting gets no second argument here.
        service.applyComponents(current.components)
        return with(state) { current.transitionTo(newState, Unit) }
    }
}
