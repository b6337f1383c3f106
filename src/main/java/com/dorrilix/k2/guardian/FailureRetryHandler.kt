package com.dorrilix.k2.guardian

import com.dorrilix.k2.MainActivity
import com.tinder.StateMachine
import cc.GuardianEvent
import cc.GuardianState

class FailureRetryHandler(private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Completed>, private val service: GuardianService) : (GuardianState.Completed, GuardianEvent.Retry) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.Completed, event: GuardianEvent.Retry): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // Same rule as in Result: a set retry flag means standby plus the default mode request, and
        // an unset one means waiting again. Keep both in step.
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
