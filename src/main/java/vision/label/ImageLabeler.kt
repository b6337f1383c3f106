/*
 * Callback contract: warmUp readies the labeler and label reports a bitmap's labels, each with its
 * own failure callback.
 */
package vision.label

import android.graphics.Bitmap

/**
 * Applies [Label]s to images
 */
interface ImageLabeler {
    fun warmUp(onReady: () -> Unit, onFailure: (e: Exception) -> Unit)

    fun label(bitmap: Bitmap, onResult: (labels: List<Label>) -> Unit, onFailure: (exception: Exception) -> Unit)
}
