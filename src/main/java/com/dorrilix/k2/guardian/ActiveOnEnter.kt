package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState

/** Marks the overlay active when [GuardianState.Active] is entered. */
internal class ActiveOnEnter(
    private val service: GuardianService
) : (GuardianState.Active, GuardianEvent) -> Unit {

    override fun invoke(onEnter: GuardianState.Active, it: GuardianEvent) {
        onEnter.components.overlay.active.set(true)
    }
}
