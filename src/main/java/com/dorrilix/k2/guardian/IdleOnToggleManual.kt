package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Event.GuardianEvent as AnalyticsEvent
import cc.GuardianEvent
import cc.GuardianState
import ic.StateMachine

/** Logs the switch to manual mode and moves from [GuardianState.Idle] to [GuardianState.ManualIdle]. */
internal class IdleOnToggleManual(
    private val state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Idle>
) : (GuardianState.Idle, GuardianEvent.ToggleManual) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(on: GuardianState.Idle, event: GuardianEvent.ToggleManual): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // ToggledToManual carries no mode, unlike the Stopped and Paused events.
        AnalyticsBridge.track(
            AnalyticsEvent.ToggledToManual)
        return with(state) {
            // The session is handed on, so ManualIdle continues the same session.
            on.transitionTo(GuardianState.ManualIdle(on.session))
        }
    }
}
