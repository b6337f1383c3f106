package com.dorrilix.k2.guardian

import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import statemachine.StateMachine
import kotlin.jvm.internal.Lambda
import functions.TwoArgFunction

/**
 * Handles Release in Confirming by moving to Confirmed with the same context.
 */
internal class ConfirmTransitionHandler(
    private val stateBuilder: StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Confirming>,
    private val service: GuardianService
) : Lambda<StateMachine.Transition.Goto.Result<GuardianState, UnitResult>>(2),
    TwoArgFunction<GuardianState.Confirming, GuardianEvent.Release, StateMachine.Transition.Goto.Result<GuardianState, UnitResult>> {
    override fun invoke(
        state: GuardianState.Confirming,
        event: GuardianEvent.Release
    ): StateMachine.Transition.Goto.Result<GuardianState, UnitResult> {
        // applyComponents is evaluated as an argument, so its work runs before transitionTo is
        // called.
        return stateBuilder.transitionTo(
            state = state,
            nextState = GuardianState.Confirmed(state.context),
            effect = GuardianService.applyComponents(service, state.context)
        )
    }
}
