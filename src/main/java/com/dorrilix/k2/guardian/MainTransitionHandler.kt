package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import statemachine.StateMachine
import kotlin.jvm.internal.Lambda
import functions.TwoArgFunction

/**
 * Handles Finish in Busy. It logs a Stopped event tagged AUTO, then moves to Finish with the same
 * context.
 */
internal class MainTransitionHandler(
    private val stateBuilder: StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Busy>
) : Lambda<StateMachine.Transition.Goto.Result<GuardianState, UnitResult>>(2),
    TwoArgFunction<GuardianState.Busy, GuardianEvent.Finish, StateMachine.Transition.Goto.Result<GuardianState, UnitResult>> {
    override fun invoke(
        state: GuardianState.Busy,
        event: GuardianEvent.Finish
    ): StateMachine.Transition.Goto.Result<GuardianState, UnitResult> {
        AnalyticsBridge.logger.recordGuardianEvent(
            AnalyticsBridge.GuardianLogger.GuardianEvent.Stopped(
                AnalyticsBridge.GuardianLogger.GuardianEvent.GuardianMode.AUTO
            )
        )
        // Unlike the AutoRequest path, no effect argument is passed here.
        return stateBuilder.transitionTo(state, GuardianState.Finish(state.context))
    }
}
