/*
 * Handles Stop while in AutoRunning. It records an automatic-mode stop for analytics first, then
 * moves to Stopping. The same components are passed on, so the overlay and notification manager
 * carry over.
 */
package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class AutoTurnOnHandler(
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.AutoRunning>
) : (GuardianState.AutoRunning, GuardianEvent.Stop) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.AutoRunning,
        event: GuardianEvent.Stop
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(Guardian.Stopped(Guardian.GuardianMode.AUTO))
        return with(scope) { state.transitionTo(GuardianState.Stopping(state.components)) }
    }
}
