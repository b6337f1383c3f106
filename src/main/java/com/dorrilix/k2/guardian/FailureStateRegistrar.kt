/*
 * Registers one rule for the completed state: a Retry event goes to FailureRetryHandler. That
 * handler gets this builder scope to build transitions and the service to post mode requests.
 */
package com.dorrilix.k2.guardian

import com.tinder.StateMachine
import cc.GuardianEvent
import cc.GuardianState

class FailureStateRegistrar(private val service: GuardianService) : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Completed>) -> Unit {
    override fun invoke(scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Completed>) {
        scope.on<GuardianEvent.Retry>(FailureRetryHandler(scope, service))
    }
}
