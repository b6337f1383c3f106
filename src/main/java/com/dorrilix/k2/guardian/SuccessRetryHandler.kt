package com.dorrilix.k2.guardian

import com.dorrilix.k2.MainActivity
import com.tinder.StateMachine
import cc.GuardianEvent
import cc.GuardianState

class SuccessRetryHandler(private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Result>, private val service: GuardianService) : (GuardianState.Result, GuardianEvent.Retry) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.Result, event: GuardianEvent.Retry): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // If retry is already set, another retry gives up: it goes to standby and posts the
        // default mode request. Otherwise it returns to waiting.
        if (state.retry) {
            val next = GuardianState.Standby(state.components)
            service.emitMode(MainActivity.defaultToGuardianAutoMode)
            return with(scope) { state.transitionTo(next, Unit) }
        } else {
            val next = GuardianState.AutoRunning(state.components, true)
            return with(scope) { state.transitionTo(next) }
        }
    }
}
