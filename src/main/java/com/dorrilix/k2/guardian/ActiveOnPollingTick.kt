package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.dorrilix.k2.MainActivity
import com.tinder.StateMachine

/** Schedules the next recorder work on [GuardianEvent.PollingTick] and stays in [GuardianState.Active]. */
internal class ActiveOnPollingTick(
    private val service: GuardianService,
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Active>
) : (GuardianState.Active, GuardianEvent.PollingTick) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(state: GuardianState.Active, event: GuardianEvent.PollingTick): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        service.grabImage(MainActivity.grabImageDelay)
        return with(scope) {
            state.dontTransition()
        }
    }
}
