/*
 * Handles ShardReady in the result state. It sends the stored message to the overlay as the
 * closing shard result, then moves to Completed with the same retry flag, which a later Retry in
 * Completed reads.
 */
package com.dorrilix.k2.guardian

import com.tinder.StateMachine
import cc.GuardianEvent
import cc.GuardianState

class SuccessHandler(private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Result>) : (GuardianState.Result, GuardianEvent.ShardReady) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.Result, event: GuardianEvent.ShardReady): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        state.components.overlay.sendClosingShardResult(state.message)
        return with(scope) { state.transitionTo(GuardianState.Completed(state.components, state.retry)) }
    }
}
