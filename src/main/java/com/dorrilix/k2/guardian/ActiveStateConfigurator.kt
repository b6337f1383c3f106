package com.dorrilix.k2.guardian

import android.os.Handler
import android.os.Looper
import com.dorrilix.k2.MainActivity
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

class ActiveStateConfigurator(
    private val service: GuardianService
) :
    (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Active>) -> Unit {
    override fun invoke(builder: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Active>) {
        builder.configureActiveState()
    }

    private fun StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Active>.configureActiveState() {
        fun snapToEdge(
            state: GuardianState.Active
        ) = state.components.overlay.snapToEdgeNow()

        // The overlay is shown at once and snapped to the edge after MainActivity.snapAndFadeDelay
        // milliseconds, on the main thread.
        onEnter {
            components.overlay.showOverlay()
            service.emitIdle()
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    snapToEdge(
                        this
                    )
                }, MainActivity.snapAndFadeDelay
            )
        }
        on(StateMachine.Matcher.any(GuardianEvent.Idle::class.java)) {
            // With the recorder running, the next state comes from createState(). Otherwise it
            // is Stopping.
            val isRecording = service.isRecorderRunning()
            transitionTo(
                if (isRecording) service.createState(components) else GuardianState.Stopping(components)
            )
        }
    }
}
