package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.GuardianLogger.GuardianEvent as AnalyticsEvent
import cc.GuardianEvent
import cc.GuardianState
import ic.StateMachine

internal class AutoToggledHandler(
    private val state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.AutoRunning>
) : (GuardianState.AutoRunning, GuardianEvent.ToggleMode) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * ToggleMode from AutoRunning is logged as a switch to manual. It goes through ModeSwitching
     * with the same components instead of going straight to ManualRunning.
     */
    override fun invoke(
        current: GuardianState.AutoRunning,
        event: GuardianEvent.ToggleMode
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.logEvent(AnalyticsEvent.ToggledToManual)
        return with(state) { current.transitionTo(GuardianState.ModeSwitching(current.components)) }
    }
}
