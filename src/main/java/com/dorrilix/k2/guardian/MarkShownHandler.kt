package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import ic.StateMachine

internal class MarkShownHandler(
    private val config: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.ShowingShard>
) : (GuardianState.ShowingShard, GuardianEvent.MarkShown) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * Changes the current state in place rather than building a new one, so a later ShardResult on
     * this same state reads the flag.
     */
    override fun invoke(state: GuardianState.ShowingShard, action: GuardianEvent.MarkShown) = with(config) {
        state.preShardAnimationDone = true
        state.dontTransition()
    }
}
