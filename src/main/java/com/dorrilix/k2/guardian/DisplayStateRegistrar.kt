package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Configures the Display state. On entry it hides the overlay view and stops the recorder. A
 * Display event then moves on to Running.
 */
internal class DisplayStateRegistrar(
    private val service: GuardianService
) : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Display>) -> Unit {

    override fun invoke(stateBuilder: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Display>) {
        stateBuilder.onEnter(ViewHideAction(service))

        stateBuilder.on(
            StateMachine.Matcher.any(GuardianEvent.Display::class.java),
            DisplayTransitionHandler(stateBuilder),
        )
    }
}
