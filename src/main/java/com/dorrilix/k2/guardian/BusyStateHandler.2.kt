package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.FloatingOverlay
import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import statemachine.StateMachine
import kotlin.jvm.internal.Lambda
import functions.TwoArgFunction

/**
 * Handles AutoRequest in Busy. It marks the overlay busy and logs a capture request in AUTO mode,
 * then moves to Auto.
 */
internal class BusyStateHandler(
    private val stateBuilder: StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Busy>,
    private val service: GuardianService
) : Lambda<StateMachine.Transition.Goto.Result<GuardianState, UnitResult>>(2),
    TwoArgFunction<GuardianState.Busy, GuardianEvent.AutoRequest, StateMachine.Transition.Goto.Result<GuardianState, UnitResult>> {
    override fun invoke(
        state: GuardianState.Busy,
        event: GuardianEvent.AutoRequest
    ): StateMachine.Transition.Goto.Result<GuardianState, UnitResult> {
        state.context.overlay.updateState(FloatingOverlay.Companion.OverlayState.BUSY)
        AnalyticsBridge.logger.recordGuardianEvent(
            AnalyticsBridge.GuardianLogger.GuardianEvent.ScreenCaptureRequested(
                AnalyticsBridge.GuardianLogger.GuardianEvent.GuardianMode.AUTO
            )
        )
        // The Auto state reuses the same context. The service message is passed as the
        // transition's third argument.
        return stateBuilder.transitionTo(
            state,
            GuardianState.Auto(state.context),
            GuardianService.freeFireCustomModeMessage(service)
        )
    }
}
