package com.dorrilix.k2.guardian

import model.GuardianEvent
import model.GuardianState
import statemachine.StateMachine

/**
 * Handles stop request in Paused state.
 * Hides overlay view.
 */
internal class StopHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateScope<GuardianState.Paused>
) : (GuardianState.Paused, GuardianEvent.StopRequested) -> StateMachine.Graph.State.Transition<GuardianState, Unit> {

    /**
     * The state stays Paused despite the event name. Only the overlay view is hidden;
     * ClearRequested can show it again.
     */
    override fun invoke(
        state: GuardianState.Paused,
        event: GuardianEvent.StopRequested
    ): StateMachine.Graph.State.Transition<GuardianState, Unit> {
        state.common.overlay.hideOverlayView()
        return scope.stay(state)
    }
}
