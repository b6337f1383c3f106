/*
 * Runs ImageUploader against a local HttpServer and checks its retry and error rules. 5xx answers
 * are retried for three attempts in all, 400, 401 and 429 pass their JSON body on, and other
 * failures give only their code. Nothing is sent without a signed-in Firebase user. requests
 * counts what actually reached the server.
 */
package analytics

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.sun.net.httpserver.HttpServer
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
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ImageUploaderTest {
    private val uploader = ImageUploader()
    /**
     * Counts requests across a test, and is reset by hand when one test serves several times.
     */
    private val requests = AtomicInteger()
    private var server: HttpServer? = null

    /** A server on this machine that answers the n-th request with answers[n] (the last one repeats). */
    private fun serve(vararg answers: Pair<Int, String>) {
        // Port 0 lets the system pick a free port, which is read back from the server's address to
        // set the endpoint.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.requestBody.readBytes()
                // The index is clamped to the last answer, so with three answers the fourth
                // request gets the third again.
                val (code, body) = answers[minOf(requests.getAndIncrement(), answers.size - 1)]
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        uploader.setEndpoint("http://127.0.0.1:${server!!.address.port}")
    }

    /**
     * Sends three bytes with a game name and false, then waits up to 30 seconds for either
     * callback. Success is recorded as code 200 so both outcomes compare the same way.
     */
    private fun process(): Pair<Int, JSONObject?> {
        val done = CountDownLatch(1)
        var result: Pair<Int, JSONObject?>? = null
        uploader.processImage(byteArrayOf(1, 2, 3), "bgmi", false,
            { json -> result = 200 to json; done.countDown() },
            { code, json -> result = code to json; done.countDown() })
        assertTrue(done.await(30, TimeUnit.SECONDS))
        return result!!
    }

    @Before
    fun signIn() {
        FirebaseAuth.getInstance().currentUser = FirebaseUser("player-1", "id-token-1")
    }

    @After
    fun tearDown() {
        server?.stop(0)
        FirebaseAuth.getInstance().currentUser = null
    }

    @Test
    fun a5xxIsRetriedUpToThreeTimes() {
        // 503, then 502, then 200: the third attempt succeeds and its body is handed over.
        serve(503 to "", 502 to "{}", 200 to """{"id":"shard-1"}""")
        val (code, json) = process()
        assertEquals(200, code)
        assertEquals("shard-1", json!!.getString("id"))
        assertEquals(3, requests.get())
    }

    @Test
    fun the400401And429BodiesArePassedOn() {
        // Each status gets a fresh count and server; one request each shows these codes are not
        // retried.
        for (status in listOf(400, 401, 429)) {
            requests.set(0)
            serve(status to """{"error":"not-end-game","details":{"game":"bgmi","code":"lobby"}}""")
            val (code, json) = process()
            assertEquals(status, code)
            assertEquals("lobby", json!!.getJSONObject("details").getString("code"))
            assertEquals(1, requests.get())
            server!!.stop(0)
        }
    }

    @Test
    fun otherFailuresGiveTheirCodeWithoutBody() {
        // 403 is not retried and its body is dropped.
        serve(403 to """{"error":"forbidden"}""")
        assertEquals(403 to null, process())
        assertEquals(1, requests.get())
        server!!.stop(0)

        requests.set(0)
        // 500 uses all three attempts, then reports the code without a body.
        serve(500 to """{"error":"down"}""")
        assertEquals(500 to null, process())
        assertEquals(3, requests.get())
    }

    @Test
    fun withNoSignedInUserNothingIsSent() {
        serve(200 to "{}")
        FirebaseAuth.getInstance().currentUser = null
        // With no user, the failure callback gets code 0 and no body, and the server never sees a
        // request.
        assertEquals(0 to null, process())

        var failure: Exception? = null
        // labelImage reports the missing user through its failure callback instead.
        uploader.labelImage(byteArrayOf(1), { }, { failure = it })
        assertEquals("Could not get current firebase user", failure!!.message)
        assertEquals(0, requests.get())
    }
}
