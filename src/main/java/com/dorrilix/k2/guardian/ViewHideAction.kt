package com.dorrilix.k2.guardian

import android.view.View
import guardianmodel.GuardianEvent
import guardianmodel.GuardianState
import results.UnitResult
import kotlin.jvm.internal.Lambda
import functions.TwoArgFunction

/**
 * Entry action for Display. The triggering event is ignored.
 */
internal class ViewHideAction(
    private val service: GuardianService
) : Lambda<UnitResult>(2), TwoArgFunction<GuardianState.Display, GuardianEvent, UnitResult> {
    override fun invoke(
        state: GuardianState.Display,
        event: GuardianEvent
    ): UnitResult {
        // If overlayView is null nothing is hidden, but the recorder is still stopped.
        state.context.overlay.overlayView?.visibility = View.GONE
        GuardianService.getRecorder(service).stop()
        return UnitResult
    }
}
