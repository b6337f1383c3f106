package com.dorrilix.k2.guardian

import android.util.Log
import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Event.Guardian
import analytics.FloatingOverlay
import cc.GuardianEvent
import cc.GuardianState
import com.dorrilix.k2.Application
import com.dorrilix.k2.MainActivity
import ic.StateMachine

internal class ShardResultHandler(
    private val service: GuardianService,
    private val config: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.ShowingShard>
) : (GuardianState.ShowingShard, GuardianEvent.ShardResult) -> StateMachine.Graph.State.TransitionTo<GuardianState, Unit> {

    override fun invoke(state: GuardianState.ShowingShard, action: GuardianEvent.ShardResult) = with(config) {
        with(service) {
            // Analytics and the overlay mode are updated before the null check, so they also
            // happen when the response is null.
            AnalyticsBridge.recordGuardianEvent(Guardian.UploadDone(Guardian.GuardianMode.AUTO, state.preShardAnimationDone))
            state.session.overlay.updateState(FloatingOverlay.Display.OverlayState.AUTO_MODE)
            when (action.response) {
                null -> {
                    Log.d(GuardianService.tag, "Upload response of nil. Not showing overlay result")
                    state.transitionTo(GuardianState.Failed(state.session), bgmiResultMessage(MainActivity.resultMessage))
                }
                else -> {
                    when {
                        // Counts the shard and shows it fully right away. A missing counter starts
                        // at 0, so the first shard stores 1; a stored 4 becomes 5.
                        !state.preShardAnimationDone -> {
                            with(Application) {
                                // apply() updates memory at once and writes to disk in the
                                // background; the two edits are committed separately.
                                sharedPreferences2.edit().putInt("shards_earned", sharedPreferences2.getInt("shards_earned", 0) + 1).apply()
                                sharedPreferences2.edit().putBoolean("has_seen_shard", true).apply()
                            }
                            state.session.overlay.captureFullShard(true, action.bitmap, action.response.toString())
                            state.transitionTo(GuardianState.Done(state.session))
                        }
                        state.postShardReady -> {
                            Log.d(GuardianService.tag, "Pre-shard animation done, showing post-shard animation now")
                            handleShardResult(action.response)
                            state.transitionTo(GuardianState.Done(state.session))
                        }
                        else -> {
                            Log.d(GuardianService.tag, "Pre-shard animation not done, showing post-shard after its done")
                            // The response and bitmap are kept so the post-shard step can run once
                            // it is ready.
                            state.transitionTo(GuardianState.PendingPostShard(state.session, action.response, action.bitmap, true))
                        }
                    }
                }
            }
        }
    }
}
