package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class AutoStartHandler(
    private val state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.AutoRunning>,
    private val service: GuardianService
) : (GuardianState.AutoRunning, GuardianEvent.Restart) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        current: GuardianState.AutoRunning,
        event: GuardianEvent.Restart
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // Unlike the restart from Starting, this passes true as Restarting's second argument.
        // Components are applied before the transition.
        val newState = GuardianState.Starting(current.components, true)
        service.applyComponents(current.components)
        return with(state) { current.transitionTo(newState, Unit) }
    }
}
