package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles a Display event while already in Display. It moves to Running with the same components, with
 * no effect and no logging.
 */
internal class DisplayTransitionHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Display>
) : (GuardianState.Display, GuardianEvent.Display) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(
        state: GuardianState.Display,
        event: GuardianEvent.Display
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        return with(scope) { state.transitionTo(GuardianState.Running(state.components)) }
    }
}
