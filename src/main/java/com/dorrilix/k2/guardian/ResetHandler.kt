package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import com.tinder.StateMachine
import machine.GuardianEvent
import machine.GuardianState

class ResetHandler(private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Standby>) : (GuardianState.Standby, GuardianEvent.Reset) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    /**
     * A reset from standby is recorded as a toggle to manual before moving to Reset. Only the
     * context is carried over.
     */
    override fun invoke(state: GuardianState.Standby, event: GuardianEvent.Reset): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(AnalyticsBridge.Event.Guardian.ToggledToManual)
        val next = GuardianState.Reset(state.context)
        return with(scope) { state.transitionTo(next) }
    }
}
