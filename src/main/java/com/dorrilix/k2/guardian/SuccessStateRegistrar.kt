/*
 * Registers two rules for the result state. ShardReady goes to SuccessHandler, and Retry goes to
 * SuccessRetryHandler, which also gets the service so it can post the default mode request.
 */
package com.dorrilix.k2.guardian

import com.tinder.StateMachine
import cc.GuardianEvent
import cc.GuardianState

class SuccessStateRegistrar(private val service: GuardianService) : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Result>) -> Unit {
    override fun invoke(scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Result>) {
        scope.on<GuardianEvent.ShardReady>(SuccessHandler(scope))
        scope.on<GuardianEvent.Retry>(SuccessRetryHandler(scope, service))
    }
}
