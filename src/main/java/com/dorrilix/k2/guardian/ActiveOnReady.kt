package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Opens the first-shard introduction and moves from [GuardianState.Active] to [GuardianState.Display]. */
internal class ActiveOnReady(
    private val state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Active>,
    private val service: GuardianService
) : (GuardianState.Active, GuardianEvent.Ready) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(on: GuardianState.Active, event: GuardianEvent.Ready): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        return with(state) {
            val display = GuardianState.Display(on.components, true)
            service.openFirstShardFtue()
            on.transitionTo(display, Unit)
        }
    }
}
