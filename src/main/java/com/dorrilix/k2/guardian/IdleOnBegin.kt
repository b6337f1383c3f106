package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Moves from [GuardianState.Idle] to [GuardianState.Waiting] on [GuardianEvent.Begin]. */
internal class IdleOnBegin(
    private val state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Idle>
) : (GuardianState.Idle, GuardianEvent.Begin) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * The event's contents are never read, so only its class selects this move.
     */
    override fun invoke(on: GuardianState.Idle, event: GuardianEvent.Begin): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // with(state) brings the builder's transitionTo into scope for the current state.
        return with(state) {
            on.transitionTo(GuardianState.AutoRunning(on.components))
        }
    }
}
