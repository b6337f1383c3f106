package com.dorrilix.k2.guardian

import android.graphics.Color
import android.graphics.PixelFormat
import android.media.ImageReader
import android.net.Uri
import backend.GuardianBackend
import com.dorrilix.k2.Application
import com.dorrilix.k2.Host
import com.dorrilix.k2.Host.Message
import com.dorrilix.k2.MainActivity
import com.dorrilix.k2.prod.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The guardian's flows through the real app, service and state machine, with the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GuardianFlowTest {
    private lateinit var backend: GuardianBackend
    private lateinit var host: Host

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        backend = GuardianBackend.start(Uri.parse(app.getString(R.string.api_endpoint)).port)
        FirebaseAuth.getInstance().currentUser = FirebaseUser("player", "token")
        host = Host().launch()
    }

    @After
    fun tearDown() = backend.stop()

    /** A screen frame as the recorder delivers it. */
    private fun frame(width: Int, height: Int, color: Int) =
        ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).run {
            val canvas = surface.lockCanvas(null)
            canvas.drawColor(color)
            surface.unlockCanvasAndPost(canvas)
            acquireLatestImage()
        }

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            host.advance(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun overlayGot(method: String) =
        host.received.any { it.channel == MainActivity.overlayMessengerChannel && it.value.toString().startsWith(method) }

    private fun shards() = Application.sharedPreferences.getInt("shards_earned", 0)

    @Test
    @Config(qualifiers = "land")
    fun autoModeAsksConsentThenLabelsUploadsAndCountsAShard() {
        host.main.call("startRecording", mapOf("disableAutoMode" to false))
        host.pump()
        assertTrue(Message("main", Host.PERMISSION_CHANNEL, "requested") in host.received)
        host.consent(grant = true)
        val service = host.service!!
        assertTrue(service.isAutoMode())
        host.overlay.call("setupCachedEngine", null)

        // A bright landscape result screen: the labeler calls it an end game and the upload earns a shard.
        waitFor("a shard") {
            if (service.latestImage == null) service.latestImage = frame(1280, 720, Color.WHITE)
            shards() == 1
        }
        waitFor("the shard on the overlay") { overlayGot("fullShard") }
    }
}
