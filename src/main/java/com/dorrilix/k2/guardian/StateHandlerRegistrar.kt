package com.dorrilix.k2.guardian

import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import statemachine.StateMachine
import kotlin.jvm.internal.Lambda
import functions.OneArgFunction

/**
 * Configures the Busy state. Each event class below is bound to exactly one handler, and every
 * handler shares this stateBuilder, so all of their transitions start from Busy.
 */
internal class StateHandlerRegistrar(
    private val service: GuardianService
) : Lambda<UnitResult>(1), OneArgFunction<StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Busy>, UnitResult> {
    override fun invoke(stateBuilder: StateMachine.Builder<GuardianState, GuardianEvent, UnitResult>.StateConfig<GuardianState.Busy>): UnitResult {
        stateBuilder.on(
            StateMachine.EventKeys.DEFAULT.of(GuardianEvent.Close::class.java),
            CloseHandler(stateBuilder),
        )

        stateBuilder.on(
            StateMachine.EventKeys.DEFAULT.of(GuardianEvent.Release::class.java),
            ReleaseHandler(stateBuilder, service),
        )

        stateBuilder.on(
            StateMachine.EventKeys.DEFAULT.of(GuardianEvent.AutoMode::class.java),
            AutoModeHandler(stateBuilder),
        )

        stateBuilder.on(
            StateMachine.EventKeys.DEFAULT.of(GuardianEvent.Reset::class.java),
            ResetHandler(stateBuilder),
        )

        // Release and AutoRequest handlers also take the service. The others need only the builder
        // to return their transition.
        stateBuilder.on(
            StateMachine.EventKeys.DEFAULT.of(GuardianEvent.AutoRequest::class.java),
            BusyStateHandler(stateBuilder, service),
        )

        stateBuilder.on(
            StateMachine.EventKeys.DEFAULT.of(GuardianEvent.Finish::class.java),
            MainTransitionHandler(stateBuilder),
        )

        stateBuilder.on(
            StateMachine.EventKeys.DEFAULT.of(GuardianEvent.ResetRequest::class.java),
            SecondaryTransitionHandler(stateBuilder),
        )

        return UnitResult
    }
}
