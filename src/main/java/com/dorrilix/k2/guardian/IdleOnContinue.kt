package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Moves from [GuardianState.Idle] to [GuardianState.Waiting] on [GuardianEvent.Continue]. */
internal class IdleOnContinue(
    private val state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Idle>
) : (GuardianState.Idle, GuardianEvent.Continue) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * Same outcome as IdleOnBegin. The Continue event carries nothing this handler uses.
     */
    override fun invoke(on: GuardianState.Idle, event: GuardianEvent.Continue): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        return with(state) {
            // The session is handed on unchanged, so Waiting continues it.
            on.transitionTo(GuardianState.AutoRunning(on.components))
        }
    }
}
