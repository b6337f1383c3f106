package com.dorrilix.k2.guardian

import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import statemachine.StateMachine
import kotlin.jvm.internal.Lambda
import functions.OneArgFunction

/**
 * Configures Finish. On entry the overlay is removed and recording stops. Both Idle and Display
 * then lead to Foreground.
 */
internal class FinishStateRegistrar(
    private val service: GuardianService
) : Lambda<UnitResult>(1), OneArgFunction<StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Finish>, UnitResult> {

    override fun invoke(stateBuilder: StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Finish>): UnitResult {
        stateBuilder.onEnter(FinishReleaseAction(service))

        stateBuilder.on(
            StateMachine.EventKeys.DEFAULT.of(GuardianEvent.Idle::class.java),
            IdleTransitionHandler(stateBuilder),
        )

        // Display is handled here exactly like Idle. It does not lead to Resume as it does in the
        // Display state.
        stateBuilder.on(
            StateMachine.EventKeys.DEFAULT.of(GuardianEvent.Display::class.java),
            IdleRetryHandler(stateBuilder)
        )

        return UnitResult
    }
}
