/*
 * Handles SwitchToUnknown during an upload by recording an analytics event and then moving to the
 * Unknown state with the same components.
 */
package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import com.tinder.StateMachine
import cc.GuardianEvent
import cc.GuardianState

class SwitchToUnknownHandler(private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Uploading>) : (GuardianState.Uploading, GuardianEvent.SwitchToUnknown) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.Uploading, event: GuardianEvent.SwitchToUnknown): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // The event recorded is Stopped tagged with AUTO mode. It is sent before the transition is
        // built, whatever the state's own flags are.
        AnalyticsBridge.recordGuardianEvent(Guardian.Stopped(Guardian.GuardianMode.AUTO))
        return with(scope) { state.transitionTo(GuardianState.Unknown(state.components)) }
    }
}
