package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class configure(
    private val service: GuardianService,
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.AutoRunning>) :
    (GuardianState.AutoRunning, GuardianEvent.ImageReady) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * Each ImageReady first passes the current time to the service. It then moves to
     * Capturing, carrying this event's image and the same components.
     */
    override fun invoke(
        state: GuardianState.AutoRunning,
        event: GuardianEvent.ImageReady
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        service.lastImageRequestTime = System.currentTimeMillis()
        return with(scope) {
            state.transitionTo(GuardianState.Capturing(event.bitmap, state.components))
        }
    }
}
