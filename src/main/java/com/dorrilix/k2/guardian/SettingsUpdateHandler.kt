/*
 * Handles SettingsUpdated while Paused by copying the event's three flags onto the overlay and
 * staying in Paused.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles settings update in Paused state.
 * Updates capture and interaction settings without changing state.
 */
internal class SettingsUpdateHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Paused>
) : (GuardianState.Paused, GuardianEvent.SettingsUpdated) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.Paused,
        event: GuardianEvent.SettingsUpdated
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        val overlay = state.components.overlay

        // captureAllowed is written through set() and isCaptureEnabled as a property. Each comes
        // from its own event field, so the two can differ.
        overlay.captureAllowed.set(event.captureAllowed)
        overlay.isCaptureEnabled = event.captureEnabled
        overlay.setInteractionEnabled(event.interactionEnabled)

        // These values are taken exactly as the event gives them, unlike ModeSelectionHandler,
        // which forces all three on.
        return with(scope) { state.dontTransition() }
    }
}
