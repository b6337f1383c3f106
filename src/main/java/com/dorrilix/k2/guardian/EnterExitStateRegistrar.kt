/*
 * Sets up the paused state. Entering it turns the overlay's capture flag off and leaving it turns
 * the flag back on. A ShardReady event there goes to ResultHandler, which shares this builder
 * scope and the service.
 */
package com.dorrilix.k2.guardian

import com.tinder.StateMachine
import cc.GuardianEvent
import cc.GuardianState

class EnterExitStateRegistrar(private val service: GuardianService) : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Paused>) -> Unit {
    override fun invoke(scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Paused>) {
        scope.onEnter(EnterHandler)
        scope.onExit(ExitHandler)
        scope.on<GuardianEvent.ShardReady>(ResultHandler(service, scope))
    }
}
