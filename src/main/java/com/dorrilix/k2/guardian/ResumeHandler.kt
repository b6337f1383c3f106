package com.dorrilix.k2.guardian

import com.dorrilix.k2.MainActivity
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles resume request - moves to Stopping when active, otherwise back to Idle.
 */
internal class ResumeHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Running>,
    private val service: GuardianService
) : (GuardianState.Running, GuardianEvent.ResumeRequested) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.Running,
        event: GuardianEvent.ResumeRequested
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // The machine leaves Running despite the event name: it goes to Stopping when active and
        // to Idle otherwise.
        return if (state.isRecording) {
            val nextState = GuardianState.Stopping(state.components)
            // The mode request is posted before the transition and arrives once Stopping has been
            // entered.
            service.emitMode(MainActivity.enableGuardianStandbyMode)
            with(scope) { state.transitionTo(nextState, Unit) }
        }else {
            with(scope) { state.transitionTo(GuardianState.Idle(state.components)) }
        }

    }
}
