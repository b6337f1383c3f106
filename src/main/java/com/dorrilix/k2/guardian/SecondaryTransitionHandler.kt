package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import statemachine.StateMachine
import kotlin.jvm.internal.Lambda
import functions.TwoArgFunction

/**
 * Handles ResetRequest in Busy. It logs Paused in AUTO mode and moves to Reset.
 */
internal class SecondaryTransitionHandler(
    private val stateBuilder: StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Busy>
) : Lambda<StateMachine.Transition.Goto.Result<GuardianState, UnitResult>>(2),
    TwoArgFunction<GuardianState.Busy, GuardianEvent.ResetRequest, StateMachine.Transition.Goto.Result<GuardianState, UnitResult>> {
    override fun invoke(
        state: GuardianState.Busy,
        event: GuardianEvent.ResetRequest
    ): StateMachine.Transition.Goto.Result<GuardianState, UnitResult> {
        AnalyticsBridge.logger.recordGuardianEvent(
            AnalyticsBridge.GuardianLogger.GuardianEvent.Paused(
                AnalyticsBridge.GuardianLogger.GuardianEvent.GuardianMode.AUTO
            )
        )
        // The context is carried over, so the Reset entry action works on the same overlay that
        // Busy used.
        return stateBuilder.transitionTo(state, GuardianState.Reset(state.context))
    }
}
