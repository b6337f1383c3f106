/*
 * Builds the Confirming state's transitions. Release goes to ConfirmTransitionHandler, and both
 * overlay-permission events pick Disabled or Active from Settings.canDrawOverlays. ResumeRequested
 * may open the resume prompt, based on the two flags that ResumeStateConfigurator saves.
 * PrimaryAction re-enables overlay capture and interaction before moving to Active.
 */
package com.dorrilix.k2.guardian

import android.provider.Settings
import com.dorrilix.k2.Application
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

class StateConfigurator(
    private val service: GuardianService
) : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Confirming>) -> Unit {

    override fun invoke(builder: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Confirming>) {
        builder.registerTransitions()
    }

    private fun StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Confirming>.registerTransitions() {
        val matchers = StateMachine.Matcher
        on(matchers.any(GuardianEvent.Release::class.java), ConfirmTransitionHandler(this, service))
        on(matchers.any(GuardianEvent.OverlayChecked::class.java)) {
            // Inside with, this is the canDrawOverlays result, with service as the Context; false
            // leads to Disabled.
            with(Settings.canDrawOverlays(service)) {
                transitionTo(
                    if (!this) GuardianState.Disabled(components) else GuardianState.Active(components)
                )
            }
        }
        // Same check as OverlayChecked, so both events lead to the same state.
        on(matchers.any(GuardianEvent.OverlayRejected::class.java)) {
            with(Settings.canDrawOverlays(service)) {
                transitionTo(
                    if (!this) GuardianState.Disabled(components) else GuardianState.Active(components)
                )
            }
        }
        on(matchers.any(GuardianEvent.SecondaryAction::class.java)) { transitionTo(GuardianState.Idle(components)) }
        on(matchers.any(GuardianEvent.AutoModeRequested::class.java)) { transitionTo(GuardianState.Active(components)) }
        // The prompt path needs isShardLimitReached() to be true and an event value of exactly 2.
        // Any other case, such as a value of 1, keeps Confirming.
        on(matchers.any(GuardianEvent.ResumeRequested::class.java)) { event ->
            if (service.isShardLimitReached() && event.value == 2) {
                // Both flags default to false when unset, so on first use the check falls through
                // to the prompt.
                val neverShow = Application.sharedPreferences.getBoolean("never_show_resume_dialog", false)
                // "always_resume" is checked first. If both flags are true, Active is chosen with
                // no prompt. If only never-show is set, the state stays.
                if (Application.sharedPreferences.getBoolean("always_resume", false)) {
                    transitionTo(GuardianState.Active(components))
                } else if (!neverShow) {
                    // Ask the user whether to resume
                    components.overlay.resumeGuardian()
                    // The overlay's resume UI is shown before the transition, so it is already up
                    // when ResumePrompt starts handling answers.
                    transitionTo(GuardianState.ResumePrompt(components))
                } else dontTransition()
            } else dontTransition()
        }
        on(matchers.any(GuardianEvent.PrimaryAction::class.java)) {
            components.overlay.run {
                // resetOverlay() runs first, then the capture flag, capture and interaction are
                // enabled, and only then is Active chosen.
                resetOverlay()
                captureAllowed.set(true)
                isCaptureEnabled = true
                interactionEnabled = true
                transitionTo(GuardianState.Active(components))
            }
        }
    }
    
}
