package com.dorrilix.k2.guardian

import com.tinder.StateMachine
import machine.GuardianEvent
import machine.GuardianState

/**
 * Once a shard is ready, handles the message kept in Paused. It then resumes running if the pause
 * asked for that, and otherwise waits.
 */
class ResultHandler(private val service: GuardianService, private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Paused>) : (GuardianState.Paused, GuardianEvent.ShardReady) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.Paused, event: GuardianEvent.ShardReady): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        GuardianService.handleShardResult(service, state.message)
        val next = if (state.resume) GuardianState.Running(state.context)
        else GuardianState.Waiting(state.context, true)
        return with(scope) { state.transitionTo(next) }
    }
}
