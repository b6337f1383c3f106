/*
 * Starts the service in the foreground each time Initializing is entered.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState

/** Initializes the service when [GuardianState.Initializing] is entered. */
internal class InitializingOnEnter(
    private val service: GuardianService
) : (GuardianState.Initializing, GuardianEvent) -> Unit {

    override fun invoke(state: GuardianState.Initializing, event: GuardianEvent) {
        // This runs on every entry, whatever event caused it.
        service.startForegroundService()
    }
}
