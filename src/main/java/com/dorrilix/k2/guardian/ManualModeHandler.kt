package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles Stop while manually running: logs a manual-mode stop for analytics, then moves to
 * Stopping and carries the same components over.
 */
internal class ManualModeHandler(
    private val state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Stopping>
) : (GuardianState.Stopping, GuardianEvent.Stop) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        current: GuardianState.Stopping,
        event: GuardianEvent.Stop
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(Guardian.Stopped(Guardian.GuardianMode.MANUAL))
        return with(state) { current.transitionTo(GuardianState.Stopping(current.components)) }
    }
}
