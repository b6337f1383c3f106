package com.dorrilix.k2.guardian

import analytics.FloatingOverlay
import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import kotlin.jvm.internal.Lambda
import functions.TwoArgFunction

/**
 * Entry action for Reset. The triggering event is ignored.
 */
internal class ResetSessionAction(
    private val service: GuardianService
) : Lambda<UnitResult>(2), TwoArgFunction<GuardianState.Reset, GuardianEvent, UnitResult> {
    override fun invoke(
        state: GuardianState.Reset,
        event: GuardianEvent
    ): UnitResult {
        // At the shard limit the overlay is kept but idled, hidden, pointed at "/" and barred from
        // capture. Otherwise it is removed.
        if(GuardianService.isShardLimitReached(service)) {
            state.context.overlay.updateState(FloatingOverlay.Companion.OverlayState.IDLE)
            state.context.overlay.hideFlutterOverlay()
            state.context.overlay.postPathToFlutter("/")
            state.context.overlay.captureAllowed.set(false)
        } else {
            state.context.overlay.removeOverlay()
        }
        // Both branches stop the recorder and send the partial stats message.
        GuardianService.getRecorder(service).stop()
        GuardianService.bgmiPartialStatsMessage(service)
        return UnitResult
    }
}
