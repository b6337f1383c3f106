package com.dorrilix.k2.guardian

import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import statemachine.StateMachine
import kotlin.jvm.internal.Lambda
import functions.TwoArgFunction

/**
 * Handles Idle in Finish. Foreground takes no context, so the Finish context is dropped here.
 */
internal class IdleTransitionHandler(
    private val stateBuilder: StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Finish>
) : Lambda<StateMachine.Transition.Goto.Result<GuardianState, UnitResult>>(2),
    TwoArgFunction<GuardianState.Finish, GuardianEvent.Idle, StateMachine.Transition.Goto.Result<GuardianState, UnitResult>> {
    override fun invoke(
        state: GuardianState.Finish,
        event: GuardianEvent.Idle
    ): StateMachine.Transition.Goto.Result<GuardianState, UnitResult> {
        return stateBuilder.transitionTo(state, GuardianState.Foreground)
    }
}
