package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class AutoStartHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.AutoRunning>,
    private val service: GuardianService
) : (GuardianState.AutoRunning, GuardianEvent.Restart) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.AutoRunning,
        event: GuardianEvent.Restart
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // Unlike the restart from Starting, this passes true as Starting's restart argument.
        // Components are applied before the transition.
        val newState = GuardianState.Starting(state.components, true)
        service.clearProcessing(state.components)
        return with(scope) { state.transitionTo(newState, Unit) }
    }
}
