/*
 * Handles Stop while Capturing by logging an analytics stop tagged with AUTO mode, then moving to
 * Stopping with the current components.
 */
package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as AnalyticsEvent
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Logs the automatic stop and moves from [GuardianState.Capturing] to [GuardianState.Stopping]. */
internal class CapturingOnStop(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Capturing>
) : (GuardianState.Capturing, GuardianEvent.Stop) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * The Stop event's own contents are not read, since only its arrival matters.
     */
    override fun invoke(
            state: GuardianState.Capturing,
            event: GuardianEvent.Stop): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // The stop is logged first, so the record exists by the time the machine reaches Stopping.
        AnalyticsBridge.recordGuardianEvent(
            AnalyticsEvent.Stopped(AnalyticsEvent.GuardianMode.AUTO))
        return with(scope) {
            // The session is handed on, so Stopping keeps it.
            state.transitionTo(GuardianState.Stopping(state.components))
        }
    }
}
