package com.dorrilix.k2.guardian

import android.provider.Settings
import com.dorrilix.k2.Application
import dh.y_2
import ic.a_2
import nh.l_2
import state.GuardianEvent
import state.GuardianState

class StateConfigurator(
    private val service: GuardianService
) : l_2<a_2.c_2<GuardianState, GuardianEvent, y_2>.a_3<GuardianState.PendingOverlay>, y_2> {

    override fun invoke(builder: a_2.c_2<GuardianState, GuardianEvent, y_2>.a_3<GuardianState.PendingOverlay>): y_2 {
        builder.registerTransitions()
        return y_2
    }

    private fun a_2.c_2<GuardianState, GuardianEvent, y_2>.a_3<GuardianState.PendingOverlay>.registerTransitions() {
        val matchers = a_2.d_2.c
        d(matchers.a(GuardianEvent.Confirm::class.java), ConfirmTransitionHandler(this@registerTransitions, service))
        d(matchers.a(GuardianEvent.OverlayGranted::class.java)) {
            // The overlay permission is read again from Settings instead of trusting the event, so
            // a grant event without the actual permission leads to Disabled.
            with(Settings.canDrawOverlays(service)) {
                h(
                    if (!this) GuardianState.Disabled(context) else GuardianState.Active(context)
                )
            }
        }
        // Same check as OverlayGranted, so both grant events lead to the same state.
        d(matchers.a(GuardianEvent.OverlayGrantedAlt::class.java)) {
            with(Settings.canDrawOverlays(service)) {
                h(
                    if (!this) GuardianState.Disabled(context) else GuardianState.Active(context)
                )
            }
        }
        d(matchers.a(GuardianEvent.Cancel::class.java)) { h(GuardianState.Idle(context)) }
        d(matchers.a(GuardianEvent.AutomaticOn::class.java)) { h(GuardianState.Active(context)) }
        d(matchers.a(GuardianEvent.ResumeRequest::class.java)) { event ->
            if (GuardianService.isShardLimitReached(service) && event.value == 2) {
                val neverShow = Application.sharedPreferences.getBoolean("never_show_resume_dialog", false)
                // "always_resume" is checked first. If both flags are true, Active is chosen with
                // no prompt. If only never-show is set, c() runs.
                if (Application.sharedPreferences.getBoolean("always_resume", false)) {
                    h(GuardianState.Active(context))
                } else if (!neverShow) {
                    // Ask the user whether to resume
                    context.overlay.resumeGuardian()
                    h(GuardianState.ResumePrompt(context))
                } else c()
            } else c()
        }
        d(matchers.a(GuardianEvent.Activated::class.java)) {
            context.overlay.run {
                resetOverlay()
                // These flags are set after resetOverlay(), so the values written here are the
                // ones in place when Active is chosen.
                captureAllowed.set(true)
                captureEnabled = true
                interactionEnabled = true
                h(GuardianState.Active(context))
            }
        }
    }
    
}
