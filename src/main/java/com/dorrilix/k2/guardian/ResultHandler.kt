/*
 * Handles ShardReady while paused by passing any stored message to the service and then resuming
 * according to the state's resume flag.
 */
package com.dorrilix.k2.guardian

import com.tinder.StateMachine
import cc.GuardianEvent
import cc.GuardianState

class ResultHandler(private val service: GuardianService, private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Paused>) : (GuardianState.Paused, GuardianEvent.ShardReady) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.Paused, event: GuardianEvent.ShardReady): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        state.message?.let { service.handleShardResult(it) }
        // When resume is true the machine goes back to Running. Otherwise it goes to AutoRunning
        // with its flag set: a Paused state with resume false and no message skips the service
        // call and just becomes AutoRunning(components, true).
        val next = if (state.resume) GuardianState.Running(state.components)
        else GuardianState.AutoRunning(state.components, true)
        return with(scope) { state.transitionTo(next) }
    }
}
