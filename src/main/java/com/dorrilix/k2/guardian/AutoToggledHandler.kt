package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class AutoToggledHandler(
    private val state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.AutoRunning>
) : (GuardianState.AutoRunning, GuardianEvent.ToggleMode) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * ToggleMode from AutoRunning is logged as a switch to manual. It goes through ModeSwitching
     * with the same components instead of going straight to ManualRunning.
     */
    override fun invoke(
        current: GuardianState.AutoRunning,
        event: GuardianEvent.ToggleMode
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(Guardian.ToggledToManual)
        return with(state) { current.transitionTo(GuardianState.ManualIdle(current.components)) }
    }
}
