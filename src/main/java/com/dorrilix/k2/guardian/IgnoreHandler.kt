/*
 * Handles IgnoreRequested while Stopping by moving straight to Idle, without touching the overlay
 * or any service before the transition.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles ignore request from Stopping state.
 * Goes back to Idle mode.
 */
internal class IgnoreHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Stopping>
) : (GuardianState.Stopping, GuardianEvent.IgnoreRequested) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.Stopping,
        event: GuardianEvent.IgnoreRequested
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // The same components object is handed to Idle unchanged, so Idle works with the overlay
        // that Stopping had.
        return with(scope) { state.transitionTo(GuardianState.Idle(state.components)) }
    }
}
