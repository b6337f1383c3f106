/*
 * Checks the pixel size of the image that BitmapUploader.upload sends, for several input sizes and
 * height limits. A local HttpServer takes each upload, decodes the first multipart part with
 * ImageIO and queues its "WxH". sentSize waits for the success callback and then takes that size
 * from the queue. A signed-in user with an ID token is set before any upload and cleared in
 * tearDown.
 */
package vision.label

import analytics.ImageUploader
import android.graphics.Bitmap
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.sun.net.httpserver.HttpServer
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BitmapUploaderTest {
    /** Size of each uploaded image, as the server decodes it. */
    private val received = LinkedBlockingQueue<String>()
    /**
     * Port 0 lets the system pick a free port, which apiClient reads back for its endpoint.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/guardian_process_image") { exchange ->
            val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
            val reader = MultipartReader(exchange.requestBody.source().buffer(), boundary)
            // Only the first part is read, on the assumption that the image comes first in the
            // form.
            val image = ImageIO.read(reader.nextPart()!!.body.inputStream())
            received.put("${image.width}x${image.height}")
            // The two-byte "{}" body lets the uploader parse a JSON answer and call its success
            // callback.
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("{}".toByteArray()) }
        }
        start()
    }
    private val apiClient = ImageUploader().apply { setEndpoint("http://127.0.0.1:${server.address.port}") }

    init {
        FirebaseAuth.getInstance().currentUser = FirebaseUser("player-1", "id-token-1")
    }

    @After
    fun tearDown() {
        server.stop(0)
        FirebaseAuth.getInstance().currentUser = null
    }

    private fun sentSize(w: Int, h: Int, maxHeight: Int): String {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val answered = CountDownLatch(1)
        // Only the success callback counts down, so a failed upload shows up as the 30-second
        // await failing.
        BitmapUploader.upload(apiClient, bitmap, "bgmi", true, maxHeight, { _, _ -> answered.countDown() }, { _, _ -> })
        assertTrue(answered.await(30, TimeUnit.SECONDS))
        return received.poll()
    }

    @Test
    fun landscapeImagesAreScaledToTheMaxHeightKeepingTheirShape() {
        // 1920x1080 with a 720 limit gives 1280x720 (720/1080 = 2/3 of each side), and 640x360 is
        // scaled up to the same size. A limit of 0 leaves the size as it is. Portrait and square
        // images are sent unchanged, so only images wider than tall are scaled.
        assertEquals("1280x720", sentSize(1920, 1080, 720))
        assertEquals("1280x720", sentSize(640, 360, 720))
        assertEquals("1920x1080", sentSize(1920, 1080, 0))
        assertEquals("1080x1920", sentSize(1080, 1920, 720))
        assertEquals("500x500", sentSize(500, 500, 720))
        // The queue is empty at the end, so each upload sent exactly one image.
        assertTrue(received.isEmpty())
    }
}
