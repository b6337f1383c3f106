package com.dorrilix.k2.guardian

import analytics.FloatingOverlay
import com.dorrilix.k2.MainActivity
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles mode toggle from Paused state.
 * Switches to Starting or Idle based on MainActivity.enableAutoMode.
 */
internal class ModeSelectionHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Paused>
) : (GuardianState.Paused, GuardianEvent.ToggleMode) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * Sets capture and interaction back to enabled on every toggle, overriding whatever
     * SettingsUpdated applied while paused.
     */
    override fun invoke(
        state: GuardianState.Paused,
        event: GuardianEvent.ToggleMode
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        val overlay = state.components.overlay

        // The reset runs first so the enabling steps and state update below start from a cleared
        // overlay.
        overlay.resetOverlay()
        overlay.captureAllowed.set(true)
        overlay.isCaptureEnabled = true
        overlay.setInteractionEnabled(true)

        // The flag is read at toggle time. Starting and Idle each get a matching overlay state
        // before the transition.
        return if (MainActivity.enableAutoMode) {
            overlay.updateState(FloatingOverlay.Companion.OverlayState.AUTO_MODE)
            with(scope) { state.transitionTo(GuardianState.Starting(state.components)) }
        } else {
            overlay.updateState(FloatingOverlay.Companion.OverlayState.MANUAL_MODE)
            with(scope) { state.transitionTo(GuardianState.Idle(state.components)) }
        }
    }
}
