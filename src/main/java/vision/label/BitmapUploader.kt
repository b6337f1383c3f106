package vision.label

import android.graphics.Bitmap
import analytics.AnalyticsBridge
import analytics.AnalyticsBridge.Companion.GuardianEvent
import analytics.ImageUploader
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * Uploads [Bitmap] images via an [ImageUploader]
 */
class BitmapUploader {

    companion object {
        private fun Bitmap.toJpeg(): ByteArray {
            val outputStream = ByteArrayOutputStream()
            this.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
            return outputStream.toByteArray()
        }

        /**
         * Returns the original when maxHeight is 0, the image is portrait or square, or its height
         * already matches. Otherwise it scales to maxHeight keeping the aspect ratio, so short
         * landscape images are upscaled.
         */
        private fun Bitmap.resizeToJpeg(maxHeight: Int): ByteArray {
            // Resize the image if necessary
            if (maxHeight == 0) {
                return this.toJpeg()
            }

            val originalWidth: Int = this.width
            val originalHeight: Int = this.height

            // If the height is greater than the width, we don't want to resize
            if (originalHeight > originalWidth) {
                return this.toJpeg()
            }

            if (originalHeight == maxHeight) {
                return this.toJpeg()
            }

            val aspectRatio: Float = originalWidth.toFloat() / originalHeight.toFloat()
            // Holds only for square images, which are sent at full size whatever maxHeight is.
            if (aspectRatio == 1f) {
                return this.toJpeg()
            }

            // Truncates the width. For example, 1920x1080 with maxHeight 720 gives a ratio of
            // 1.777… and a new width of 1280.
            val newWidth = (maxHeight * aspectRatio).toInt()
            val resizedBitmap: Bitmap = Bitmap.createScaledBitmap(this, newWidth, maxHeight, true)
            return resizedBitmap.toJpeg()
        }

        /**
         * Uploads a [Bitmap] to the cloud
         *
         * @param apiClient The client to use for uploads
         * @param bitmap The image to upload
         * @param gameName The name of the game being played
         * @param manual Whether the image was uploaded manually or not
         * @param maxHeight The height to use when creating the image. The image will be
         * resized to this height while maintaining its aspect ratio. If this is 0, the
         * original image is used directly
         * @param onSuccess The callback to invoke when the upload is successful
         * @param onFailure The callback to invoke on a failure
         */
        fun upload(apiClient: ImageUploader, bitmap: Bitmap, gameName: String, manual: Boolean,
                   maxHeight: Int,
                   onSuccess: (json: JSONObject?, image: Bitmap) -> Unit,
                   onFailure: (code: Int, json: JSONObject?) -> Unit) {

            // Recorded before compressing, so the event is logged even if compression throws.
            AnalyticsBridge.recordGuardianEvent(GuardianEvent.UploadStarted(
                if (manual) GuardianEvent.GuardianMode.MANUAL else GuardianEvent.GuardianMode.AUTO, false))
            // Scaling and JPEG encoding run on the calling thread.
            val buffer = bitmap.resizeToJpeg(maxHeight)
            apiClient.processImage(buffer, gameName, manual, onSuccess = { json ->
                onSuccess(json, bitmap)
            }, onFailure = onFailure)
        }
    }
}
