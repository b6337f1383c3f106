/*
 * Answers AutoModeRequested in Standby by switching the overlay to its auto-mode display and
 * moving to Idle with the same components. Unlike the Active handlers, it records no analytics
 * event and carries no side effect.
 */
package com.dorrilix.k2.guardian

import analytics.FloatingOverlay
import com.tinder.StateMachine
import cc.GuardianEvent
import cc.GuardianState

/**
 * Typed to the Standby definition builder, so it can only be registered for transitions out of
 * Standby.
 */
class StandbyAutoModeHandler(private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Standby>) : (GuardianState.Standby, GuardianEvent.AutoModeRequested) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.Standby, event: GuardianEvent.AutoModeRequested): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // The overlay switches to the auto mode display before standby gives way to Idle.
        state.components.overlay.updateState(FloatingOverlay.Companion.OverlayState.AUTO_MODE)
        // Idle is built on the standby components, so the overlay just switched to AUTO_MODE is
        // the one Idle keeps.
        val next = GuardianState.Idle(state.components)
        return with(scope) { state.transitionTo(next) }
    }
}
