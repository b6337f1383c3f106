/*
 * Handles ToggleMode while Idle. It logs the switch to manual mode, as Capturing does, then moves
 * to ManualIdle with the current components.
 */
package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as AnalyticsEvent
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Logs the switch to manual mode and moves from [GuardianState.Idle] to [GuardianState.ManualIdle]. */
internal class IdleOnToggleManual(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Idle>
) : (GuardianState.Idle, GuardianEvent.ToggleMode) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(state: GuardianState.Idle, event: GuardianEvent.ToggleMode): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // ToggledToManual carries no mode argument.
        AnalyticsBridge.recordGuardianEvent(
            AnalyticsEvent.ToggledToManual)
        return with(scope) {
            // ToggleMode always leads to ManualIdle from here, and the event is not read.
            state.transitionTo(GuardianState.ManualIdle(state.components))
        }
    }
}
