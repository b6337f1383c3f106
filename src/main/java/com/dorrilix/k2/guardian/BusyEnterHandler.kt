/*
 * Runs each time Starting is entered. It marks the overlay active, shows it as busy and attaches
 * the service's image listener to screen capture, using the current display metrics.
 */
package com.dorrilix.k2.guardian

import analytics.FloatingOverlay
import cc.GuardianEvent
import cc.GuardianState

internal class BusyEnterHandler(private val service: GuardianService) :
    (GuardianState.Starting, GuardianEvent) -> Unit {

    override fun invoke(state: GuardianState.Starting, event: GuardianEvent) {
        state.components.overlay.active.set(true)
        state.components.overlay.updateState(FloatingOverlay.Companion.OverlayState.BUSY)
        service.screenCapture.attachImageListener(service.imageListener, service.resources.displayMetrics)
    }
}
