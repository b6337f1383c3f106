package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import analytics.FloatingOverlay
import com.dorrilix.k2.MainActivity
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles ToggleMode in Stopping state.
 * Transitions to Standby if auto mode is enabled.
 */
internal class BusyStateHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Stopping>
) : (GuardianState.Stopping, GuardianEvent.ToggleMode) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * The analytics event is recorded before the mode check, even when the state stays Stopping;
     * the overlay turns BUSY only when the mode changes.
     */
    override fun invoke(
        state: GuardianState.Stopping,
        event: GuardianEvent.ToggleMode
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(
            Guardian.ToggledToAuto
        )

        // Only with auto mode enabled does it move to Standby; otherwise the state remains Stopping.
        return if (MainActivity.enableAutoMode) {
            state.components.overlay.updateState(FloatingOverlay.Companion.OverlayState.BUSY)
            with(scope) { state.transitionTo(GuardianState.Standby(state.components)) }
        } else {
            with(scope) { state.dontTransition() }
        }
    }
}
