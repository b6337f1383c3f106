package com.dorrilix.k2.guardian

import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import statemachine.StateMachine
import kotlin.jvm.internal.Lambda
import functions.OneArgFunction

/**
 * Configures Reset. The entry action settles the overlay and stops recording, and a Return event
 * leads to Confirming.
 */
internal class ResetStateRegistrar(
    private val service: GuardianService
) : Lambda<UnitResult>(1), OneArgFunction<StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Reset>, UnitResult> {

    override fun invoke(stateBuilder: StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Reset>): UnitResult {

        stateBuilder.onEnter(ResetSessionAction(service))

        stateBuilder.on(
            StateMachine.EventKeys.DEFAULT.of(GuardianEvent.Return::class.java),
            ReturnTransitionHandler(stateBuilder),
        )

        return UnitResult
    }
}
