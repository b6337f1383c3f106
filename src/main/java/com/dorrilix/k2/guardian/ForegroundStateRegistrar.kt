package com.dorrilix.k2.guardian

import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import statemachine.StateMachine
import kotlin.jvm.internal.Lambda
import functions.OneArgFunction

/**
 * Configures Foreground. On entry it toggles the overlay and leaves foreground mode.
 * StopForeground and Notify both lead to Idle, and Notify also sizes the recorder.
 */
internal class ForegroundStateRegistrar(
    private val service: GuardianService
) : Lambda<UnitResult>(1), OneArgFunction<StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Foreground>, UnitResult> {

    override fun invoke(stateBuilder: StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Foreground>): UnitResult {
        stateBuilder.onEnter(StopForegroundAction(service))

        stateBuilder.on(
            StateMachine.EventKeys.DEFAULT.of(GuardianEvent.StopForeground::class.java),
            ServiceTransitionHandler(stateBuilder),
        )

        stateBuilder.on(
            StateMachine.EventKeys.DEFAULT.of(GuardianEvent.Notify::class.java),
            NotifyTransitionHandler(service, stateBuilder)
        )
        return UnitResult
    }
}
