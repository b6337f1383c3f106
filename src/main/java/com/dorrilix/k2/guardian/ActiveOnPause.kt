package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as AnalyticsEvent
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Logs the automatic pause and moves from [GuardianState.Active] to [GuardianState.Paused]. */
internal class ActiveOnPause(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Active>
) : (GuardianState.Active, GuardianEvent.Pause) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(state: GuardianState.Active, event: GuardianEvent.Pause): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(
            AnalyticsEvent.Paused(AnalyticsEvent.GuardianMode.AUTO))
        return with(scope) {
            state.transitionTo(GuardianState.Paused(state.components))
        }
    }
}
