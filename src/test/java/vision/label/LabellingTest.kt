/*
 * Runs the labelling path against GuardianBackend on a free local port: MlImageLabeler labels
 * frames, GameEndDetector turns the labels into an end or not-end decision, and BitmapUploader
 * sends end screens for a shard. The await helper turns each callback API into a blocking call
 * that returns whatever its callback delivered. Fake labelers test the confidence threshold, a
 * scripted HttpServer tests how label answers are parsed, and toBitmap is checked on a frame whose
 * buffer is too short. signIn sets a signed-in user before every test and tearDown clears it,
 * because the backend answers 401 without a Bearer token.
 */
package vision.label

import analytics.ImageUploader
import android.graphics.Bitmap
import android.graphics.Color
import backend.GuardianBackend
import com.dorrilix.k2.Host.Frame
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LabellingTest {
    /**
     * Port 0 gives a free port; the server is stopped in tearDown.
     */
    private val backend = GuardianBackend.start(0)
    private val apiClient = ImageUploader().apply { setEndpoint("http://127.0.0.1:${backend.port}") }

    /**
     * Frames have one solid colour, so a white frame counts as fully bright and a black one as not
     * bright at all by the backend's brightness rule.
     */
    private fun frame(w: Int, h: Int, color: Int) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * The result is stored before the latch is released, so it is visible once await returns. The
     * 30-second limit turns a callback that never fires into a failed test.
     */
    private fun <T> await(start: (done: (T) -> Unit) -> Unit): T {
        val latch = CountDownLatch(1)
        var result: T? = null
        start { result = it; latch.countDown() }
        assertTrue(latch.await(30, TimeUnit.SECONDS))
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * Maps the three detector outcomes to strings, so one assertEquals covers success, rejection
     * and the error message.
     */
    private fun detect(labeler: ImageLabeler, bitmap: Bitmap): String = await { done ->
        GameEndDetector(labeler).detect(bitmap, { done("end") }, { done("not-end") }, { done("error: ${it.message}") })
    }

    /**
     * The success callback is reported as code 200; the failure callback passes the HTTP code and
     * the error body.
     */
    private fun upload(bitmap: Bitmap): Pair<Int, JSONObject?> = await { done ->
        BitmapUploader.upload(apiClient, bitmap, "bgmi", false, 720,
            { json, _ -> done(200 to json) }, { code, json -> done(code to json) })
    }

    @Before
    fun signIn() {
        FirebaseAuth.getInstance().currentUser = FirebaseUser("player-1", "id-token-1")
    }

    @After
    fun tearDown() {
        backend.stop()
        FirebaseAuth.getInstance().currentUser = null
    }

    @Test
    fun anEndGameFrameIsLabelledAndUploadedForAShard() {
        val labeler = MlImageLabeler(apiClient)
        val endScreen = frame(1920, 1080, Color.WHITE)
        assertEquals("end", detect(labeler, endScreen))
        assertEquals("not-end", detect(labeler, frame(1920, 1080, Color.BLACK)))

        val (code, shard) = upload(endScreen)
        assertEquals(200, code)
        // The 1920x1080 frame arrives as 1280x720, because the 720 height limit is applied before
        // upload.
        assertEquals(1280 to 720, shard!!.getInt("width") to shard.getInt("height"))
        // The id is 64 hex characters, one SHA-256 digest. The same frame gets the same id twice,
        // so encoding the same bitmap gives the same bytes.
        assertEquals(64, shard.getString("id").length)
        assertEquals(shard.getString("id"), upload(endScreen).second!!.getString("id"))

        // A portrait frame is sent without scaling, and the backend refuses it with 400 and
        // "portrait-image".
        val (refused, error) = upload(frame(1080, 1920, Color.WHITE))
        assertEquals(400, refused)
        assertEquals("portrait-image", error!!.getString("error"))
    }

    @Test
    fun onlyAnEndGameLabelAboveTheThresholdIsAnEndGame() {
        // A labeler given no labels fails with "no model"; otherwise it returns its labels at
        // once, with no model to warm up.
        fun labeler(vararg labels: Label) = object : ImageLabeler {
            override fun warmUp(onReady: () -> Unit, onFailure: (e: Exception) -> Unit) = onReady()
            override fun label(bitmap: Bitmap, onResult: (labels: List<Label>) -> Unit, onFailure: (exception: Exception) -> Unit) =
                if (labels.isEmpty()) onFailure(Exception("no model")) else onResult(labels.toList())
        }
        val image = frame(10, 10, Color.WHITE)
        // end_game at 0.51 is above the 0.5 threshold and exactly 0.5 is not. A high score for any
        // other label never counts as an end game.
        assertEquals("end", detect(labeler(Label("gameplay", 0.2f), Label("end_game", 0.51f)), image))
        assertEquals("not-end", detect(labeler(Label("end_game", 0.5f)), image))
        assertEquals("not-end", detect(labeler(Label("gameplay", 0.9f)), image))
        assertEquals("error: no model", detect(labeler(), image))
    }

    @Test
    fun aFrameWhosePixelsCannotBeCopiedGivesNoBitmap() {
        // Rows padded to 48 bytes make a 12-pixel-wide bitmap, but the buffer holds 8x8 pixels only.
        assertNull(GameEndDetector.toBitmap(Frame(8, 8, Color.WHITE, rowStride = 48)))
    }

    @Test
    fun labelsAreReadInOrderFromNumbersOrNumericStrings() {
        // The server consumes one scripted answer per request, in order: first labels with a
        // numeric string and a number, then a body without "labels".
        val answers = ArrayDeque(listOf("""{"labels":{"end_game":"0.75","gameplay":0.25}}""", """{"scores":{}}"""))
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/guardian_label_image") { exchange ->
                exchange.requestBody.readBytes()
                val bytes = answers.removeFirst().toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val labeler = MlImageLabeler(ImageUploader().apply { setEndpoint("http://127.0.0.1:${server.address.port}") })
        fun label(): Any = await { done -> labeler.label(frame(1920, 1080, Color.WHITE), { done(it) }, { done(it) }) }

        @Suppress("UNCHECKED_CAST")
        val labels = label() as List<Label>
        // The confidence "0.75" is read from a string just as 0.25 is from a number, and the
        // labels keep the order they have in the JSON.
        assertEquals(listOf("end_game" to 0.75f, "gameplay" to 0.25f), labels.map { it.label to it.confidence })
        // A body without "labels" fails the labelling.
        assertTrue(label() is JSONException)
        server.stop(0)
    }
}
