package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * ShardFinished event handler for ShardBusy state.
 * Handles shard processing completion.
 */
internal class ShardFinishedHandler(
    private val builder: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.ShardAnimating>
) : (GuardianState.ShardAnimating, GuardianEvent.OverlayClosed) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(onState: GuardianState.ShardAnimating, event: GuardianEvent.OverlayClosed): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // Shards are processed sequentially - each ShardFinished corresponds to one shard
        onState.animationDone = true
        // This handler never leaves ShardBusy; it keeps the same state instance after marking it
        // busy.
        return with(builder) { onState.dontTransition() }
    }
}
