package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles Finish in Standby. It logs a Stopped event tagged AUTO, then moves to Finish with the same
 * context.
 */
internal class MainTransitionHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Standby>
) : (GuardianState.Standby, GuardianEvent.Finish) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(
        state: GuardianState.Standby,
        event: GuardianEvent.Finish
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(
            Guardian.Stopped(
                Guardian.GuardianMode.AUTO
            )
        )
        // Unlike the AutoRequest path, no effect argument is passed here.
        return with(scope) { state.transitionTo(GuardianState.Finish(state.components)) }
    }
}
