package com.dorrilix.k2.guardian

import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import statemachine.StateMachine
import kotlin.jvm.internal.Lambda
import functions.TwoArgFunction

/**
 * Handles Display in Finish with the same result as Idle: a move to Foreground that drops the
 * context and carries no effect.
 */
internal class IdleRetryHandler(
    private val stateBuilder: StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Finish>
) : Lambda<StateMachine.Transition.Goto.Result<GuardianState, UnitResult>>(2),
    TwoArgFunction<GuardianState.Finish, GuardianEvent.Display, StateMachine.Transition.Goto.Result<GuardianState, UnitResult>> {
    override fun invoke(state: GuardianState.Finish, event: GuardianEvent.Display): StateMachine.Transition.Goto.Result<GuardianState, UnitResult> {
        return stateBuilder.transitionTo(state, GuardianState.Foreground)
    }
}
