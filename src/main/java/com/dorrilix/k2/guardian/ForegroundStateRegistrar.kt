package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Configures Foreground. On entry it toggles the overlay and leaves foreground mode.
 * StopForeground and Notify both lead to Created, and Notify also sizes the recorder.
 */
internal class ForegroundStateRegistrar(
    private val service: GuardianService
) : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Foreground>) -> Unit {

    override fun invoke(stateBuilder: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Foreground>) {
        stateBuilder.onEnter(StopForegroundAction(service))

        stateBuilder.on(
            StateMachine.Matcher.any(GuardianEvent.StopForeground::class.java),
            ServiceTransitionHandler(stateBuilder),
        )

        stateBuilder.on(
            StateMachine.Matcher.any(GuardianEvent.Notify::class.java),
            NotifyTransitionHandler(service, stateBuilder)
        )
    }
}
