package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine
import kotlin.jvm.internal.Lambda

/**
 * Handles a Display event while already in Display. It moves to Resume with the same context, with
 * no effect and no logging.
 */
internal class DisplayTransitionHandler(
    private val stateBuilder: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Display>
) : Lambda<StateMachine.Graph.State.TransitionTo<GuardianState, Unit>>(2), (GuardianState.Display, GuardianEvent.Display) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(
        state: GuardianState.Display,
        event: GuardianEvent.Display
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        return with(stateBuilder) { state.transitionTo(GuardianState.Running(state.context)) }
    }
}
