/*
 * Handles a Failed event while Capturing by naming the current state as the target, so the machine
 * stays in Capturing.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Stays in [GuardianState.Capturing] on [GuardianEvent.Failed]. */
internal class CapturingOnFailed(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Capturing>
) : (GuardianState.Capturing, GuardianEvent.Failed) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(state: GuardianState.Capturing, event: GuardianEvent.Failed): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // dontTransition is reached through the builder, which is why the scope is kept.
        return with(scope) {
            state.dontTransition()
        }
    }
}
