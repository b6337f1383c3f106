package com.dorrilix.k2.guardian

import fsm.GuardianEvent
import fsm.GuardianState
import statemachine.StateMachine

/**
 * ShardFinished event handler for ShardBusy state.
 * Handles shard processing completion.
 */
internal class ShardFinishedHandler(
    private val builder: StateMachine.Config<GuardianState, GuardianEvent, Unit>.StateBuilder<GuardianState.ShardBusy>
) {
    operator fun invoke(onState: GuardianState.ShardBusy, event: GuardianEvent.ShardFinished): StateMachine.Graph.State.Transition<GuardianState, Unit> {
        // Shards are processed sequentially - each ShardFinished corresponds to one shard
        onState.setBusy(true)
        // This handler never leaves ShardBusy; it keeps the same state instance after marking it
        // busy.
        return with(builder) { onState.stay() }
    }
}
