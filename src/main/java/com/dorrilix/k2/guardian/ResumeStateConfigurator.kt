/*
 * Registers how the ResumePrompt state answers the user for the Tinder state machine, moving to
 * Active, Idle or Confirming. Two answers save flags that the Confirming state's ResumeRequested
 * handler reads to decide on later prompts.
 */
package com.dorrilix.k2.guardian

import com.dorrilix.k2.Application
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

object ResumeStateConfigurator : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.ResumePrompt>) -> Unit {
    override fun invoke(builder: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.ResumePrompt>) {
        builder.registerResumeTransitions()
    }
    private fun StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.ResumePrompt>.registerResumeTransitions() {
        val matchers = StateMachine.Matcher
        on(matchers.any(GuardianEvent.VisibilityChanged::class.java),
            {
                // The event's value goes into both flags: true sends later ResumeRequested events
                // straight to Active, and false clears both so the prompt can show again.
                Application.sharedPreferences.edit().run {
                   putBoolean("never_show_resume_dialog", it.value)
                   putBoolean("always_resume", it.value)
                   apply()
                }
                transitionTo(GuardianState.Active(components))
            }
        )
        on(matchers.any(GuardianEvent.SecondaryAction::class.java),
            {
                transitionTo(GuardianState.Idle(components))
            }
        )
        on(matchers.any(GuardianEvent.ExpandedChanged::class.java)) {
            // Only never-show is written, so with always_resume false and value true, later
            // ResumeRequested events keep Confirming with no prompt.
            Application.sharedPreferences.edit().run {
                putBoolean("never_show_resume_dialog", it.value)
                apply()
            }
            transitionTo(GuardianState.Confirming(components))
        }
    }
}
