package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Registers the transitions of [GuardianState.Idle]. */
internal object IdleStateDefinition :
    (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Idle>) -> Unit {

    /**
     * This registers no entry hook, unlike Active's and Capturing's definitions, and only these five
     * event classes.
     */
    override fun invoke(state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Idle>) {
        // -- transitions --
        state.on(
            StateMachine.Matcher.any(GuardianEvent.Begin::class.java),
            IdleOnBegin(state))

        // Continue leads to AutoRunning with the same components, just as Begin does.
        state.on(
            StateMachine.Matcher.any(GuardianEvent.Continue::class.java),
            IdleOnContinue(state))

        state.on(
            StateMachine.Matcher.any(GuardianEvent.Stop::class.java),
            IdleOnStop(state))

        state.on(
            StateMachine.Matcher.any(GuardianEvent.Pause::class.java),
            IdleOnPause(state))

        state.on(
            StateMachine.Matcher.any(GuardianEvent.ToggleMode::class.java),
            IdleOnToggleManual(state))
    }
}
