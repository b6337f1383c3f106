package com.dorrilix.k2.guardian

import android.os.Handler
import android.os.Looper
import com.dorrilix.k2.MainActivity
import dh.y_2
import ic.a_2
import nh.l_2
import state.GuardianEvent
import state.GuardianState

class ActiveStateConfigurator(
    private val service: GuardianService
) :
    l_2<a_2.c_2<GuardianState, GuardianEvent, y_2>.a_3<GuardianState.Active>, y_2> {
    override fun invoke(builder: a_2.c_2<GuardianState, GuardianEvent, y_2>.a_3<GuardianState.Active>): y_2 {
        builder.configureActiveState()
        return y_2
    }

    private fun a_2.c_2<GuardianState, GuardianEvent, y_2>.a_3<GuardianState.Active>.configureActiveState() {
        fun hideAfterDelay(
            state: GuardianState.Active
        ) = state.context.run { overlay.snapToEdgeNow() }

        // The overlay is shown at once and snapped to the edge after MainActivity.getPostDelay()
        // milliseconds, on the main thread.
        e {
            context.overlay.showOverlay()
            GuardianService.codmPartialStatsMessage(service)
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    hideAfterDelay(
                        this
                    )
                }, MainActivity.getPostDelay()
            )
        }
        d(a_2.d_2.c.a(GuardianEvent.Idle::class.java)) {
            // With the recorder running, the next state comes from createStateFor(). Otherwise it
            // is Stopped.
            val isRecording = service.isRecorderRunning()
            h(
                if (isRecording) GuardianService.createStateFor(service, context) else GuardianState.Stopped(context)
            )
        }
    }
}
