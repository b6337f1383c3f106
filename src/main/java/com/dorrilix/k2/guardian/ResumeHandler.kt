package com.dorrilix.k2.guardian

import com.dorrilix.k2.MainActivity
import model.GuardianEvent
import model.GuardianState
import statemachine.StateMachine

/**
 * Handles resume request - moves to Stopping when active, otherwise back to Idle.
 */
internal class ResumeHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateScope<GuardianState.Running>,
    private val service: GuardianService
) : (GuardianState.Running, GuardianEvent.ResumeRequested) -> StateMachine.Graph.State.Transition<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.Running,
        event: GuardianEvent.ResumeRequested
    ): StateMachine.Graph.State.Transition<GuardianState, Unit> {
        // The machine leaves Running despite the event name: it goes to Stopping when active and
        // to Idle otherwise.
        return if (state.active) {
            val nextState = GuardianState.Stopping(state.common)
            // The message is set before the transition, so it is already in place when Stopping is
            // entered.
            service.setBgmiResultMessage(MainActivity.flags.isStandbyEnabled)
            scope.goTo(state, nextState, Unit)
        }else {
            scope.goTo(state, GuardianState.Idle(state.common))
        }

    }
}
