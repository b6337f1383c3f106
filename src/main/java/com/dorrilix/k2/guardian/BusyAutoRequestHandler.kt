/*
 * Turns an automatic request in Standby into a capture start, touching three parts in order: the
 * overlay on the state's components, the analytics bridge, and the guardian service. The service's
 * Continue emission rides along as the transition's side effect. The builder is typed to Standby,
 * which is why the state can call transitionTo.
 */
package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import analytics.FloatingOverlay
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles AutoRequest in Standby. It marks the overlay busy and logs a capture request in AUTO mode,
 * then moves to Starting.
 */
internal class BusyAutoRequestHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Standby>,
    private val service: GuardianService
) : (GuardianState.Standby, GuardianEvent.AutoRequest) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(
        state: GuardianState.Standby,
        event: GuardianEvent.AutoRequest
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // Setting BUSY before logging and continuing means the overlay already shows busy by the
        // time Continue goes out.
        state.components.overlay.updateState(FloatingOverlay.Companion.OverlayState.BUSY)
        AnalyticsBridge.recordGuardianEvent(
            Guardian.ScreenCaptureRequested(
                Guardian.GuardianMode.AUTO
            )
        )
        // Starting reuses the same components. emitContinue() is evaluated as the transition's
        // side-effect argument, so Continue is sent before transitionTo is called.
        return with(scope) { state.transitionTo(
            GuardianState.Starting(state.components),
            service.emitContinue()
        ) }
    }
}
