/*
 * Handles ShardReady during Uploading by setting preShardAnimationDone on the current state object
 * and staying put, so ShardResultHandler later sees the flag when it picks how to show a shard.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class MarkShownHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Uploading>
) : (GuardianState.Uploading, GuardianEvent.ShardReady) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(state: GuardianState.Uploading, event: GuardianEvent.ShardReady) = with(scope) {
        state.preShardAnimationDone = true
        state.dontTransition()
    }
}
