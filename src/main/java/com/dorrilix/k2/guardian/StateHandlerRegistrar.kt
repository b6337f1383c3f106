/*
 * Seven handlers are registered for Standby, and no entry action is set here. Only ReleaseHandler
 * and BusyAutoRequestHandler also receive the service; the rest get only the builder. Both shown
 * exits, to Finish and to Reset, record an AUTO analytics event before they transition.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Configures the Standby state. Each event class below is bound to exactly one handler, and every
 * handler shares this stateBuilder, so all of their transitions start from Standby.
 */
internal class StateHandlerRegistrar(
    private val service: GuardianService
) : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Standby>) -> Unit {
    override fun invoke(stateBuilder: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Standby>) {
        stateBuilder.on(
            StateMachine.Matcher.any(GuardianEvent.ImageCaptured::class.java),
            CloseHandler(stateBuilder),
        )

        stateBuilder.on(
            StateMachine.Matcher.any(GuardianEvent.Release::class.java),
            ReleaseHandler(stateBuilder, service),
        )

        stateBuilder.on(
            StateMachine.Matcher.any(GuardianEvent.AutoModeRequested::class.java),
            StandbyAutoModeHandler(stateBuilder),
        )

        // Reset and ResetRequest are matched as separate event classes, and each has its own
        // handler.
        stateBuilder.on(
            StateMachine.Matcher.any(GuardianEvent.Reset::class.java),
            ResetHandler(stateBuilder),
        )

        stateBuilder.on(
            StateMachine.Matcher.any(GuardianEvent.AutoRequest::class.java),
            BusyAutoRequestHandler(stateBuilder, service),
        )

        // Finish logs Stopped in AUTO mode, then moves to the Finish state and carries over the
        // Standby components.
        stateBuilder.on(
            StateMachine.Matcher.any(GuardianEvent.Finish::class.java),
            MainTransitionHandler(stateBuilder),
        )

        // ResetRequest logs Paused and moves to Reset. Reset's entry action then either idles the
        // overlay or removes it.
        stateBuilder.on(
            StateMachine.Matcher.any(GuardianEvent.ResetRequest::class.java),
            SecondaryTransitionHandler(stateBuilder),
        )
    }
}
