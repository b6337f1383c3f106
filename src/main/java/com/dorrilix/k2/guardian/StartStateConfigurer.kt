/*
 * Sets up the Starting state. Entering it shows the busy overlay and starts listening for captured
 * images. Restart clears processing and enters Starting again. Started moves to AutoRunning.
 * StartFailed moves to Stopping.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

internal class StartStateConfigurer(private val service: GuardianService) :
    (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Starting>) -> Unit {

    override fun invoke(
        builder: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Starting>
    ) = builder.run {
        onEnter(BusyEnterHandler(service))
        on(StateMachine.Matcher.any(GuardianEvent.Restart::class.java), StartHandler(builder, service))
        on(StateMachine.Matcher.any(GuardianEvent.Started::class.java), AutoModeHandler(service, builder))
        on(StateMachine.Matcher.any(GuardianEvent.StartFailed::class.java), StartFailedHandler(service, builder))
    }
}
