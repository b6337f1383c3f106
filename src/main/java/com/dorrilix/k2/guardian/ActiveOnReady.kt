package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Opens the first-shard introduction and moves from [GuardianState.Active] to [GuardianState.Display]. */
internal class ActiveOnReady(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Active>,
    private val service: GuardianService
) : (GuardianState.Active, GuardianEvent.Ready) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(state: GuardianState.Active, event: GuardianEvent.Ready): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        return with(scope) {
            val display = GuardianState.Display(state.components, true)
            service.openFirstShardFtue()
            state.transitionTo(display, Unit)
        }
    }
}
