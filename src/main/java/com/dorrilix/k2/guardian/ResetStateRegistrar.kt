/*
 * Configures Reset. ResetSessionAction runs on entry, and a Return event moves to Confirming
 * through ReturnTransitionHandler. The same stateBuilder is passed to that handler so its
 * transitionTo call starts from Reset.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class ResetStateRegistrar(
    private val service: GuardianService
) : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Reset>) -> Unit {

    override fun invoke(stateBuilder: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Reset>) {

        stateBuilder.onEnter(ResetSessionAction(service))

        stateBuilder.on(
            StateMachine.Matcher.any(GuardianEvent.Return::class.java),
            ReturnTransitionHandler(stateBuilder),
        )
    }
}
