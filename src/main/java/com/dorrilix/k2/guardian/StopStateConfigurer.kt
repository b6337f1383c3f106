package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Sets up the Stopping state. Restart, Ignore, ToggleMode, Stop and Pause each get their own
 * handler, and all of them share this one state builder.
 */
internal class StopStateConfigurer(private val service: GuardianService) :
    (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Stopping>) -> Unit {

    override fun invoke(
        builder: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Stopping>
    ) = builder.run {
        on(StateMachine.Matcher.any(GuardianEvent.Restart::class.java), RestartHandler(builder, service))
        on(StateMachine.Matcher.any(GuardianEvent.IgnoreRequested::class.java), IgnoreHandler(builder))
        on(StateMachine.Matcher.any(GuardianEvent.ToggleMode::class.java), BusyStateHandler(builder))
        on(StateMachine.Matcher.any(GuardianEvent.Stop::class.java), ManualModeHandler(builder))
        on(StateMachine.Matcher.any(GuardianEvent.Pause::class.java), ManualSwitchHandler(builder))
    }
}
