/*
 * Handles ResetRequested while Paused by toggling the overlay mode and staying in Paused. No
 * components are rebuilt.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles reset request in Paused state.
 * Toggles overlay mode.
 */
internal class ResetStateHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Paused>
) : (GuardianState.Paused, GuardianEvent.ResetRequested) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.Paused,
        event: GuardianEvent.ResetRequested
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // Nothing else in the components is reset here; only this overlay call runs before
        // dontTransition.
        state.components.overlay.toggleOverlayMode()
        return with(scope) { state.dontTransition() }
    }
}
