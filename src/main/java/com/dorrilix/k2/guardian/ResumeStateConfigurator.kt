package com.dorrilix.k2.guardian

import com.dorrilix.k2.Application
import dh.y_2
import ic.a_2
import nh.l_2
import state.GuardianEvent
import state.GuardianState

object ResumeStateConfigurator : l_2<a_2.c_2<GuardianState, GuardianEvent, y_2>.a_3<GuardianState.ResumePrompt>, y_2> {
    override fun invoke(builder: a_2.c_2<GuardianState, GuardianEvent, y_2>.a_3<GuardianState.ResumePrompt>): y_2 {
        builder.registerResumeTransitions()
        return y_2
    }
    private fun a_2.c_2<GuardianState, GuardianEvent, y_2>.a_3<GuardianState.ResumePrompt>.registerResumeTransitions() {
        val matchers = a_2.d_2.c
        d(matchers.a(GuardianEvent.ResumeChoice::class.java),
            {
                // One choice writes both keys with the same value. True means no prompt and an
                // automatic resume next time, while false clears both. apply() saves
                // asynchronously.
                Application.sharedPreferences.edit().run {
                   putBoolean("never_show_resume_dialog", it.value)
                   putBoolean("always_resume", it.value)
                   apply()
                }
                h(GuardianState.Active(context))
            }
        )
        d(matchers.a(GuardianEvent.Cancel::class.java),
            {
                h(GuardianState.Idle(context))
            }
        )
        // Only the never-show key changes here, and "always_resume" keeps its stored value.
        d(matchers.a(GuardianEvent.NeverShowChoice::class.java)) {
            Application.sharedPreferences.edit().run {
                putBoolean("never_show_resume_dialog", it.value)
                apply()
            }
            h(GuardianState.PendingOverlay(context))
        }
    }
}
