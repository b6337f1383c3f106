/*
 * On entering Display, this marks the overlay view GONE, so it is hidden and keeps no layout
 * space, and stops screen capture. A null view is skipped.
 */
package com.dorrilix.k2.guardian

import android.view.View
import cc.GuardianEvent
import cc.GuardianState

internal class ViewHideAction(
    private val service: GuardianService
) : (GuardianState.Display, GuardianEvent) -> Unit {
    override fun invoke(
        state: GuardianState.Display,
        event: GuardianEvent
    ) {
        state.components.overlay.overlayView?.visibility = View.GONE
        service.screenCapture.stop()
    }
}
