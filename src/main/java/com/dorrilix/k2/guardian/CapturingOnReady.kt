package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Opens the first-shard introduction and moves from [GuardianState.Capturing] to [GuardianState.Display]. */
internal class CapturingOnReady(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Capturing>,
    private val service: GuardianService
) : (GuardianState.Capturing, GuardianEvent.Ready) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(state: GuardianState.Capturing, event: GuardianEvent.Ready): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // Display is built first, and the transition is returned only after openFirstShardFtue
        // returns.
        return with(scope) {
            val display = GuardianState.Display(state.components, true)
            service.openFirstShardFtue()
            // Unit fills the transition's second type parameter.
            state.transitionTo(display, Unit)
        }
    }
}
