package com.dorrilix.k2.guardian

import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import statemachine.StateMachine
import kotlin.jvm.internal.Lambda
import functions.OneArgFunction

/**
 * Configures the Display state. On entry it hides the overlay view and stops the recorder. A
 * Display event then moves on to Resume.
 */
internal class DisplayStateRegistrar(
    private val service: GuardianService
) : Lambda<UnitResult>(1), OneArgFunction<StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Display>, UnitResult> {

    override fun invoke(stateBuilder: StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Display>): UnitResult {
        stateBuilder.onEnter(ViewHideAction(service))

        stateBuilder.on(
            StateMachine.EventKeys.DEFAULT.of(GuardianEvent.Display::class.java),
            DisplayTransitionHandler(stateBuilder),
        )

        return UnitResult
    }
}
