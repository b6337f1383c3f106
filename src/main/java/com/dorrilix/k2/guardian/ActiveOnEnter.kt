package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState

/** Marks the overlay active when [GuardianState.Active] is entered. */
internal class ActiveOnEnter(
    private val service: GuardianService
) : (GuardianState.Active, GuardianEvent) -> Unit {

    override fun invoke(state: GuardianState.Active, event: GuardianEvent) {
        state.components.overlay.active.set(true)
    }
}
