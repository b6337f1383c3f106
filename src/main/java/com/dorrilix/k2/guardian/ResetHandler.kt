/*
 * Handles Reset in standby by recording a ToggledToManual analytics event and then moving to the
 * Reset state with the same components. The analytics call comes first, so the event is recorded
 * before the transition is returned.
 */
package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import com.tinder.StateMachine
import cc.GuardianEvent
import cc.GuardianState

class ResetHandler(private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Standby>) : (GuardianState.Standby, GuardianEvent.Reset) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.Standby, event: GuardianEvent.Reset): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(Guardian.ToggledToManual)
        val next = GuardianState.Reset(state.components)
        return with(scope) { state.transitionTo(next) }
    }
}
