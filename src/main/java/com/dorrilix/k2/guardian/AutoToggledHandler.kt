package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class AutoToggledHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.AutoRunning>
) : (GuardianState.AutoRunning, GuardianEvent.ToggleMode) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * ToggleMode from AutoRunning is logged as a switch to manual. It moves to ManualIdle
     * with the same components.
     */
    override fun invoke(
        state: GuardianState.AutoRunning,
        event: GuardianEvent.ToggleMode
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(Guardian.ToggledToManual)
        return with(scope) { state.transitionTo(GuardianState.ManualIdle(state.components)) }
    }
}
