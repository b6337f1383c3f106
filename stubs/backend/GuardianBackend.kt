// Stand-in for the guardian backend that the string resource api_endpoint names (the real service
// can't be had here): a small HTTP server on this machine that answers ImageUploader's multipart
// uploads ("file" JPEG, "game", "mode", Bearer ID token) from the uploaded image itself.
//   POST /guardian_label_image   -> 200 {"labels":{"end_game":c,"gameplay":1-c}}, where c is the
//                                   share of bright pixels (luma >= 160) in the image
//   POST /guardian_process_image -> 400 {"error":"portrait-image"} for an image taller than wide;
//                                   400 {"error":"not-end-game","details":{"game":..,"code":"lobby"}}
//                                   when its end_game label is not above 0.5; else 200 with a shard
//                                   whose id is the SHA-256 of the image bytes
// No Bearer token gives 401, a missing or undecodable image 400 {"error":"invalid-image"}.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class GuardianBackend private constructor(private val server: HttpServer) {

    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    private class Upload(val image: ByteArray?, val fields: Map<String, String>)

    private fun handle(exchange: HttpExchange, answer: (Upload) -> Pair<Int, JsonObject>) {
        val (status, body) = try {
            val auth = exchange.requestHeaders.getFirst("Authorization") ?: ""
            when {
                exchange.requestMethod != "POST" -> 405 to error("method-not-allowed")
                !auth.startsWith("Bearer ") || auth.length == 7 -> 401 to error("unauthorized")
                else -> answer(readUpload(exchange))
            }
        } catch (e: Exception) {
            500 to error("internal")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun readUpload(exchange: HttpExchange): Upload {
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = Regex("boundary=\"?([^\";]+)").find(type)?.groupValues?.get(1)
            ?: return Upload(null, emptyMap())
        var image: ByteArray? = null
        val fields = mutableMapOf<String, String>()
        val reader = MultipartReader(exchange.requestBody.source().buffer(), boundary)
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"] ?: ""
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
            if (name == "file") image = part.body.readByteArray() else fields[name] = part.body.readUtf8()
        }
        reader.close()
        return Upload(image, fields)
    }

    private fun labelImage(upload: Upload): Pair<Int, JsonObject> {
        val pixels = decode(upload.image) ?: return 400 to error("invalid-image")
        val endGame = endGameConfidence(pixels)
        return 200 to buildJsonObject {
            putJsonObject("labels") {
                put("end_game", endGame)
                put("gameplay", round3(1.0 - endGame))
            }
        }
    }

    private fun processImage(upload: Upload): Pair<Int, JsonObject> {
        val pixels = decode(upload.image) ?: return 400 to error("invalid-image")
        if (pixels.height > pixels.width) return 400 to error("portrait-image")
        val game = upload.fields["game"] ?: ""
        val endGame = endGameConfidence(pixels)
        if (endGame <= 0.5) {
            return 400 to buildJsonObject {
                put("error", "not-end-game")
                putJsonObject("details") {
                    put("game", game)
                    put("code", "lobby")
                }
            }
        }
        val id = MessageDigest.getInstance("SHA-256").digest(upload.image!!)
            .joinToString("") { "%02x".format(it) }
        return 200 to buildJsonObject {
            put("id", id)
            put("game", game)
            put("mode", upload.fields["mode"] ?: "")
            put("width", pixels.width)
            put("height", pixels.height)
            put("end_game", endGame)
        }
    }

    private fun decode(image: ByteArray?) =
        image?.let { runCatching { ImageIO.read(ByteArrayInputStream(it)) }.getOrNull() }

    private fun endGameConfidence(image: java.awt.image.BufferedImage): Double {
        var bright = 0
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val rgb = image.getRGB(x, y)
            val luma = 0.299 * (rgb shr 16 and 0xff) + 0.587 * (rgb shr 8 and 0xff) + 0.114 * (rgb and 0xff)
            if (luma >= 160) bright++
        }
        return round3(bright.toDouble() / (image.width * image.height))
    }

    private fun round3(v: Double) = Math.round(v * 1000) / 1000.0

    private fun error(code: String) = buildJsonObject { put("error", code) }

    companion object {
        /** Starts the backend on 127.0.0.1:[port] (0 picks a free port). */
        @JvmStatic
        fun start(port: Int): GuardianBackend {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.executor = Executors.newFixedThreadPool(2) { Thread(it).apply { isDaemon = true } }
            val backend = GuardianBackend(server)
            server.createContext("/guardian_label_image") { backend.handle(it, backend::labelImage) }
            server.createContext("/guardian_process_image") { backend.handle(it, backend::processImage) }
            server.start()
            return backend
        }

        /** Runs the backend on the port given (default 8089, the port of api_endpoint). */
        @JvmStatic
        fun main(args: Array<String>) {
            start(args.firstOrNull()?.toInt() ?: 8089)
        }
    }
}
