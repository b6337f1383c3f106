package com.dorrilix.k2.guardian

import analytics.FloatingOverlay
import cc.GuardianEvent
import cc.GuardianState
import kotlin.jvm.internal.Lambda

/**
 * Entry action for Reset. The triggering event is ignored.
 */
internal class ResetSessionAction(
    private val service: GuardianService
) : Lambda<Unit>(2), (GuardianState.Reset, GuardianEvent) -> Unit {
    override fun invoke(
        state: GuardianState.Reset,
        event: GuardianEvent
    ) {
        // At the shard limit the overlay is kept but idled, hidden, pointed at "/" and barred from
        // capture. Otherwise it is removed.
        if(service.isShardLimitReached()) {
            state.context.overlay.updateState(FloatingOverlay.Companion.OverlayState.IDLE)
            state.context.overlay.hideFlutterOverlay()
            state.context.overlay.postPathToFlutter("/")
            state.context.overlay.captureAllowed.set(false)
        } else {
            state.context.overlay.removeOverlay()
        }
        // Both branches stop the recorder and send the partial stats message.
        service.screenCapture.stop()
        service.emitAbort()
    }
}
