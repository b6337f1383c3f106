/*
 * Handles a ClearRequested event while Paused by asking the overlay to show itself through its own
 * allowance check, then keeps the machine in Paused.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles clear request in Paused state.
 * Shows overlay if allowed.
 */
internal class ClearHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Paused>
) : (GuardianState.Paused, GuardianEvent.ClearRequested) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.Paused,
        event: GuardianEvent.ClearRequested
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        state.components.overlay.showOverlayIfAllowed()
        // dontTransition leaves the machine in Paused, so later Paused events still reach their
        // handlers.
        return with(scope) { state.dontTransition() }
    }
}
