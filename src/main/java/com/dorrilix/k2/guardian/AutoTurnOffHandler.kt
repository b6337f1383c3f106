package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class AutoTurnOffHandler(
    private val state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.AutoRunning>
) : (GuardianState.AutoRunning, GuardianEvent.Pause) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * Pause in AutoRunning logs an auto-mode pause for analytics, then moves to Pausing with the
     * same components, matching the manual Pause path.
     */
    override fun invoke(
        current: GuardianState.AutoRunning,
        event: GuardianEvent.Pause
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(Guardian.Paused(Guardian.GuardianMode.AUTO))
        return with(state) { current.transitionTo(GuardianState.Paused(current.components)) }
    }
}
