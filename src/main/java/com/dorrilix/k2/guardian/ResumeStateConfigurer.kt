/*
 * Wires the Running state. On entry StartEntryAction attaches the image listener, and
 * ResumeRequested goes to ResumeHandler; both share the service passed in.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Configures the Running state transitions.
 */
internal class ResumeStateConfigurer(
    private val service: GuardianService
) : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Running>) -> Unit {

    override fun invoke(scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Running>) {
        // The entry action runs on every entry into Running, including the returns from the shard
        // states.
        scope.onEnter(StartEntryAction(service))
        scope.on(StateMachine.Matcher.any(GuardianEvent.ResumeRequested::class.java), ResumeHandler(scope, service))
    }
}
