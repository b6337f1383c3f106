package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * OverlayClosed event handler for ShardAnimating state.
 * Marks the pre-shard animation as done.
 */
internal class ShardFinishedHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.ShardAnimating>
) : (GuardianState.ShardAnimating, GuardianEvent.OverlayClosed) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.ShardAnimating, event: GuardianEvent.OverlayClosed): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // Shards are processed sequentially - each OverlayClosed corresponds to one shard
        state.animationDone = true
        // This handler never leaves ShardAnimating; it keeps the same state instance after marking
        // its animation done.
        return with(scope) { state.dontTransition() }
    }
}
