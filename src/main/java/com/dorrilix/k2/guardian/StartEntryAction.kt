/*
 * Runs on entry into Running, whatever event caused the entry, and attaches the service's image
 * listener to screen capture along with the display metrics from the service's resources.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState

/**
 * Called when entering the Running state.
 * Starts video recording.
 */
internal class StartEntryAction(
    private val service: GuardianService
) : (GuardianState.Running, GuardianEvent) -> Unit {

    override fun invoke(
        state: GuardianState.Running,
        event: GuardianEvent
    ) {
        service.screenCapture.attachImageListener(service.imageListener, service.resources.displayMetrics)
    }
}
