package com.dorrilix.k2.guardian

import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import kotlin.jvm.internal.Lambda
import functions.TwoArgFunction

/**
 * Entry action for Finish. The triggering event is ignored.
 */
internal class FinishReleaseAction(
    private val service: GuardianService
) : Lambda<UnitResult>(2), TwoArgFunction<GuardianState.Finish, GuardianEvent, UnitResult> {
    override fun invoke(
        state: GuardianState.Finish,
        event: GuardianEvent
    ): UnitResult {
        state.context.overlay.removeOverlay()
        GuardianService.getRecorder(service).stop()
        // This runs after the recorder stops, so the next event is emitted with recording already
        // ended.
        GuardianService.emitNextEvent(service)
        return UnitResult
    }
}
