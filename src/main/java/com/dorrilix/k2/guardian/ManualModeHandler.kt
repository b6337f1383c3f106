package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.GuardianLogger.GuardianEvent as AnalyticsEvent
import cc.GuardianEvent
import cc.GuardianState
import ic.StateMachine

/**
 * Handles Stop while manually running: logs a manual-mode stop for analytics, then moves to
 * Stopping and carries the same components over.
 */
internal class ManualModeHandler(
    private val state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.ManualRunning>
) : (GuardianState.ManualRunning, GuardianEvent.Stop) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        current: GuardianState.ManualRunning,
        event: GuardianEvent.Stop
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.logEvent(AnalyticsEvent.Stopped(AnalyticsEvent.Mode.MANUAL))
        return with(state) { current.transitionTo(GuardianState.Stopping(current.components)) }
    }
}
