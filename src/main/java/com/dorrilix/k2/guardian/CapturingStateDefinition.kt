/*
 * Builds the Capturing state's part of the graph. On entry, CapturingOnEnter asks the service to
 * grab an image with 10L. ImageReady starts an upload, passes the bitmap to the overlay and moves
 * to Uploading. Failed keeps the machine in Capturing. Ready opens the introduction and moves to
 * Display. Stop, Pause and ToggleMode log an analytics event and leave the state.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/** Registers the entry hook and the transitions of [GuardianState.Capturing]. */
internal class CapturingStateDefinition(
    private val service: GuardianService
) : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Capturing>) -> Unit {

    override fun invoke(state: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Capturing>) {
        // -- entry hook --
        state.onEnter(CapturingOnEnter(service))

        // -- transitions --
        state.on(
            StateMachine.Matcher.any(GuardianEvent.Failed::class.java),
            CapturingOnFailed(state))

        // CapturingOnImageReady takes the service first, while CapturingOnReady takes the builder
        // first.
        state.on(
            StateMachine.Matcher.any(GuardianEvent.ImageReady::class.java),
            CapturingOnImageReady(service, state))

        // Ready goes to Display and opens the introduction, so it also needs the service.
        state.on(
            StateMachine.Matcher.any(GuardianEvent.Ready::class.java),
            CapturingOnReady(state, service))

        state.on(
            StateMachine.Matcher.any(GuardianEvent.Stop::class.java),
            CapturingOnStop(state))

        // Pause and Stop have no service argument, because they only log and choose the next
        // state.
        state.on(
            StateMachine.Matcher.any(GuardianEvent.Pause::class.java),
            CapturingOnPause(state))

        state.on(
            StateMachine.Matcher.any(GuardianEvent.ToggleMode::class.java),
            CapturingOnToggleManual(state))
    }
}
