package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles Stop in Stopping: logs a manual-mode stop for analytics, then enters Stopping again
 * and carries the same components over.
 */
internal class ManualModeHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Stopping>
) : (GuardianState.Stopping, GuardianEvent.Stop) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.Stopping,
        event: GuardianEvent.Stop
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(Guardian.Stopped(Guardian.GuardianMode.MANUAL))
        return with(scope) { state.transitionTo(GuardianState.Stopping(state.components)) }
    }
}
