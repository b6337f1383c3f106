package com.dorrilix.k2.guardian

import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import statemachine.StateMachine
import kotlin.jvm.internal.Lambda
import functions.TwoArgFunction

/**
 * Handles StopForeground in Foreground by moving to Idle with no effect. Like Foreground, Idle is
 * built without a context.
 */
internal class ServiceTransitionHandler(
    private val stateBuilder: StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Foreground>,
) : Lambda<StateMachine.Transition.Goto.Result<GuardianState, UnitResult>>(2),
    TwoArgFunction<GuardianState.Foreground, GuardianEvent.StopForeground, StateMachine.Transition.Goto.Result<GuardianState, UnitResult>> {
    override fun invoke(
        state: GuardianState.Foreground,
        event: GuardianEvent.StopForeground,
    ): StateMachine.Transition.Goto.Result<GuardianState, UnitResult> {
        return stateBuilder.transitionTo(
            state = state,
            nextState = GuardianState.Idle
        )
    }
}
