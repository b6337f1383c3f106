package com.dorrilix.k2.guardian

import analytics.AnalyticsBridge
import android.util.Log
import com.dorrilix.k2.MainActivity
import com.tinder.StateMachine
import machine.GuardianEvent
import machine.GuardianState
import vision.label.BitmapUploader

/**
 * Handles an upload retry while uploading. The failure is recorded first, then the handler either
 * sends the upload again, falls back to standby, or ends with the shard message.
 */
class UploadRetryHandler(private val service: GuardianService, private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Uploading>) : (GuardianState.Uploading, GuardianEvent.UploadRetry) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
    override fun invoke(state: GuardianState.Uploading, event: GuardianEvent.UploadRetry): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        AnalyticsBridge.recordGuardianEvent(AnalyticsBridge.Event.Guardian.UploadFailed(AnalyticsBridge.Event.Guardian.GuardianMode.AUTO, state.enabled, event.responseCode))

        // A retry bitmap means the upload is sent again and the state stays in uploading
        event.bitmap?.let {
            Log.d(GuardianService.tag, "Retrying upload with non null retry bitmap")
            BitmapUploader.upload(GuardianService.getApiClient(service), it, url = "", closeOnUpload = false, uploadDebug = MainActivity.flags.isUploadDebug, ShardSuccessCallback(service, event), ShardErrorCallback(service))
            val next = GuardianState.Uploading(state.context, false)
            return with(scope) { state.transitionTo(next) }
        }

        // With no retry bitmap, a disabled upload returns to standby instead of producing a
        // result.
        if (!state.enabled) {
            val next = GuardianState.Standby(state.context)
            GuardianService.bgmiResultMessage(service, MainActivity.flags.bgmi)
            return with(scope) { state.transitionTo(next, Unit) }
        }

        val m = GuardianService.shardMessage(service, event.responseCode, event.json)
        // Manual runs send the closing result now and complete. Otherwise the message is kept in
        // Result for ShardReady to send later.
        val next = if (state.manual) {
            state.context.overlay.sendClosingShardResult(m)
            GuardianState.Completed(state.context, true)
        } else GuardianState.Result(state.context, m, true)

        return with(scope) { state.transitionTo(next) }
    }
}
