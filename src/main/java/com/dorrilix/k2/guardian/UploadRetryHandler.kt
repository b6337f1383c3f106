/*
 * Handles a failed upload while uploading and chooses one of three outcomes, checked in order
 * after the failure is recorded in analytics. If the event carries a bitmap, that bitmap is
 * uploaded again and the state stays in Uploading. Otherwise, a disabled state falls back to
 * standby and posts the default mode request. Otherwise, the service turns the response into an
 * error message.
 */
package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import android.util.Log
import com.dorrilix.k2.MainActivity
import com.tinder.StateMachine
import cc.GuardianEvent
import cc.GuardianState
import vision.label.BitmapUploader

class UploadRetryHandler(private val service: GuardianService, private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Uploading>) : (GuardianState.Uploading, GuardianEvent.UploadRetry) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.Uploading, event: GuardianEvent.UploadRetry): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // This is recorded on every path, with the response code, before any branch is taken.
        AnalyticsBridge.recordGuardianEvent(Guardian.UploadFailed(Guardian.GuardianMode.AUTO, state.enabled, event.responseCode))

        // A retry bitmap means the upload is sent again and the state stays in uploading
        event.bitmap?.let {
            Log.d(GuardianService.TAG, "Retrying upload with non null retry bitmap")
            // The success callback receives this event, and errors are reported through the
            // service's error callback.
            BitmapUploader.upload(service.apiClient, it, gameName = "", manual = false, maxHeight = MainActivity.overrideImageHeightForUpload, ShardSuccessCallback(service, event), ShardErrorCallback(service))
            val next = GuardianState.Uploading(state.components, false)
            return with(scope) { state.transitionTo(next) }
        }

        if (!state.enabled) {
            val next = GuardianState.Standby(state.components)
            service.emitMode(MainActivity.defaultToGuardianAutoMode)
            return with(scope) { state.transitionTo(next, Unit) }
        }

        val errorMessage = service.failureMessage(event.responseCode, event.response)
        // In manual mode the overlay shows the message now and the state goes straight to
        // Completed. Otherwise Result holds the message until ShardReady, and its retry flag is
        // set.
        val next = if (state.manual) {
            state.components.overlay.sendClosingShardResult(errorMessage)
            GuardianState.Completed(state.components, true)
        } else GuardianState.Result(state.components, errorMessage, true)

        return with(scope) { state.transitionTo(next) }
    }
}
