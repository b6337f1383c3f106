/*
 * Handles Release in standby. It first asks the service to clear processing for the current
 * components. It then moves to Released with the same components and a true flag, passing Unit as
 * the transition's side effect.
 */
package com.dorrilix.k2.guardian

import com.tinder.StateMachine
import cc.GuardianEvent
import cc.GuardianState

class ReleaseHandler(private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Standby>, private val service: GuardianService) : (GuardianState.Standby, GuardianEvent.Release) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.Standby, event: GuardianEvent.Release): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        val next = GuardianState.Released(state.components, true)
        service.clearProcessing(state.components)
        return with(scope) { state.transitionTo(next, Unit) }
    }
}
