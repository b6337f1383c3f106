/*
 * Handles UploadRetry while ShardAnimating. It records an UploadFailed analytics event and builds
 * an error message through the service. It then either sends that message to the overlay and
 * returns to Running, or keeps it in an UploadFailed state until the pre-shard animation ends.
 */
package com.dorrilix.k2.guardian

import android.util.Log
import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles upload failure during pre-shard animation.
 */
internal class UploadFailureHandler(
    private val service: GuardianService,
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.ShardAnimating>
) : (GuardianState.ShardAnimating, GuardianEvent.UploadRetry) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(
        state: GuardianState.ShardAnimating,
        event: GuardianEvent.UploadRetry
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // Analytics is recorded first on every event, with the mode fixed to MANUAL and the
        // analyzer flag fixed to true.
        AnalyticsBridge.recordGuardianEvent(
            Guardian.UploadFailed(
                mode = Guardian.GuardianMode.MANUAL,
                autoAnalyzerEnabled = true,
                responseCode = event.responseCode
            )
        )

        Log.d(GuardianService.TAG, "Upload failed with response code ${event.responseCode} and response ${event.response}")
        // The message is built once here and reused by both branches below.
        val errorMessage = service.failureMessage(event.responseCode, event.response)

        // animationDone picks the branch: true sends the error at once, while false carries it
        // into UploadFailed with animationDone set to false.
        return if (state.animationDone) {
            // Pre-shard done, show error directly
            state.components.overlay.sendClosingShardResult(errorMessage)
            // Running follows once the error has been sent, and manual mode goes on from there.
            with(scope) { state.transitionTo(GuardianState.Running(state.components, isRecording = true)) }
        } else {
            // Pre-shard still animating, store error to apply after animation
            with(scope) { state.transitionTo(
                GuardianState.UploadFailed(
                    components = state.components,
                    errorMessage = errorMessage,
                    animationDone = false
                )
            ) }
        }
    }
}
