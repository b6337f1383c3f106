package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Opens the first-shard introduction and moves from [GuardianState.Capturing] to [GuardianState.Overlay]. */
internal class CapturingOnReady(
    private val state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Capturing>,
    private val service: GuardianService
) : (GuardianState.Capturing, GuardianEvent.Ready) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(on: GuardianState.Capturing, event: GuardianEvent.Ready): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // Overlay is built first, and the transition is returned only after openFirstShardFtue
        // returns.
        return with(state) {
            val overlay = GuardianState.Display(on.components, true)
            service.openFirstShardFtue()
            // Unit fills the transition's second type parameter.
            on.transitionTo(overlay, Unit)
        }
    }
}
