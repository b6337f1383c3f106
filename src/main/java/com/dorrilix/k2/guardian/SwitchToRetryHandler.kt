package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import com.tinder.StateMachine
import machine.GuardianEvent
import machine.GuardianState

/**
 * Moving from uploading to Retrying is recorded as a pause, not a stop, in auto mode. Only the
 * context is carried over.
 */
class SwitchToRetryHandler(private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Uploading>) : (GuardianState.Uploading, GuardianEvent.SwitchToRetry) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.Uploading, event: GuardianEvent.SwitchToRetry): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(AnalyticsBridge.Event.Guardian.Paused(AnalyticsBridge.Event.Guardian.GuardianMode.AUTO))
        return with(scope) { state.transitionTo(GuardianState.Retrying(state.context)) }
    }
}
