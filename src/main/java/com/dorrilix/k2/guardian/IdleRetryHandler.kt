/*
 * Handles a Display event in Finish by moving to Foreground, the same target that
 * IdleTransitionHandler picks for Idle. Foreground is referenced with no arguments, so the Finish
 * components are not carried over.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class IdleRetryHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Finish>
) : (GuardianState.Finish, GuardianEvent.Display) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.Finish, event: GuardianEvent.Display): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        return with(scope) { state.transitionTo(GuardianState.Foreground) }
    }
}
