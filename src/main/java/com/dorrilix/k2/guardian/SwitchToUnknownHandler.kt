package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import com.tinder.StateMachine
import machine.GuardianEvent
import machine.GuardianState

/**
 * Leaving uploading for Unknown is recorded as a stop in auto mode. Only the context is carried
 * into the new state.
 */
class SwitchToUnknownHandler(private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Uploading>) : (GuardianState.Uploading, GuardianEvent.SwitchToUnknown) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.Uploading, event: GuardianEvent.SwitchToUnknown): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(AnalyticsBridge.Event.Guardian.Stopped(AnalyticsBridge.Event.Guardian.GuardianMode.AUTO))
        return with(scope) { state.transitionTo(GuardianState.Unknown(state.context)) }
    }
}
