package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Moves from [GuardianState.Idle] to [GuardianState.AutoRunning] on [GuardianEvent.Begin]. */
internal class IdleOnBegin(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Idle>
) : (GuardianState.Idle, GuardianEvent.Begin) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * The event's contents are never read, so only its class selects this move.
     */
    override fun invoke(state: GuardianState.Idle, event: GuardianEvent.Begin): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // with(scope) brings the builder's transitionTo into reach for the current state.
        return with(scope) {
            state.transitionTo(GuardianState.AutoRunning(state.components))
        }
    }
}
