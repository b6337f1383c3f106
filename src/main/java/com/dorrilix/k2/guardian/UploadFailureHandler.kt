package com.dorrilix.k2.guardian

import android.util.Log
import analytics.AnalyticsBridge
import model.GuardianEvent
import model.GuardianState
import statemachine.StateMachine

/**
 * Handles upload failure during pre-shard animation.
 */
internal class UploadFailureHandler(
    private val service: GuardianService,
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateScope<GuardianState.ShardAnimating>
) : (GuardianState.ShardAnimating, GuardianEvent.UploadFailed) -> StateMachine.Graph.State.Transition<GuardianState, Unit> {

    /**
     * Works like ShardAnimationHandler. The error is shown now if the pre-shard animation has
     * finished; otherwise it is kept in the UploadFailed state until it ends.
     */
    override fun invoke(
        state: GuardianState.ShardAnimating,
        event: GuardianEvent.UploadFailed
    ): StateMachine.Graph.State.Transition<GuardianState, Unit> {
        AnalyticsBridge.logger.recordGuardianEvent(
            AnalyticsBridge.GuardianLogger.GuardianEvent.UploadFailed(
                mode = AnalyticsBridge.GuardianLogger.GuardianEvent.GuardianMode.MANUAL,
                autoAnalyzerEnabled = true,
                responseCode = event.responseCode
            )
        )

        Log.d(GuardianService.TAG, "Upload failed with response code ${event.responseCode} and response ${event.response}")
        // The message is built once, before branching, so both paths carry the same text.
        val errorMessage = service.failureMessage(event.responseCode, event.response)

        // Only this branch sends the message to the overlay now. The other branch stores it
        // without showing it.
        return if (state.animationDone) {
            // Pre-shard done, show error directly
            state.common.overlay.sendClosingShardResult(errorMessage)
            // Completed with shardEarned = false ends the flow after the error has been sent.
            scope.goTo(state, GuardianState.Completed(state.common, shardEarned = false))
        } else {
            // Pre-shard still animating, store error to apply after animation
            scope.goTo(
                state,
                GuardianState.UploadFailed(
                    common = state.common,
                    errorMessage = errorMessage,
                    animationDone = false
                )
            )
        }
    }
}
