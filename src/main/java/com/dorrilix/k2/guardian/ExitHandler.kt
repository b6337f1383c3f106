/*
 * On leaving the paused state, sets the overlay's capture-allowed flag back to true, undoing
 * EnterHandler.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState

object ExitHandler : (GuardianState.Paused, GuardianEvent) -> Unit {
    override fun invoke(state: GuardianState.Paused, event: GuardianEvent) {
        state.components.overlay.captureAllowed.set(true)
    }
}
