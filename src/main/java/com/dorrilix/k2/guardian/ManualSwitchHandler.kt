package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.GuardianLogger.GuardianEvent as AnalyticsEvent
import cc.GuardianEvent
import cc.GuardianState
import ic.StateMachine

/**
 * Handles Pause while manually running: logs a manual-mode pause for analytics, then moves to
 * Pausing and carries the same components over.
 */
internal class ManualSwitchHandler(
    private val state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.ManualRunning>
) : (GuardianState.ManualRunning, GuardianEvent.Pause) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        current: GuardianState.ManualRunning,
        event: GuardianEvent.Pause
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.logEvent(AnalyticsEvent.Paused(AnalyticsEvent.Mode.MANUAL))
        return with(state) { current.transitionTo(GuardianState.Pausing(current.components)) }
    }
}
