/*
 * Handles Pause while Idle. It logs the same AUTO-mode pause as Capturing does, then moves to
 * Paused with the current components.
 */
package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as AnalyticsEvent
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Logs the automatic pause and moves from [GuardianState.Idle] to [GuardianState.Paused]. */
internal class IdleOnPause(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Idle>
) : (GuardianState.Idle, GuardianEvent.Pause) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(state: GuardianState.Idle, event: GuardianEvent.Pause): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // The pause is logged before the transition, and the mode is always AUTO.
        AnalyticsBridge.recordGuardianEvent(
            AnalyticsEvent.Paused(AnalyticsEvent.GuardianMode.AUTO))
        return with(scope) {
            // Only the components carry over, and the Pause event is not read.
            state.transitionTo(GuardianState.Paused(state.components))
        }
    }
}
