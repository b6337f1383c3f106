package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles StopForeground in Foreground by moving to Created with no effect. Like Foreground, Created is
 * built without a context.
 */
internal class ServiceTransitionHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Foreground>,
) : (GuardianState.Foreground, GuardianEvent.StopForeground) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(
        state: GuardianState.Foreground,
        event: GuardianEvent.StopForeground,
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        return with(scope) { state.transitionTo(
            GuardianState.Created
        ) }
    }
}
