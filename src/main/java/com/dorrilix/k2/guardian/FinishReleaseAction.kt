package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState
import kotlin.jvm.internal.Lambda

/**
 * Entry action for Finish. The triggering event is ignored.
 */
internal class FinishReleaseAction(
    private val service: GuardianService
) : Lambda<Unit>(2), (GuardianState.Finish, GuardianEvent) -> Unit {
    override fun invoke(
        state: GuardianState.Finish,
        event: GuardianEvent
    ) {
        state.context.overlay.removeOverlay()
        service.screenCapture.stop()
        // This runs after the recorder stops, so the next event is emitted with recording already
        // ended.
        service.emitSync()
    }
}
