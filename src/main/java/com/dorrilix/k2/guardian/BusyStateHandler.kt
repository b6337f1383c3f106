package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import analytics.FloatingOverlay
import com.dorrilix.k2.MainActivity
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles busy request from Stopping state.
 * Transitions to Busy if in auto mode.
 */
internal class BusyStateHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Stopping>
) : (GuardianState.Stopping, GuardianEvent.ToggleMode) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * The analytics event and the BUSY overlay state are applied before the mode check. They
     * happen even when the state stays Stopping.
     */
    override fun invoke(
        state: GuardianState.Stopping,
        event: GuardianEvent.ToggleMode
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(
            Guardian.ToggledToAuto
        )

        state.common.overlay.updateState(FloatingOverlay.Companion.OverlayState.BUSY)

        // Only auto mode moves to Busy; in manual mode the state remains Stopping.
        return if (MainActivity.enableAutoMode) {
            with(scope) { state.transitionTo(GuardianState.Standby(state.common)) }
        } else {
            with(scope) { state.dontTransition() }
        }
    }
}
