package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.GuardianLogger.GuardianEvent as AnalyticsEvent
import cc.GuardianEvent
import cc.GuardianState
import ic.StateMachine

internal class AutoTurnOnHandler(
    private val state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.AutoRunning>
) : (GuardianState.AutoRunning, GuardianEvent.Stop) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * Stop in AutoRunning logs an auto-mode stop for analytics, then moves to Stopping with the
     * same components, matching the manual Stop path.
     */
    override fun invoke(
        current: GuardianState.AutoRunning,
        event: GuardianEvent.Stop
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.logEvent(AnalyticsEvent.Stopped(AnalyticsEvent.Mode.AUTO))
        return with(state) { current.transitionTo(GuardianState.Stopping(current.components)) }
    }
}
