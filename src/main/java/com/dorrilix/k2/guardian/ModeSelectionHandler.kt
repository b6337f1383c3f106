package com.dorrilix.k2.guardian

import analytics.FloatingOverlay
import com.dorrilix.k2.MainActivity
import model.GuardianEvent
import model.GuardianState
import statemachine.StateMachine

/**
 * Handles mode toggle from Paused state.
 * Switches between AutoMode and Idle based on flags.isAutoMode().
 */
internal class ModeSelectionHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateScope<GuardianState.Paused>
) : (GuardianState.Paused, GuardianEvent.ToggleMode) -> StateMachine.Graph.State.Transition<GuardianState, Unit> {

    /**
     * Sets capture and interaction back to enabled on every toggle, overriding whatever
     * SettingsUpdated applied while paused.
     */
    override fun invoke(
        state: GuardianState.Paused,
        event: GuardianEvent.ToggleMode
    ): StateMachine.Graph.State.Transition<GuardianState, Unit> {
        val overlay = state.common.overlay

        // The reset runs first so the enabling steps and state update below start from a cleared
        // overlay.
        overlay.resetOverlay()
        overlay.captureAllowed.set(true)
        overlay.isCaptureEnabled = true
        overlay.setInteractionEnabled(true)

        // The flag is read at toggle time. AutoMode and Idle each get a matching overlay state
        // before the transition.
        return if (MainActivity.flags.isAutoMode) {
            overlay.updateState(FloatingOverlay.Companion.OverlayState.AUTO_MODE)
            scope.goTo(state, GuardianState.AutoMode(state.common))
        } else {
            overlay.updateState(FloatingOverlay.Companion.OverlayState.MANUAL_MODE)
            scope.goTo(state, GuardianState.Idle(state.common))
        }
    }
}
