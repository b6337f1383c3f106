/*
 * Sets up how the AutoRunning state reacts to events. Each event type gets one handler, and each
 * handler receives this builder so it can build its own transition. ImageReady leads to Capturing,
 * Restart goes back to Starting, Wait stays put, Stop goes to Stopping, Pause goes to Paused and
 * ToggleMode goes to ManualIdle.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class AutoHandlerAfterStart(
    private val service: GuardianService) :
    (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.AutoRunning>) -> Unit {

    override fun invoke(
        builder: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.AutoRunning>
    ) = builder.run {
        // configure records lastImageRequestTime on every ImageReady, and the onEnter grab below
        // reads it to space out the next image request.
        on(StateMachine.Matcher.any(GuardianEvent.ImageReady::class.java), configure(service, builder))
        onEnter(GrabImageOnEnterHandler(service))
        on(StateMachine.Matcher.any(GuardianEvent.Restart::class.java), AutoStartHandler(builder, service))
        on(StateMachine.Matcher.any(GuardianEvent.Wait::class.java), WaitHandler(builder))
        on(StateMachine.Matcher.any(GuardianEvent.Stop::class.java), AutoTurnOnHandler(builder))
        on(StateMachine.Matcher.any(GuardianEvent.Pause::class.java), AutoTurnOffHandler(builder))
        on(StateMachine.Matcher.any(GuardianEvent.ToggleMode::class.java), AutoToggledHandler(builder))
    }
}
