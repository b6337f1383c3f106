package com.dorrilix.k2.guardian

import model.GuardianEvent
import model.GuardianState
import statemachine.StateMachine

/**
 * Handles clear request in Paused state.
 * Shows overlay if allowed.
 */
internal class ClearHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateScope<GuardianState.Paused>
) : (GuardianState.Paused, GuardianEvent.ClearRequested) -> StateMachine.Graph.State.Transition<GuardianState, Unit> {

    /**
     * Whether anything appears depends on the overlay's own check, so this event may have no
     * visible effect. The state stays Paused.
     */
    override fun invoke(
        state: GuardianState.Paused,
        event: GuardianEvent.ClearRequested
    ): StateMachine.Graph.State.Transition<GuardianState, Unit> {
        state.common.overlay.showOverlayIfAllowed()
        return scope.stay(state)
    }
}
