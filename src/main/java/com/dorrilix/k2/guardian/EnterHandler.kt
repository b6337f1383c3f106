/*
 * On entering the paused state, clears the overlay's capture-allowed flag, whatever event led
 * there.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState

object EnterHandler : (GuardianState.Paused, GuardianEvent) -> Unit {
    override fun invoke(state: GuardianState.Paused, event: GuardianEvent) {
        state.components.overlay.captureAllowed.set(false)
    }
}
