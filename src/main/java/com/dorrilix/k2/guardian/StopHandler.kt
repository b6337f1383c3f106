/*
 * Handles Stop while Paused by hiding the overlay view and staying in Paused, so Stop does not
 * leave this state.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles stop request in Paused state.
 * Hides overlay view.
 */
internal class StopHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Paused>
) : (GuardianState.Paused, GuardianEvent.Stop) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.Paused,
        event: GuardianEvent.Stop
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // The view is only hidden here; ClearRequested, which calls showOverlayIfAllowed, is the
        // Paused event that asks for it back.
        state.components.overlay.hideOverlayView()
        return with(scope) { state.dontTransition() }
    }
}
