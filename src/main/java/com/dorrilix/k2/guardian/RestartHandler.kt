package com.dorrilix.k2.guardian

import model.GuardianEvent
import model.GuardianState
import statemachine.StateMachine

/**
 * Handles restart request from Stopping state.
 * Transitions to Paused and applies components.
 */
internal class RestartHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateScope<GuardianState.Stopping>,
    private val service: GuardianService
) : (GuardianState.Stopping, GuardianEvent.RestartRequested) -> StateMachine.Graph.State.Transition<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.Stopping,
        event: GuardianEvent.RestartRequested
    ): StateMachine.Graph.State.Transition<GuardianState, Unit> {
        // Components are applied before goTo, so they are in place when Paused is entered. Both
        // the service and the new state use the same state.common.
        val nextState = GuardianState.Paused(state.common)
        service.applyComponents(state.common)
        return scope.goTo(state, nextState, Unit)
    }
}
