package com.dorrilix.k2.guardian

import model.GuardianEvent
import model.GuardianState
import statemachine.StateMachine

/**
 * Handles ignore request from Stopping state.
 * Goes back to Idle mode.
 */
internal class IgnoreHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateScope<GuardianState.Stopping>
) : (GuardianState.Stopping, GuardianEvent.IgnoreRequested) -> StateMachine.Graph.State.Transition<GuardianState, Unit> {

    /**
     * Leaves Stopping for Idle, keeping the same common data. It has no other side effects.
     */
    override fun invoke(
        state: GuardianState.Stopping,
        event: GuardianEvent.IgnoreRequested
    ): StateMachine.Graph.State.Transition<GuardianState, Unit> {
        return scope.goTo(state, GuardianState.Idle(state.common))
    }
}
