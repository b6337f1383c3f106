/*
 * Configures the Idle state of the guardian state machine. Each entry into Idle turns the overlay
 * on, and a capture request goes to one of three states depending on whether the recorder is
 * running and whether overlay drawing is allowed. Both handlers get the service, and the
 * permission handler also keeps the state builder so it can build transitions.
 */
package com.dorrilix.k2.guardian

import android.provider.Settings
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

class OverlayStateSetup(private val service: GuardianService) :
    (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Idle>) -> Unit {

    override fun invoke(scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Idle>) {
        with(scope) {
            onEnter(OverlayStateEnterHandler(service))

            // Passing this builder lets the handler call transitionTo from inside its own invoke.
            on<GuardianEvent.CaptureRequested>(OverlayPermissionHandler(service, this))
        }
    }
}

private class OverlayStateEnterHandler(private val service: GuardianService) :
    (GuardianState.Idle, GuardianEvent) -> Unit {

    /** The handler that leads here has set the overlay's mode; every entry marks it active. */
    override fun invoke(state: GuardianState.Idle, event: GuardianEvent) {
        state.components.overlay.active.set(true)
    }
}

private class OverlayPermissionHandler(
    private val service: GuardianService,
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Idle>
) : (GuardianState.Idle, GuardianEvent.CaptureRequested) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(state: GuardianState.Idle, event: GuardianEvent.CaptureRequested) = with(scope) {
        with(service) {
            // The checks run in order. With no running recorder the machine goes to Pending and
            // the overlay permission is never checked. createState picks the target only when the
            // recorder runs and drawing is allowed.
            when {
                !isRecorderRunning() -> state.transitionTo(GuardianState.Pending(state.components))
                // Settings.canDrawOverlays reports whether this app may draw over other apps;
                // without it the machine waits in NeedsOverlayPermission.
                Settings.canDrawOverlays(service) -> state.transitionTo(createState(state.components))
                else -> state.transitionTo(GuardianState.NeedsOverlayPermission(state.components))
            }
        }
    }
}
