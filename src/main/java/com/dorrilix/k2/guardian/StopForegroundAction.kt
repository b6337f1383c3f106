package com.dorrilix.k2.guardian

import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import kotlin.jvm.internal.Lambda
import functions.TwoArgFunction

/**
 * Entry action for Foreground. The triggering event is ignored.
 */
internal class StopForegroundAction(
    private val service: GuardianService
) : Lambda<UnitResult>(2),
    TwoArgFunction<GuardianState.Foreground, GuardianEvent, UnitResult> {
    override fun invoke(
        state: GuardianState.Foreground,
        event: GuardianEvent
    ): UnitResult {
        // Skipped when the service has no overlay. stopForeground(true) also removes the
        // foreground notification.
        GuardianService.getOverlay(service)?.onOff()
        service.stopForeground(true)
        return UnitResult
    }
}
