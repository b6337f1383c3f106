/*
 * Handles ShardEarned while Uploading. It records upload completion in analytics, puts the overlay
 * in auto mode, then chooses the next state from the response and two animation flags held on the
 * state. A null response leads to Failed; otherwise the shard is shown now or deferred to
 * PendingPostShard.
 */
package com.dorrilix.k2.guardian

import android.util.Log
import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent as Guardian
import analytics.FloatingOverlay
import cc.GuardianEvent
import cc.GuardianState
import com.dorrilix.k2.Application
import com.dorrilix.k2.MainActivity
import com.tinder.StateMachine

internal class ShardResultHandler(
    private val service: GuardianService,
    private val scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Uploading>
) : (GuardianState.Uploading, GuardianEvent.ShardEarned) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(state: GuardianState.Uploading, event: GuardianEvent.ShardEarned) = with(scope) {
        with(service) {
            AnalyticsBridge.recordGuardianEvent(Guardian.UploadDone(Guardian.GuardianMode.AUTO, state.preShardAnimationDone))
            state.components.overlay.updateState(FloatingOverlay.Companion.OverlayState.AUTO_MODE)
            when (event.response) {
                null -> {
                    Log.d(GuardianService.TAG, "Upload response of nil. Not showing overlay result")
                    // emitMode is evaluated as an argument, so it runs before the transition to
                    // Failed.
                    state.transitionTo(GuardianState.Failed(state.components), emitMode(MainActivity.defaultToGuardianAutoMode))
                }
                else -> {
                    when {
                        // This branch wins whenever preShardAnimationDone is false, whatever
                        // postShardReady holds; MarkShownHandler is what sets that flag.
                        !state.preShardAnimationDone -> {
                            with(Application) {
                                // Read-then-write counter: a stored 3 becomes 4, and a missing key
                                // counts from 0 to 1. Each of these two lines commits its own
                                // edit.
                                sharedPreferences.edit().putInt("shards_earned", sharedPreferences.getInt("shards_earned", 0) + 1).apply()
                                sharedPreferences.edit().putBoolean("has_seen_shard", true).apply()
                            }
                            state.components.overlay.captureFullShard(true, event.bitmap, event.response.toString())
                            state.transitionTo(GuardianState.Completed(state.components))
                        }
                        state.postShardReady -> {
                            Log.d(GuardianService.TAG, "Pre-shard animation done, showing post-shard animation now")
                            handleShardResult(event.response)
                            state.transitionTo(GuardianState.Completed(state.components))
                        }
                        else -> {
                            Log.d(GuardianService.TAG, "Pre-shard animation not done, showing post-shard after its done")
                            // Reached when preShardAnimationDone is true but postShardReady is
                            // false. The response and bitmap travel with PendingPostShard so the
                            // result can be shown later.
                            state.transitionTo(GuardianState.PendingPostShard(state.components, event.response, event.bitmap, true))
                        }
                    }
                }
            }
        }
    }
}
