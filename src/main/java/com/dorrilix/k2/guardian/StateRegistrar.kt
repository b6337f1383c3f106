/*
 * Builds the uploading state's event table by giving each of six events its own handler object.
 * The handlers are created once per call with this builder scope, and the service is also passed
 * to the shard-earned and upload-retry handlers.
 */
package com.dorrilix.k2.guardian

import com.tinder.StateMachine
import cc.GuardianEvent
import cc.GuardianState

class StateRegistrar(private val service: GuardianService) : (StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Uploading>) -> Unit {

    override fun invoke(scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Uploading>) {
        scope.on<GuardianEvent.ImageCaptured>(CloseOverlayHandler(scope))
        scope.on<GuardianEvent.ShardReady>(MarkShownHandler(scope))
        scope.on<GuardianEvent.ShardEarned>(ShardResultHandler(service, scope))
        // UploadRetryHandler decides between uploading again, falling back to standby and showing
        // a failure.
        scope.on<GuardianEvent.UploadRetry>(UploadRetryHandler(service, scope))
        scope.on<GuardianEvent.SwitchToUnknown>(SwitchToUnknownHandler(scope))
        scope.on<GuardianEvent.SwitchToRetry>(SwitchToRetryHandler(scope))
    }
}
