/*
 * Handles an Idle event in Finish by moving to Foreground with no side effect or logging. The
 * components are dropped. Foreground's entry action then toggles the overlay and leaves foreground
 * mode.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class IdleTransitionHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Finish>
) : (GuardianState.Finish, GuardianEvent.Idle) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(
        state: GuardianState.Finish,
        event: GuardianEvent.Idle
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        return with(scope) { state.transitionTo(GuardianState.Foreground) }
    }
}
