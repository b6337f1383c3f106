/*
 * Handles the Stop event while the guardian is Active by recording an AUTO-mode stop and then
 * returning a transition to Stopping. The state machine calls the instance as a plain two-argument
 * function, and the builder scope it holds is what makes transitionTo available.
 */
package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as AnalyticsEvent
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Logs the automatic stop and moves from [GuardianState.Active] to [GuardianState.Stopping]. */
internal class ActiveOnStop(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Active>
) : (GuardianState.Active, GuardianEvent.Stop) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(state: GuardianState.Active, event: GuardianEvent.Stop): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(
            AnalyticsEvent.Stopped(AnalyticsEvent.GuardianMode.AUTO))
        return with(scope) {
            // Stopping is built on the same components, so whatever Active held carries into the
            // shutdown.
            state.transitionTo(GuardianState.Stopping(state.components))
        }
    }
}
