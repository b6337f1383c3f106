package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Configures ShardAnimating state transitions.
 */
internal class ShardStateConfigurer(
    private val service: GuardianService
) : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.ShardAnimating>) -> Unit {

    /**
     * Registers handlers for two ShardAnimating events. The two shard handlers share this
     * service for results and failure messages. No other event types get a handler here.
     */
    override fun invoke(scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.ShardAnimating>) {
        scope.on(StateMachine.Matcher.any(GuardianEvent.ShardEarned::class.java), ShardAnimationHandler(service, scope))
        scope.on(StateMachine.Matcher.any(GuardianEvent.UploadRetry::class.java), UploadFailureHandler(service, scope))
    }
}
