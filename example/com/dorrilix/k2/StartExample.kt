/*
 * Runs the app interactively as a single Robolectric test. It starts a backend on the port taken
 * from the api_endpoint resource, signs a player in and launches a Host that prints to standard
 * output. It then turns each line of standard input into one Host action or one Dart-side call.
 * For each line, run picks the engine, splits the line into a command word and the rest,
 * dispatches it, prints any failure and always pumps afterwards. JSON arguments become the plain
 * maps, lists and numbers the Flutter codecs carry.
 */
package com.dorrilix.k2

import android.net.Uri
import backend.GuardianBackend
import com.dorrilix.k2.prod.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start example: the app as a user would try it. It starts the backend stand-in on the port
 * that api_endpoint names, brings up the real Application and MainActivity (which starts and binds
 * the real GuardianService) under Robolectric, and reads one line at a time from standard input:
 *
 *   startRecording {"disableAutoMode":false}   a guardian channel call from Dart: method, JSON argument
 *   @overlay recorderStatus                    the same from the overlay engine's Dart side
 *   on dorrilix.com/analytics trackEvent {"a":1}   a call on another channel (here the analytics one)
 *   pigeon trackEvent ["opened",{"a":"1"}]     a Pigeon AnalyticsAPI message, its arguments a list
 *   consent grant | consent deny               the answer to the screen-capture consent screen
 *   overlay allow | overlay refuse             the answer to the overlay settings screen
 *   tap | drag 40 -25                          a finger on the overlay window: a tap, or a drag by x y
 *   frame 1280 720 white                       the display shows a picture (width, height, colour) until another
 *   button Switch to manual                    presses the guardian notification's button with that text
 *   rotate land | rotate port                  the device turns; the service gets the new configuration
 *   taskremoved                                the app is swiped away from Recents
 *   install com.dts.freefireth                 a game is installed, so launchGame launches it
 *   link https://imbr.onelink.me/imbr?deep_link_value=shards
 *                                              the running app is opened by a link
 *   push {"com.urbanairship.push.ALERT":"Hi"}  an FCM message (its data) reaches the app's FCM service
 *   token fcm-token-1                          FCM hands the app a new token
 *   seen                                       what Segment, Firebase Analytics and Airship got since the last seen
 *   wait 2000                                  lets two seconds pass
 *   exit                                       ends the example (as does the end of the input)
 *
 * A player is signed in from the start (the uploads need its ID token). It prints each reply, every
 * message on the app's channels to Dart, and the notification, overlay window and opened-activity
 * changes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Host.Screen::class])
class StartExample {
    @Test
    fun run() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Uri.getPort gives -1 when the endpoint names no port.
        val port = Uri.parse(app.getString(R.string.api_endpoint)).port
        // Only a BindException is tolerated: the example carries on with backend null, so the
        // finally has nothing to stop, while any other failure ends the test.
        val backend = try {
            GuardianBackend.start(port)
        } catch (e: java.net.BindException) {
            println("port $port is taken: uploads go to the server already listening there")
            null
        }
        // The Dart side's sign-in: uploads carry the signed-in player's ID token.
        FirebaseAuth.getInstance().currentUser = FirebaseUser("player", "player-id-token")
        // The Host prints with println, so its reports appear on standard output in order with the
        // echoed commands.
        val host = Host { println(it) }.launch()
        println("ready: type a command per line (see example/com/dorrilix/k2/StartExample.kt)")
        // Each trimmed line runs in turn until one reads exactly exit or the input ends, and the
        // backend stops however the loop ends.
        try {
            // Under mvn exec:exec standard input never ends, so "exit" ends the example.
            System.`in`.bufferedReader().lineSequence().map { it.trim() }.takeWhile { it != "exit" }.forEach { run(host, it) }
        } finally {
            backend?.stop()
        }
    }

    private fun run(host: Host, line: String) {
        // Blank lines and comments are skipped without echoing or pumping.
        if (line.isEmpty() || line.startsWith("#")) return
        println("> $line")
        // The @overlay prefix only chooses the engine for call, on, pigeon and plain method lines;
        // the other commands act on the Host and ignore it.
        val dart = if (line.startsWith("@overlay ")) host.overlay else host.main
        // At most three words, so the third keeps everything after the second: on c m {"a": 1}
        // gives c and m {"a": 1}, which the on branch splits again into method and JSON.
        val words = line.removePrefix("@overlay ").trim().split(Regex("\\s+"), limit = 3)
        // Everything after the command word, so button Switch to manual keeps the whole text
        // Switch to manual.
        val rest = line.removePrefix("@overlay ").trim().substringAfter(words[0], "").trim()
        try {
            // A command missing its words fails with an index or number error, which the catch
            // prints. An unknown first word is a guardian method, with the rest as its JSON
            // argument: startRecording {"disableAutoMode":false} calls startRecording with a map.
            when (words[0]) {
                "consent" -> host.consent(words.getOrNull(1) == "grant")
                "overlay" -> host.overlaySettings(words.getOrNull(1) == "allow")
                "wait" -> host.advance(words.getOrNull(1)?.toLong() ?: 1000L)
                "tap" -> host.touchOverlay(0f, 0f)
                "drag" -> host.touchOverlay(words[1].toFloat(), words[2].toFloat())
                "frame" -> rest.split(Regex("\\s+")).let { host.showFrame(it[0].toInt(), it[1].toInt(), it[2]) }
                "button" -> host.pressButton(rest)
                "rotate" -> host.rotate(words.getOrNull(1) == "land")
                "taskremoved" -> host.removeTask()
                "install" -> host.install(rest)
                "link" -> host.openLink(rest)
                "push" -> host.push(value(rest) as Map<*, *>)
                "token" -> host.newToken(rest)
                "seen" -> host.seen()
                "on" -> words[2].split(Regex("\\s+"), limit = 2).let { println(dart.call(it[0], value(it.getOrNull(1)), words[1])) }
                "pigeon" -> println("reply " + Host.json(dart.pigeon(words[1], value(words.getOrNull(2)) as? List<Any?> ?: emptyList())))
                else -> println(dart.call(words[0], value(rest)))
            }
        } catch (e: Exception) {
            // A failure is only printed, and the next line still runs.
            println("failed: $e")
        }
        // Pumps after every command, failed ones included, so posted work and started services are
        // handled before the next line.
        host.pump()
    }

    /** A JSON argument as the standard codec hands it over: maps, lists, Int/Long, Double, String. */
    private fun value(text: String?): Any? {
        // A missing or blank argument means null.
        if (text.isNullOrBlank()) return null
        // Only the first JSON value in the text is read, and anything after it is ignored.
        return plain(JSONTokener(text).nextValue())
    }

    private fun plain(value: Any?): Any? = when (value) {
        // JSONObject.NULL becomes null, and objects and arrays become maps and lists, recursively.
        // Numbers, strings and booleans pass through as the tokener made them, so [1,2.5,"x"]
        // gives listOf(1, 2.5, "x").
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }
}
