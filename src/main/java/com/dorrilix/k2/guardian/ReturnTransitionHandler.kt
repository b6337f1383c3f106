package com.dorrilix.k2.guardian

import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import statemachine.StateMachine
import kotlin.jvm.internal.Lambda
import functions.TwoArgFunction

/**
 * Handles Return in Reset by moving to Confirming with the same context. From there a Release
 * event leads to Confirmed.
 */
internal class ReturnTransitionHandler(
    private val stateBuilder: StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Reset>
) : Lambda<StateMachine.Transition.Goto.Result<GuardianState, UnitResult>>(2),
    TwoArgFunction<GuardianState.Reset, GuardianEvent.Return, StateMachine.Transition.Goto.Result<GuardianState, UnitResult>> {
    override fun invoke(
        state: GuardianState.Reset,
        event: GuardianEvent.Return
    ): StateMachine.Transition.Goto.Result<GuardianState, UnitResult> {
        return stateBuilder.transitionTo(state, GuardianState.Confirming(state.context))
    }
}
