package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState

/** Schedules the delayed check when [GuardianState.Capturing] is entered. */
internal class CapturingOnEnter(
    private val service: GuardianService
) : (GuardianState.Capturing, GuardianEvent) -> Unit {

    override fun invoke(state: GuardianState.Capturing, event: GuardianEvent) {
        // Runs on every entry into Capturing, with a delay argument of 10.
        service.grabImage(10L)
    }
}
