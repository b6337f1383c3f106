package com.dorrilix.k2.guardian

import android.util.Log
import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import cc.GuardianEvent
import cc.GuardianState
import com.tinder.StateMachine

/**
 * Handles shard animation done during ShardAnimating state.
 */
internal class ShardAnimationHandler(
    private val service: GuardianService,
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.ShardAnimating>
) : (GuardianState.ShardAnimating, GuardianEvent.ShardEarned) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    /**
     * Decides when the shard result is shown: straight away if the pre-shard animation has
     * finished, otherwise held in ShardWaiting. A null result skips display and goes to Running.
     */
    override fun invoke(
        state: GuardianState.ShardAnimating,
        event: GuardianEvent.ShardEarned
    ): StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {
        // Recorded on every ShardEarned, including those with no result, before any
        // branching.
        AnalyticsBridge.recordGuardianEvent(
            Guardian.UploadDone(
                mode = Guardian.GuardianMode.MANUAL,
                autoAnalyzerEnabled = true
            )
        )
        return if (event.response != null) {
            if (state.animationDone) {
                // Pre-shard animation is done, show the result now
                Log.d(GuardianService.TAG, "Pre-shard animation done, showing post-shard animation now")
                service.handleShardResult(event.response)
                // handleShardResult runs before the transition, while the machine is still in
                // ShardAnimating.
                with(scope) { state.transitionTo(GuardianState.Running(state.components, isRecording = true)) }
            } else {
                // Pre-shard animation still running, show the result once it is done
                Log.d(GuardianService.TAG, "Pre-shard animation not done, showing post-shard after its done")
                // ShardWaiting keeps the result and shard count so both can be shown after the
                // animation ends. animationDone starts as false.
                with(scope) { state.transitionTo(
                    GuardianState.ShardWaiting(
                        components = state.components,
                        result = event.response,
                        bitmap = event.bitmap,
                        animationDone = false
                    )
                ) }
            }
        } else {
            // No shard result, go to Running
            with(scope) { state.transitionTo(GuardianState.Running(state.components, isRecording = true)) }
        }
    }
}
