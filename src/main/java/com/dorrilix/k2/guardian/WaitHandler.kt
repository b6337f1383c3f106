/*
 * Handles Wait while in AutoRunning. It builds a transition with no state change and no side
 * effect, so the machine stays in AutoRunning with the same components.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class WaitHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.AutoRunning>
) : (GuardianState.AutoRunning, GuardianEvent.Wait) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.AutoRunning,
        event: GuardianEvent.Wait
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> = with(scope) { state.dontTransition() }
}
