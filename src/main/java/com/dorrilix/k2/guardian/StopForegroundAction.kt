/*
 * On entering Foreground, this calls onOff on the service overlay if one exists. It then leaves
 * foreground mode and removes the notification.
 */
package com.dorrilix.k2.guardian

import cc.GuardianEvent
import cc.GuardianState

internal class StopForegroundAction(
    private val service: GuardianService
) : (GuardianState.Foreground, GuardianEvent) -> Unit {
    override fun invoke(
        state: GuardianState.Foreground,
        event: GuardianEvent
    ) {
        service.overlay?.onOff()
        service.stopForeground(true)
    }
}
