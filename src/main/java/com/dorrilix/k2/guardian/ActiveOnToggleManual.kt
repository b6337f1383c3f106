/*
 * Handles ToggleMode while Active by logging the switch to manual first and then moving to
 * ManualIdle. The held state-definition builder supplies transitionTo, and the state machine calls
 * the instance as a two-argument function.
 */
package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as AnalyticsEvent
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Logs the switch to manual mode and moves from [GuardianState.Active] to [GuardianState.ManualIdle]. */
internal class ActiveOnToggleManual(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Active>
) : (GuardianState.Active, GuardianEvent.ToggleMode) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(state: GuardianState.Active, event: GuardianEvent.ToggleMode): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(
            AnalyticsEvent.ToggledToManual)
        return with(scope) {
            // ManualIdle takes over the Active state's components unchanged.
            state.transitionTo(GuardianState.ManualIdle(state.components))
        }
    }
}
