package com.dorrilix.k2.guardian

import model.GuardianEvent
import model.GuardianState
import statemachine.StateMachine

/**
 * Configures ShardAnimating state transitions.
 */
internal class ShardStateConfigurer(
    private val service: GuardianService
) : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateScope<GuardianState.ShardAnimating>) -> Unit {

    /**
     * Registers handlers for three ShardAnimating events. The two shard handlers share this
     * service for results and failure messages. No other event types get a handler here.
     */
    override fun invoke(scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateScope<GuardianState.ShardAnimating>) {
        scope.on(StateMachine.Matcher.any(GuardianEvent.ShardEarned::class.java), ShardEarnedHandler(scope))
        scope.on(StateMachine.Matcher.any(GuardianEvent.ShardAnimationDone::class.java), ShardAnimationHandler(service, scope))
        scope.on(StateMachine.Matcher.any(GuardianEvent.UploadFailed::class.java), UploadFailureHandler(service, scope))
    }
}
