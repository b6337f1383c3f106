package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.FloatingOverlay
import com.dorrilix.k2.MainActivity
import model.GuardianEvent
import model.GuardianState
import statemachine.StateMachine

/**
 * Handles busy request from Stopping state.
 * Transitions to Busy if in auto mode.
 */
internal class BusyStateHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateScope<GuardianState.Stopping>
) : (GuardianState.Stopping, GuardianEvent.BusyRequested) -> StateMachine.Graph.State.Transition<GuardianState, Unit> {

    /**
     * The analytics event and the BUSY overlay state are applied before the mode check. They
     * happen even when the state stays Stopping.
     */
    override fun invoke(
        state: GuardianState.Stopping,
        event: GuardianEvent.BusyRequested
    ): StateMachine.Graph.State.Transition<GuardianState, Unit> {
        AnalyticsBridge.logger.recordGuardianEvent(
            AnalyticsBridge.GuardianLogger.GuardianEvent.ToggledToAuto
        )

        state.common.overlay.updateState(FloatingOverlay.Companion.OverlayState.BUSY)

        // Only auto mode moves to Busy; in manual mode the state remains Stopping.
        return if (MainActivity.flags.isAutoMode) {
            scope.goTo(state, GuardianState.Busy(state.common))
        } else {
            scope.stay(state)
        }
    }
}
