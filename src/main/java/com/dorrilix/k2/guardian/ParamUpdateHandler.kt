/*
 * Handles ParamUpdated while Paused by moving the overlay to the event's x and y coordinates, then
 * stays in Paused.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles parameter update in Paused state.
 * Moves overlay to new coordinates.
 */
internal class ParamUpdateHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Paused>
) : (GuardianState.Paused, GuardianEvent.ParamUpdated) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.Paused,
        event: GuardianEvent.ParamUpdated
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // The coordinates are passed exactly as the event carries them, with no clamping or
        // validation in this handler.
        state.components.overlay.moveTo(event.x, event.y)
        return with(scope) { state.dontTransition() }
    }
}
