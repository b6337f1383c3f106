/*
 * Handles StartFailed while in Starting. It shows a long toast through the application context,
 * then moves to Stopping with the same components.
 */
package com.dorrilix.k2.guardian

import android.widget.Toast
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class StartFailedHandler(
    private val service: GuardianService,
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Starting>
) : (GuardianState.Starting, GuardianEvent.StartFailed) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.Starting,
        event: GuardianEvent.StartFailed
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        Toast.makeText(
            service.applicationContext, "Failed to start Guardian! Please try again.",
            Toast.LENGTH_LONG
        ).show()
        // Failure ends in Stopping rather than a retry. Any further Restart is left to Stopping's
        // own handlers.
        return with(scope) { state.transitionTo(GuardianState.Stopping(state.components)) }
    }
}
