package com.dorrilix.k2.guardian

import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import statemachine.StateMachine
import kotlin.jvm.internal.Lambda
import functions.TwoArgFunction

/**
 * Handles a Display event while already in Display. It moves to Resume with the same context, with
 * no effect and no logging.
 */
internal class DisplayTransitionHandler(
    private val stateBuilder: StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Display>
) : Lambda<StateMachine.Transition.Goto.Result<GuardianState, UnitResult>>(2),
    TwoArgFunction<GuardianState.Display, GuardianEvent.Display, StateMachine.Transition.Goto.Result<GuardianState, UnitResult>> {
    override fun invoke(
        state: GuardianState.Display,
        event: GuardianEvent.Display
    ): StateMachine.Transition.Goto.Result<GuardianState, UnitResult> {
        return stateBuilder.transitionTo(state, GuardianState.Resume(state.context))
    }
}
