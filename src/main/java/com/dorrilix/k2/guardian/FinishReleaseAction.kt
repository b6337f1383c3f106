/*
 * On entering Finish, this removes the overlay, stops screen capture and then calls emitIdle on
 * the service, in that order.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState

internal class FinishReleaseAction(
    private val service: GuardianService
) : (GuardianState.Finish, GuardianEvent) -> Unit {
    override fun invoke(
        state: GuardianState.Finish,
        event: GuardianEvent
    ) {
        state.components.overlay.removeOverlay()
        service.screenCapture.stop()
        service.emitIdle()
    }
}
