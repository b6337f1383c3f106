package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class AutoTurnOffHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.AutoRunning>
) : (GuardianState.AutoRunning, GuardianEvent.Pause) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * Pause in AutoRunning logs an auto-mode pause for analytics, then moves to Paused with the
     * same components, matching the manual Pause path.
     */
    override fun invoke(
        state: GuardianState.AutoRunning,
        event: GuardianEvent.Pause
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(Guardian.Paused(Guardian.GuardianMode.AUTO))
        return with(scope) { state.transitionTo(GuardianState.Paused(state.components)) }
    }
}
