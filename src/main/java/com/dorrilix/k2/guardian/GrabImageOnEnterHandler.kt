/*
 * Runs each time AutoRunning is entered and asks the service for the next image. Requests are
 * spaced out using lastImageRequestTime, which configure stamps on every ImageReady. Only
 * landscape orientation leads to a request. Any other orientation just logs and requests nothing.
 */
package com.dorrilix.k2.guardian

import android.content.res.Configuration
import android.util.Log
import cc.GuardianEvent
import cc.GuardianState
import com.dorrilix.k2.MainActivity

internal class GrabImageOnEnterHandler(private val service: GuardianService) :
    (GuardianState.AutoRunning, GuardianEvent) -> Unit {

    override fun invoke(state: GuardianState.AutoRunning, event: GuardianEvent) {
        state.components.overlay.active.set(true)
        when (service.resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                val now = System.currentTimeMillis()
                val lastImageRequestTimePassed = now - service.lastImageRequestTime
                // Wait only for what is left of the grab delay since the last request
                val difference = if (lastImageRequestTimePassed < MainActivity.grabImageDelay) {
                    MainActivity.grabImageDelay - (
                            now - service.lastImageRequestTime
                            )
                } else 0L
                Log.d(
                    GuardianService.TAG,
                    "Grabbing image with delay: $difference"
                )
                service.grabImage(difference)
            }
            else -> Log.d(
                GuardianService.TAG,
                "Not grabbing image on non landscape orientation (" +
                        "${service.resources.configuration.orientation})"
            )
        }
    }
}
