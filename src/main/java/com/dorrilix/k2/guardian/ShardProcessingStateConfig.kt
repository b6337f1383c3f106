package com.dorrilix.k2.guardian

import android.graphics.Bitmap
import com.dorrilix.k2.MainActivity
import cc.GuardianEvent
import cc.GuardianState
import org.json.JSONObject
import com.tinder.StateMachine
import vision.label.BitmapUploader
import vision.label.GameEndDetector

/**
 * Manual state configuration.
 * Transient state for image upload.
 */
internal class ShardProcessingStateConfig(
    private val service: GuardianService
) {
    fun configureState(scope: StateMachine.GraphBuilder<GuardianState, GuardianEvent, Unit>.StateDefinitionBuilder<GuardianState.Manual>) {
        // Image captured - convert it to a bitmap and upload it
        scope.on<GuardianEvent.ImageCaptured> { event ->
            val bitmap = GameEndDetector.toBitmap(event.image)
            // The image is closed on both paths, including a failed conversion; only the bitmap is
            // used after this.
            event.image.close() // Release the captured image
            if (bitmap == null) {
                // The image is already closed, so this capture is dropped.
                with(scope) { dontTransition() } // Bitmap conversion failed - stay
            } else {
                val onResult = { json: JSONObject?, bmp: Bitmap ->
                    service.emitShardEarned(json, bmp)
                }
                val onError = { code: Int, json: JSONObject? ->
                    service.emitUploadRetry(code, json)
                }
                BitmapUploader.upload(
                    service.apiClient,
                    bitmap,
                    service.pendingShardId ?: "",
                    manual = true,
                    maxHeight = MainActivity.overrideImageHeightForUpload,
                    onSuccess = onResult,
                    onFailure = onError
                )
                components.overlay.capturePreShard(false, bitmap)

                // Moves to ShardAnimating right away; upload results reach the service through the
                // callbacks, not through this transition.
                with(scope) { transitionTo(GuardianState.ShardAnimating(components)) }
            }
        }
    }
}
