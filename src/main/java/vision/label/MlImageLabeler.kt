package vision.label

import android.graphics.Bitmap
import android.util.Log
import analytics.ImageUploader
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.ByteArrayOutputStream

/**
 * Labels images by sending them to an [ImageUploader]
 */
class MlImageLabeler(private val apiClient: ImageUploader) : ImageLabeler {

    /**
     * Reports ready at once, since the model is remote and nothing needs downloading
     *
     * @param onReady The callback to execute when the model has been downloaded & is ready to use
     * @param onFailure The callback to execute if the model could not be downloaded
     */
    override fun warmUp(onReady: () -> Unit, onFailure: (e: Exception) -> Unit) {
        // Nothing to do here - model is not local
        onReady()
    }

    /**
     * Labels an image against the model
     *
     * @param bitmap The image to label
     * @param onResult The callback to execute when the labels have been applied to the
     * image
     * @param onFailure The callback to execute if the image could not be labeled
     */
    override fun label(bitmap: Bitmap,
                       onResult: (labels: List<Label>) -> Unit,
                       onFailure: (exception: Exception) -> Unit) {
        val jpegBytes = toModelInput(bitmap)
        apiClient.labelImage(jpegBytes, { json ->
            val labels = arrayListOf<Label>()
            // Expects a non-null response whose "labels" object maps each label name to its
            // confidence. A null response or a missing "labels" key throws here, and ImageUploader,
            // which runs this callback in its try block, hands the exception to onFailure below.
            val labelConfidences = json!!.getJSONObject("labels")
            labelConfidences.keys().withIndex().forEach {
                // Accepts a number or a numeric string. Any other value throws
                // NumberFormatException, which reaches onFailure in the same way.
                val confidence = labelConfidences.get(it.value).toString().toFloat()
                // The index always equals the current list size, so this appends labels in key
                // iteration order.
                labels.add(it.index, Label(label = it.value, confidence = confidence))
            }
            onResult(labels)
        }, {
            Log.e(TAG, "Error processing image: $it")
            FirebaseCrashlytics.getInstance().log("Error processing image")
            FirebaseCrashlytics.getInstance().recordException(it)
            onFailure(it)
        })
    }

    private fun toModelInput(bitmap: Bitmap): ByteArray {
        // Forces 224x224 without keeping the aspect ratio, so a 1920x1080 frame is squashed.
        val resizedBitmap = Bitmap.createScaledBitmap(bitmap, 224, 224, true)
        val outputStream = ByteArrayOutputStream()

        // Convert the resized bitmap to a JPEG byte array
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
        return outputStream.toByteArray()
    }

    companion object {
        private val TAG: String = MlImageLabeler::class.java.canonicalName
    }

}
