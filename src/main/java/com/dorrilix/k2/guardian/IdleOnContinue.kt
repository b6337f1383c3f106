package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Moves from [GuardianState.Idle] to [GuardianState.AutoRunning] on [GuardianEvent.Continue]. */
internal class IdleOnContinue(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Idle>
) : (GuardianState.Idle, GuardianEvent.Continue) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * Same outcome as IdleOnBegin. The Continue event carries nothing this handler uses.
     */
    override fun invoke(state: GuardianState.Idle, event: GuardianEvent.Continue): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        return with(scope) {
            // The components are handed on unchanged, so AutoRunning keeps them.
            state.transitionTo(GuardianState.AutoRunning(state.components))
        }
    }
}
