/*
 * Runs on entering Reset. If the service reports its shard limit reached, the overlay is kept but
 * set to IDLE, its Flutter layer is hidden and sent to "/", and capture is disallowed. Otherwise
 * the overlay is removed entirely.
 */
package com.dorrilix.k2.guardian

import analytics.FloatingOverlay
import cc.GuardianEvent
import cc.GuardianState

internal class ResetSessionAction(
    private val service: GuardianService
) : (GuardianState.Reset, GuardianEvent) -> Unit {
    override fun invoke(
        state: GuardianState.Reset,
        event: GuardianEvent
    ) {
        if(service.isShardLimitReached()) {
            state.components.overlay.updateState(FloatingOverlay.Companion.OverlayState.IDLE)
            state.components.overlay.hideFlutterOverlay()
            state.components.overlay.postPathToFlutter("/")
            state.components.overlay.captureAllowed.set(false)
        } else {
            state.components.overlay.removeOverlay()
        }
        // Both branches stop the recorder and then send Return.
        service.screenCapture.stop()
        service.emitAbort()
    }
}
