package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class configure(
    private val service: GuardianService,
    private val state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.AutoRunning>) :
    (GuardianState.AutoRunning, GuardianEvent.ImageReady) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * Each ImageReady first passes the current time to the service. It then moves to
     * AnalyzingImage, carrying this event's image and the same components.
     */
    override fun invoke(
        current: GuardianState.AutoRunning,
        event: GuardianEvent.ImageReady
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        service.lastImageRequestTime = System.currentTimeMillis()
        return with(state) {
            current.transitionTo(GuardianState.Capturing(event.bitmap, current.components))
        }
    }
}
