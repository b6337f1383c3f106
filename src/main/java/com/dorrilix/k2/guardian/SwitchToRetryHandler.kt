/*
 * Handles SwitchToRetry during an upload by recording an analytics event and then moving to
 * Retrying with the same components.
 */
package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import com.tinder.StateMachine
import cc.GuardianEvent
import cc.GuardianState

class SwitchToRetryHandler(private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Uploading>) : (GuardianState.Uploading, GuardianEvent.SwitchToRetry) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.Uploading, event: GuardianEvent.SwitchToRetry): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // The event recorded is Paused tagged with AUTO mode, not a retry event. It is sent before
        // the transition is built.
        AnalyticsBridge.recordGuardianEvent(Guardian.Paused(Guardian.GuardianMode.AUTO))
        return with(scope) { state.transitionTo(GuardianState.Retrying(state.components)) }
    }
}
