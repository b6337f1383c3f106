/*
 * Builds the Active state's part of the StateMachine graph: one entry hook that gets the service,
 * then seven handlers keyed by event class. Each handler object is created once, when this
 * definition runs, not once per event. The Start, Ready, PollingTick and ImageCaptured handlers
 * get both the builder and the service, while Stop, Pause and ToggleMode get only the builder.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Registers the entry hook and the transitions of [GuardianState.Active]. */
internal class ActiveStateDefinition(
    private val service: GuardianService
) : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Active>) -> Unit {

    /**
     * The entry hook is registered before the transitions, and each Matcher.any selects events by
     * their class.
     */
    override fun invoke(state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Active>) {
        // -- entry hook --
        state.onEnter(ActiveOnEnter(service))

        // -- transitions --
        state.on(
            StateMachine.Matcher.any(GuardianEvent.Start::class.java),
            ActiveOnStart(state, service))

        state.on(
            StateMachine.Matcher.any(GuardianEvent.Ready::class.java),
            ActiveOnReady(state, service))

        // The argument order differs here: PollingTick and ImageCaptured take the service first,
        // while Start and Ready take the builder first.
        state.on(
            StateMachine.Matcher.any(GuardianEvent.PollingTick::class.java),
            ActiveOnPollingTick(service, state))

        state.on(
            StateMachine.Matcher.any(GuardianEvent.ImageCaptured::class.java),
            ActiveOnImageCaptured(service, state))

        // Stop, Pause and ToggleMode take no service argument; they only choose the next state.
        state.on(
            StateMachine.Matcher.any(GuardianEvent.Stop::class.java),
            ActiveOnStop(state))

        state.on(
            StateMachine.Matcher.any(GuardianEvent.Pause::class.java),
            ActiveOnPause(state))

        state.on(
            StateMachine.Matcher.any(GuardianEvent.ToggleMode::class.java),
            ActiveOnToggleManual(state))
    }
}
