package vision.label

import android.graphics.Bitmap
import android.media.Image
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorrilix.k2.MainActivity
import java.nio.ByteBuffer

/**
 * Uses a [ImageLabeler] to determine if an image shows the end of a game.
 */
class GameEndDetector(private val labeler: ImageLabeler) {

    /**
     * Detects and reports if the screen shows an "end game" screen.
     *
     * @param bitmap The image
     * @param onEndGame The callback to trigger if the image shows the end of a game
     * @param onError The callback to trigger on errors
     * @param onNonEndGame The callback to trigger if the image does not show an end of game screen
     */
    fun detect(bitmap: Bitmap, onEndGame: () -> Unit, onNonEndGame: () -> Unit, onError: (e: Exception) -> Unit) {
        labeler.label(bitmap, { labels ->
            if (labels.isNotEmpty() && labels.any { l -> l.label == "end_game" && l.confidence > MainActivity.labelerConfidenceForEndGame }) {
                onEndGame()
            } else {
                onNonEndGame()
            }
        }, onError)
    }

    companion object {
        private val tag: String = GameEndDetector::class.java.canonicalName

        fun toBitmap(image: Image): Bitmap? {
            var argbBitmap: Bitmap? = null
            var byteBuffer: ByteBuffer? = null
            try {
                // The copy below treats plane 0 as 4-byte pixels matching ARGB_8888.
                val plane = image.planes[0]
                val pixelStride: Int = plane.pixelStride
                val rowStride: Int = plane.rowStride
                val rowPadding = rowStride - pixelStride * image.width
                // Widens the bitmap so each padded row fills one bitmap row. For example, width
                // 1080, pixelStride 4 and rowStride 4352 give 32 padding bytes and a bitmap width
                // of 1088, with the padding at the right edge.
                val bitmapWidth = image.width + rowPadding / pixelStride
                argbBitmap = Bitmap.createBitmap(bitmapWidth, image.height, Bitmap.Config.ARGB_8888)
                // Rewinds so the copy starts at byte 0 even if the buffer was read before.
                val buffer: ByteBuffer = plane.buffer.rewind()
                byteBuffer = buffer
                argbBitmap.copyPixelsFromBuffer(buffer)
            } catch (e: IllegalStateException) {
                Log.w(tag, "Image is already closed (ignoring)")
                argbBitmap = null
            } catch (e: Exception) {
                Log.e(tag, "Failed to create bitmap for processing (ignoring)", e)
                FirebaseCrashlytics.getInstance().log("Failed to create bitmap for processing (ignoring)")
                FirebaseCrashlytics.getInstance().recordException(e)
                argbBitmap = null
            } finally {
                byteBuffer?.clear()
            }
            // Null if creation or the copy failed.
            return argbBitmap
        }
    }

}
