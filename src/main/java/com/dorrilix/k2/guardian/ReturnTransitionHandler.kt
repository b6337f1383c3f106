/*
 * Handles Return in Reset by moving to Confirming with the same components. The overlay that Reset
 * worked on therefore reaches Confirming and, after a Release, Confirmed. No side effect or
 * logging is attached.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class ReturnTransitionHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Reset>
) : (GuardianState.Reset, GuardianEvent.Return) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(
        state: GuardianState.Reset,
        event: GuardianEvent.Return
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        return with(scope) { state.transitionTo(GuardianState.Confirming(state.components)) }
    }
}
