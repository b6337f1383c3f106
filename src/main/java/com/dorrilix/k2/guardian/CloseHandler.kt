/*
 * Closes the image carried by an ImageCaptured event that arrives in standby and keeps the machine
 * in standby, so frames reaching that state are closed without a state change.
 */
package com.dorrilix.k2.guardian

import com.tinder.StateMachine
import cc.GuardianEvent
import cc.GuardianState

class CloseHandler(private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Standby>) : (GuardianState.Standby, GuardianEvent.ImageCaptured) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.Standby, event: GuardianEvent.ImageCaptured): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        event.image.close()
        return with(scope) { state.dontTransition() }
    }
}
