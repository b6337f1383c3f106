package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles ResetRequest in Standby. It logs Paused in AUTO mode and moves to Reset.
 */
internal class SecondaryTransitionHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Standby>
) : (GuardianState.Standby, GuardianEvent.ResetRequest) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(
        state: GuardianState.Standby,
        event: GuardianEvent.ResetRequest
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(
            Guardian.Paused(
                Guardian.GuardianMode.AUTO
            )
        )
        // The context is carried over, so the Reset entry action works on the same overlay that
        // Standby used.
        return with(scope) { state.transitionTo(GuardianState.Reset(state.components)) }
    }
}
