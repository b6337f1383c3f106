/*
 * Handles a Release event in Confirming by moving to Confirmed with the same components. The
 * result of the service's clearProcessing call for those components is passed to transitionTo as
 * the side effect, which is Unit in this graph.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * The scope must be the Confirming builder, because transitionTo is only reachable through it.
 */
internal class ConfirmTransitionHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Confirming>,
    private val service: GuardianService
) : (GuardianState.Confirming, GuardianEvent.Release) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(
        state: GuardianState.Confirming,
        event: GuardianEvent.Release
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // clearProcessing is evaluated as an argument, so its work runs before transitionTo is
        // called.
        return with(scope) { state.transitionTo(
            GuardianState.Confirmed(state.components),
            service.clearProcessing(state.components)
        ) }
    }
}
