package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles restart request from Stopping state.
 * Transitions to Paused and applies components.
 */
internal class RestartHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Stopping>,
    private val service: GuardianService
) : (GuardianState.Stopping, GuardianEvent.Restart) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.Stopping,
        event: GuardianEvent.Restart
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // Components are applied first, so they are in place when Paused is entered. Both
        // the service and the new state use the same state.components.
        val nextState = GuardianState.Paused(state.components)
        service.clearProcessing(state.components)
        return with(scope) { state.transitionTo(nextState, Unit) }
    }
}
