package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Configures Finish. On entry the overlay is removed and recording stops. Both Idle and Display
 * then lead to Foreground.
 */
internal class FinishStateRegistrar(
    private val service: GuardianService
) : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Finish>) -> Unit {

    override fun invoke(stateBuilder: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Finish>) {
        stateBuilder.onEnter(FinishReleaseAction(service))

        stateBuilder.on(
            StateMachine.Matcher.any(GuardianEvent.Idle::class.java),
            IdleTransitionHandler(stateBuilder),
        )

        // Display is handled here exactly like Idle. It does not lead to Running as it does in the
        // Display state.
        stateBuilder.on(
            StateMachine.Matcher.any(GuardianEvent.Display::class.java),
            IdleRetryHandler(stateBuilder)
        )
    }
}
