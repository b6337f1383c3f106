package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles Pause in Stopping: logs a manual-mode pause for analytics, then moves to
 * Paused and carries the same components over.
 */
internal class ManualSwitchHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Stopping>
) : (GuardianState.Stopping, GuardianEvent.Pause) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.Stopping,
        event: GuardianEvent.Pause
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(Guardian.Paused(Guardian.GuardianMode.MANUAL))
        return with(scope) { state.transitionTo(GuardianState.Paused(state.components)) }
    }
}
