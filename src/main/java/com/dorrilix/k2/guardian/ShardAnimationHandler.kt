package com.dorrilix.k2.guardian

import android.util.Log
import analytics.AnalyticsBridge
import model.GuardianEvent
import model.GuardianState
import statemachine.StateMachine

/**
 * Handles shard animation done during ShardAnimating state.
 */
internal class ShardAnimationHandler(
    private val service: GuardianService,
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateScope<GuardianState.ShardAnimating>
) : (GuardianState.ShardAnimating, GuardianEvent.ShardAnimationDone) -> StateMachine.Graph.State.Transition<GuardianState, Unit> {

    /**
     * Decides when the shard result is shown: straight away if the pre-shard animation has
     * finished, otherwise held in ShardWaiting. A null result skips display and goes to Running.
     */
    override fun invoke(
        state: GuardianState.ShardAnimating,
        event: GuardianEvent.ShardAnimationDone
    ): StateMachine.Graph.State.Transition<GuardianState, Unit> {
        // Recorded on every ShardAnimationDone, including those with no result, before any
        // branching.
        AnalyticsBridge.logger.recordGuardianEvent(
            AnalyticsBridge.GuardianLogger.GuardianEvent.UploadDone(
                mode = AnalyticsBridge.GuardianLogger.GuardianEvent.GuardianMode.MANUAL,
                autoAnalyzerEnabled = true
            )
        )
        return if (event.result != null) {
            if (state.animationDone) {
                // Pre-shard animation is done, show the result now
                Log.d(GuardianService.TAG, "Pre-shard animation done, showing post-shard animation now")
                service.handleShardResult(event.result)
                // handleShardResult runs before the transition, while the machine is still in
                // ShardAnimating.
                scope.goTo(state, GuardianState.Running(state.common, isRecording = true))
            } else {
                // Pre-shard animation still running, show the result once it is done
                Log.d(GuardianService.TAG, "Pre-shard animation not done, showing post-shard after its done")
                // ShardWaiting keeps the result and shard count so both can be shown after the
                // animation ends. animationDone starts as false.
                scope.goTo(
                    state,
                    GuardianState.ShardWaiting(
                        common = state.common,
                        result = event.result,
                        shards = event.count,
                        animationDone = false
                    )
                )
            }
        } else {
            // No shard result, go to Running
            scope.goTo(state, GuardianState.Running(state.common, isRecording = true))
        }
    }
}
