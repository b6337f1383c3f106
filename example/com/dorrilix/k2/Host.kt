/*
 * Drives the app under Robolectric from a test by playing both the Android system and the Dart
 * code of the two Flutter engines. launch builds the service first when it is bindable, so its
 * binder is registered, then creates the activity, attaches a Dart object to each engine and
 * starts the activity. Every action method ends in pump. pump idles the main looper and feeds
 * intents queued for startService into onStartCommand until none remain. It then calls report,
 * which compares the notification and overlay-window descriptions with the last ones and files
 * screens opened for a result into pendingResults, where consent and overlaySettings later answer
 * them.
 */
package com.dorrilix.k2

import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.dorrilix.k2.guardian.GuardianService
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.IdentifyEvent
import com.segment.analytics.kotlin.core.ScreenEvent
import com.segment.analytics.kotlin.core.TrackEvent
import com.segment.analytics.kotlin.core.platform.EventPlugin
import com.segment.analytics.kotlin.core.platform.Plugin
import com.urbanairship.UAirship
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Plays Android's part (through Robolectric) and the Dart side's part for the real Application,
 * MainActivity and GuardianService: the service is made when the activity starts it, intents the
 * app starts reach its onStartCommand, its binder answers bindService, and the consent and
 * overlay-settings screens the app opens can be answered. Everything the Dart side receives is
 * kept in [received] and handed to [print] with the notification, overlay and activity changes.
 */
class Host(private val print: (String) -> Unit = {}) {
    val app: android.app.Application = RuntimeEnvironment.getApplication()
    // The controller exists from construction, but its lifecycle steps are driven only in launch
    // and openLink.
    val activityController = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = activityController.get()
    // Stays null when launch gets bindable false, so service is null and every step that reaches
    // the service (onStartCommand in pump, rotate, removeTask, overlayWindows) does nothing.
    private var serviceController: ServiceController<GuardianService>? = null
    val service: GuardianService? get() = serviceController?.get()
    // Set in launch; reading main or overlay before launch throws
    // UninitializedPropertyAccessException.
    lateinit var main: Dart
    lateinit var overlay: Dart

    /** One message the Dart side received: on which engine, on which channel, with what value. */
    data class Message(val engine: String, val channel: String, val value: Any?) {
        /**
         * Values go through json, so Message("main", "c", mapOf("a" to 1)) prints as main c:
         * {"a":1}.
         */
        override fun toString() = "$engine $channel: ${json(value)}"
    }

    // Grows for the life of the Host; nothing here clears it.
    val received = mutableListOf<Message>()
    /** Every intent the app sent to startService, in order. */
    val startedServices = mutableListOf<Intent>()
    /** The screens the app opened for a result and not yet answered, by request code. */
    val pendingResults = mutableMapOf<Int, Intent>()
    // Incremented just before each onStartCommand, so the first delivered intent gets start ID 1
    // and the next gets 2.
    private var startId = 0
    // Bound connections already accounted for in pump; comparing it with Robolectric's list of
    // bound connections tells a bindService apart from a repeated start.
    private var binds = 0
    // The descriptions from the previous report; report compares the current ones with these and
    // prints only what appeared or disappeared.
    private var notifications = emptyList<String>()
    private var windows = emptyList<String>()
    // The key under which launch either registers the service's binder or marks the service
    // unbindable.
    private val serviceComponent = ComponentName(app, GuardianService::class.java)
    /** What Segment handled, and what of Firebase's and Airship's was already printed. */
    private val segmentEvents = ConcurrentLinkedQueue<String>()
    // Counts of Firebase events and Airship screens already printed, and the last Airship state
    // line; seen prints only what lies past them.
    private var firebaseSeen = 0
    private var screensSeen = 0
    private var airshipState = ""
    /** Shows the display's current picture to the image readers; nothing until [showFrame]. */
    private var display: () -> Unit = {}

    /** Creates and starts MainActivity; with bindable false, bindService finds no service. */
    fun launch(bindable: Boolean = true): Host {
        // Screen's maps are companion state shared by every Host in the process; clearing them
        // keeps readers and frames from an earlier run out of this one.
        Screen.listeners.clear()
        Screen.frames.clear()
        // The SegmentEvents plugin queues a line into segmentEvents for each event it handles, and
        // seen prints those lines.
        Application.segmentAnalytics.add(SegmentEvents())
        if (bindable) {
            // Android makes the service on the first startService or bindService; its binder must
            // be known before onStart binds.
            val controller = Robolectric.buildService(GuardianService::class.java).create()
            serviceController = controller
            // onBind is called directly on the created service, and the binder it returns is what
            // bindService on this component hands the activity's connection.
            shadowOf(app).setComponentNameAndServiceForBindService(
                serviceComponent, controller.get().onBind(Intent(app, GuardianService::class.java))
            )
        } else {
            // With this, bindService for the component fails, so the app runs without a bound
            // service.
            shadowOf(app).declareComponentUnbindable(serviceComponent)
        }
        // onCreate must leave both engines in place: the next lines read activity.flutterEngine,
        // and the !! throws if FlutterEngineCache holds nothing under
        // MainActivity.overlayEngineId.
        activityController.create()
        // Dart subscribes to its streams once its engine runs, before the activity starts.
        main = Dart("main", activity.flutterEngine)
        overlay = Dart("overlay", FlutterEngineCache.getInstance()[MainActivity.overlayEngineId]!!)
        activityController.start().resume()
        // Delivers the startService intents and the binding that start and resume queued, and
        // prints the first report.
        pump()
        return this
    }

    /** Runs what is due on the main thread and hands started intents to the service. */
    fun pump() {
        // Repeats while a pass delivered an intent, because onStartCommand may post main-thread
        // work that starts more services; it ends only after a pass finds the queue empty.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var delivered = false
            while (true) {
                // nextStartedService removes the intent from Robolectric's queue, so each intent
                // is seen once.
                val intent = shadowOf(app).nextStartedService ?: break
                // Robolectric lists a bound intent with the started ones; the app binds with the
                // very intent it has just started the service with.
                if (startedServices.any { it === intent } && shadowOf(app).boundServiceConnections.size > binds) {
                    // Counting the connection means a later start with that same intent object is
                    // not taken for another bind unless boundServiceConnections has grown again.
                    binds++
                    print("service <- bindService")
                    continue
                }
                startedServices += intent
                print("service <- startService ${intent.action ?: "(no action)"}")
                // With no service the intent is still recorded and printed, and the safe call
                // skips its arguments, so startId does not advance.
                service?.onStartCommand(intent, 0, ++startId)
                delivered = true
            }
        } while (delivered)
        // Runs once, after the queue is drained, so a burst of starts leads to a single report.
        report()
    }

    /** Lets [millis] pass on the clock and in real time, so delayed and background work runs. */
    fun advance(millis: Long) {
        // Steps of at most 50 ms: for 120 ms they are 50, 50 and 20. Each step redraws the current
        // frame, sleeps so background threads get real time, moves the looper clock by the same
        // amount and then pumps.
        var left = millis
        while (left > 0) {
            val step = minOf(left, 50L)
            display()
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
            pump()
        }
    }

    /** Answers the screen-capture consent screen the app opened, as the system would. */
    fun consent(grant: Boolean) {
        // Removing the entry lets a screen be answered only once; a second consent prints that no
        // screen is open.
        val request = pendingResults.remove(RECORDER_REQUEST)
            ?: return print("no consent screen is open")
        // Granting returns RESULT_OK with the binder token in the media-projection extra; denying
        // returns RESULT_CANCELED with no data.
        val data = if (grant) Intent().putExtra(EXTRA_MEDIA_PROJECTION, projectionToken()) else null
        shadowOf(activity).receiveResult(request, if (grant) RESULT_OK else RESULT_CANCELED, data)
        pump()
    }

    /** Answers the overlay settings screen the app opened: the user allows or refuses. */
    fun overlaySettings(allow: Boolean) {
        val request = pendingResults.remove(OVERLAY_REQUEST)
            ?: return print("no overlay settings screen is open")
        // The permission is set before the result is delivered, so a check made while handling the
        // result already sees the answer; the code is RESULT_CANCELED either way, with no data.
        ShadowSettings.setCanDrawOverlays(allow)
        shadowOf(activity).receiveResult(request, RESULT_CANCELED, null)
        pump()
    }

    /** The views the service has added to the window manager. */
    private fun overlayWindows(): List<View> = service?.let {
        // Robolectric's window manager shadow keeps the views added through the service's window
        // manager; with no service the list is empty.
        Shadow.extract<ShadowWindowManagerImpl>(it.getSystemService(WindowManager::class.java)).views
    } ?: emptyList()

    /** A finger on the overlay window: a tap, or a drag by (dx, dy). */
    fun touchOverlay(dx: Float, dy: Float) {
        // Only the first overlay window is ever touched.
        val view = overlayWindows().firstOrNull() ?: return print("no overlay window")
        val time = SystemClock.uptimeMillis()
        // The finger goes down at (100, 100) in view coordinates. For drag 40 -25 it moves to
        // (140, 75) at 50 ms and lifts there at 100 ms; a tap has no MOVE and lifts where it went
        // down.
        val events = mutableListOf(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        if (dx != 0f || dy != 0f) {
            events += MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 100f + dx, 100f + dy, 0)
        }
        events += MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 100f + dx, 100f + dy, 0)
        events.forEach { view.dispatchTouchEvent(it) }
        pump()
    }

    /**
     * The display shows a [w] x [h] picture of one colour ("white", "#202020") until another is shown:
     * the image readers get a frame of it now and every 50 ms that [advance] lets pass, as a game redraws.
     */
    fun showFrame(w: Int, h: Int, colour: String) {
        // This only prints a note when no reader has a listener. The picture still becomes the
        // display's, so a capture started later gets it on the next advance.
        if (Screen.listeners.values.all { it == null }) print("no screen capture is running")
        val color = Color.parseColor(colour)
        // Replaces the previous picture; each call of display builds a new Frame.
        display = { Screen.show(Frame(w, h, color)) }
        display()
        pump()
    }

    /** Presses the guardian notification's button showing [text]; the system sends its PendingIntent. */
    fun pressButton(text: String) {
        // Notifications are tried in turn. An action titled text is used before a clickable view
        // in the layouts, a notification with neither is skipped, and the first match ends the
        // search.
        for (shown in shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications) {
            val action = shown.notification.actions?.firstOrNull { it.title.toString() == text }
            // Each RemoteViews is inflated into a new FrameLayout only so that its views can be
            // searched.
            val button = listOfNotNull(shown.notification.contentView, shown.notification.bigContentView)
                .firstNotNullOfOrNull { button(it.apply(app, FrameLayout(app)), text) }
            // A layout button's click hands its PendingIntent to the system, as the notification shade does.
            when {
                action != null -> action.actionIntent.send()
                button != null -> button.performClick()
                else -> continue
            }
            // Pumps and returns in one step, so at most one notification's button is pressed.
            return pump()
        }
        print("no notification button \"$text\" is shown")
    }

    // A depth-first search that skips an invisible view together with its whole subtree. It needs
    // an exact text match and a click listener, so a plain label with the same text is never
    // chosen.
    private fun button(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.hasOnClickListeners() && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it), text) }
        else -> null
    }

    /** The device turns to landscape or portrait; the running service hears of the new configuration. */
    fun rotate(landscape: Boolean) {
        // The "+" qualifiers change only the orientation and keep the other qualifiers; the
        // service gets the application's new configuration directly and is not restarted.
        RuntimeEnvironment.setQualifiers(if (landscape) "+land" else "+port")
        service?.onConfigurationChanged(app.resources.configuration)
        pump()
    }

    /** The user swipes the app's task away from Recents. */
    fun removeTask() {
        val service = service ?: return print("no service")
        // The activity's intent is passed as the removed task's root intent.
        service.onTaskRemoved(activity.intent)
        pump()
        // Read after pump, so any work the removal posted to the main thread has run first.
        if (shadowOf(service).isStoppedBySelf) print("service stopped itself")
    }

    /** A game is installed: the package manager knows its launcher activity. */
    fun install(packageName: String) {
        // The launcher is taken to be packageName.MainActivity, and the MAIN plus LAUNCHER filter
        // is what lets a launcher query for the package find it.
        val launcher = ComponentName(packageName, "$packageName.MainActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        print("installed $packageName")
    }

    /** A link the app's manifest claims is opened while the app runs: the activity, paused, gets it as a new intent. */
    fun openLink(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        // The query uses a copy limited to the app's own package, so only the app's filters count,
        // while the intent delivered keeps no package.
        if (app.packageManager.queryIntentActivities(Intent(intent).setPackage(app.packageName), 0).isEmpty()) {
            return print("no activity of the app opens $url")
        }
        // Pause, new intent, resume: the order Android uses when an activity already in front
        // receives a new intent.
        activityController.pause().newIntent(intent).resume()
        pump()
    }

    /** FCM delivers a message (its data as strings) to the messaging service the manifest declares. */
    fun push(data: Map<*, *>) = fcm(Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).apply {
        // Each message gets a new id from System.nanoTime. Every data value is turned into text
        // with toString, so numbers and nested maps reach the app as strings.
        putExtra("google.message_id", "m-${System.nanoTime()}")
        data.forEach { (key, value) -> putExtra(key.toString(), value.toString()) }
    })

    /** FCM hands the app a new registration token. */
    fun newToken(token: String) = fcm(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token))

    private fun fcm(intent: Intent) {
        // Always resolved with the messaging-event action, so a new token is delivered to the same
        // declared service as messages are.
        val declared = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.packageName)
        val name = app.packageManager.resolveService(declared, 0)?.serviceInfo?.name ?: return print("no FCM service")
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().startCommand(0, 1).destroy()
        pump()
    }

    /** Prints what Segment, Firebase Analytics and Airship received since the last call. */
    fun seen() {
        // poll empties the queue, so each Segment line prints once; the break inside the argument
        // leaves the loop before print runs on an empty queue.
        while (true) print("segment ${segmentEvents.poll() ?: break}")
        // The list is copied and only entries past firebaseSeen print: with 3 logged and
        // firebaseSeen 1, the last two print and firebaseSeen becomes 3.
        val firebase = FirebaseAnalytics.getInstance(app).loggedEvents.toList()
        firebase.drop(firebaseSeen).forEach { (name, params) ->
            print("firebase $name ${json(params?.let { p -> p.keySet().associateWith { p.get(it) } })}")
        }
        firebaseSeen = firebase.size
        val airship = UAirship.shared()
        airship.analytics.trackedScreens.drop(screensSeen).forEach { print("airship screen $it") }
        screensSeen = airship.analytics.trackedScreens.size
        // The Airship state is compared as one whole line, so it prints on the first call and
        // afterwards only when the named user, push token or channel id changes.
        val state = "named user ${airship.contact.namedUserId}, push token ${airship.pushManager.pushToken}, channel ${airship.channel.id}"
        if (state != airshipState) print("airship $state")
        airshipState = state
    }

    /** Keeps a line for each event Segment handles. */
    private inner class SegmentEvents : EventPlugin {
        /**
         * After plugins run once the event has passed Segment's earlier stages.
         */
        override val type = Plugin.Type.After
        override lateinit var analytics: com.segment.analytics.kotlin.core.Analytics
        /**
         * The event is returned unchanged, so Segment's handling is untouched. The queue is
         * concurrent so that execute and seen may run on different threads.
         */
        override fun execute(event: BaseEvent): BaseEvent = event.also {
            segmentEvents += when (it) {
                is TrackEvent -> "track ${it.event} ${it.properties}"
                is ScreenEvent -> "screen ${it.name} ${it.properties}"
                is IdentifyEvent -> "identify ${it.userId} ${it.traits}"
                else -> "${it.type}"
            }
        }
    }

    /** The token the consent screen hands back: a projection the system would run. */
    private fun projectionToken(): Binder {
        // A dynamic proxy answers every IMediaProjection method: those returning boolean get true,
        // those returning int get 0, and all others get null.
        val token = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
            when (m.returnType) {
                Boolean::class.javaPrimitiveType -> true
                Int::class.javaPrimitiveType -> 0
                else -> null
            }
        } as IMediaProjection
        // attachInterface makes queryLocalInterface for that descriptor return the proxy, so an
        // in-process asInterface on this binder gets the proxy itself.
        return Binder().apply { attachInterface(token, "android.media.projection.IMediaProjection") }
    }

    /** Prints the activities opened and every change of notifications and overlay windows. */
    private fun report() {
        while (true) {
            // For a plain start, a link prints its data and anything else prints its component
            // class; trim drops the blanks when the intent has neither action nor target.
            val opened = shadowOf(app).nextStartedActivity ?: break
            print("app opened ${opened.action ?: ""} ${opened.data ?: opened.component?.className ?: ""}".trim())
        }
        while (true) {
            // Every start for a result is stored by request code, and a later one with the same
            // code replaces the earlier. Only the two codes this Host can answer are announced;
            // other codes are kept silently.
            val forResult = shadowOf(activity).nextStartedActivityForResult ?: break
            pendingResults[forResult.requestCode] = forResult.intent
            when (forResult.requestCode) {
                RECORDER_REQUEST -> print("consent screen is open (answer: consent grant | consent deny)")
                OVERLAY_REQUEST -> print("overlay settings are open (answer: overlay allow | overlay refuse)")
            }
        }
        val manager = app.getSystemService(NotificationManager::class.java)
        // A notification is identified by its id and its description together, so one updated in
        // place prints as gone and then as new.
        val nowNotifications = shadowOf(manager).activeNotifications.map { "#${it.id} ${describe(it.notification)}" }
        (notifications - nowNotifications.toSet()).forEach { print("notification gone $it") }
        (nowNotifications - notifications.toSet()).forEach { print("notification $it") }
        notifications = nowNotifications
        // Windows have no id, so one that moves or resizes prints as gone and then as new.
        val nowWindows = overlayWindows().map { describe(it) }
        (windows - nowWindows.toSet()).forEach { print("overlay gone $it") }
        (nowWindows - windows.toSet()).forEach { print("overlay $it") }
        windows = nowWindows
    }

    // Title and text come from the standard extras keys. Each custom layout appears as its
    // resource entry name followed by its visible texts, and each action as a button part: title
    // "A" with one action "Stop" gives title="A" button "Stop".
    private fun describe(notification: android.app.Notification): String {
        val extras = notification.extras
        val parts = mutableListOf<String>()
        extras.getCharSequence("android.title")?.let { parts += "title=\"$it\"" }
        extras.getCharSequence("android.text")?.let { parts += "text=\"$it\"" }
        listOfNotNull(notification.contentView, notification.bigContentView).forEach { views ->
            val texts = try {
                texts(views.apply(app, FrameLayout(app)))
            } catch (e: Exception) {
                // A layout that fails to inflate prints as [?] and does not stop the report.
                listOf("?")
            }
            // texts is a List, so the part reads like the_layout["a", "b"].
            parts += "${app.resources.getResourceEntryName(views.layoutId)}$texts"
        }
        notification.actions?.forEach { parts += "button \"${it.title}\"" }
        return parts.joinToString(" ")
    }

    // Visible TextViews, each quoted, in depth-first order; a hidden parent hides all its
    // children, and Buttons count because Button is a TextView.
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf("\"${view.text}\"")
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun describe(view: View): String {
        // A view added without WindowManager.LayoutParams prints null for its position and size.
        val params = view.layoutParams as? WindowManager.LayoutParams
        val shown = if (view.visibility == View.VISIBLE) "shown" else "hidden"
        return "${view.javaClass.simpleName} $shown at ${params?.x},${params?.y} size ${params?.width}x${params?.height}" +
            texts(view).let { if (it.isEmpty()) "" else " $it" }
    }

    /** The screen: hands the frames a test shows to the app's image readers, as the display would. */
    @Implements(ImageReader::class)
    class Screen : ShadowImageReader() {
        /**
         * Robolectric injects the ImageReader this shadow belongs to, so listeners are keyed by
         * the real reader.
         */
        @RealObject
        private lateinit var reader: ImageReader

        @Implementation
        protected fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
            // The handler is ignored, so show calls listeners on its own thread. A null listener
            // is stored as null, which showFrame counts as no capture running.
            listeners[reader] = listener
        }

        /**
         * Hands out frames in the order they were queued and null once the shared queue is empty;
         * any reader may take any queued frame.
         */
        @Implementation
        protected fun acquireLatestImage(): Image? = frames.removeFirstOrNull()

        /** A closed reader gets no more frames. */
        @Implementation
        override fun close() {
            // Removing the reader before the shadow's own close means show never calls it again.
            listeners.remove(reader)
            super.close()
        }

        companion object {
            val listeners = mutableMapOf<ImageReader, ImageReader.OnImageAvailableListener?>()
            /**
             * One queue shared by all readers.
             */
            val frames = ArrayDeque<Image>()

            fun show(frame: Image) {
                // Iterates a copy, so a listener that closes its reader does not disturb the loop.
                // A frame is queued just before each listener is called, so with two listening
                // readers the same Frame is queued twice.
                listeners.toList().forEach { (reader, listener) ->
                    if (listener == null) return@forEach
                    frames += frame
                    listener.onImageAvailable(reader)
                }
            }
        }
    }

    /** One RGBA frame of a single colour; [rowStride] may claim rows longer than the pixels it holds. */
    class Frame(private val w: Int, private val h: Int, color: Int, private val rowStride: Int = w * 4) : Image() {
        /**
         * Each pixel is written as red, green, blue, then an alpha byte of -1 (0xFF). The buffer
         * is filled once here, 4 bytes per pixel, so 1280x720 takes 3,686,400 bytes.
         */
        private val pixels = ByteBuffer.allocate(w * h * 4).apply {
            repeat(w * h) { put(Color.red(color).toByte()).put(Color.green(color).toByte()).put(Color.blue(color).toByte()).put(-1) }
        }
        override fun getFormat() = 1
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun close() {}
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            override fun getRowStride() = this@Frame.rowStride
            // A pixel stride of 4 matches the four bytes written per pixel.
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = pixels
        })
    }

    /** The Dart side of one engine: its stream subscriptions and the calls it makes. */
    inner class Dart(val name: String, val engine: FlutterEngine) {
        val messenger = engine.dartExecutor.dartMessenger

        /**
         * Each event channel first gets a handler and then a listen call, as Dart's EventChannel
         * does. A null message prints as the end of the stream, and an error envelope prints its
         * code and message.
         */
        init {
            print("engine $name runs ${engine.dartExecutor.dartEntrypoint?.dartEntrypointFunctionName}")
            for (channel in EVENT_CHANNELS) {
                messenger.setMessageHandler(channel) { message, _ ->
                    val value = if (message == null) "(end of stream)" else try {
                        StandardMethodCodec.INSTANCE.decodeEnvelope(message)
                    } catch (e: FlutterException) {
                        "error ${e.code}: ${e.message}"
                    }
                    receive(channel, value)
                }
                // The reply to listen is dropped.
                call("listen", null, channel)
            }
            // Calls the app makes on Dart, and what it sends the overlay's Dart code.
            MethodChannel(messenger, GUARDIAN_CHANNEL).setMethodCallHandler { call, result ->
                receive(GUARDIAN_CHANNEL, "${call.method} ${json(call.arguments)}")
                // Every guardian call from the app succeeds with null, so the app never sees an
                // error or notImplemented from this side.
                result.success(null)
            }
            for (channel in listOf(MainActivity.overlayEntryChannel, MainActivity.overlayMessengerChannel, "flutter/lifecycle")) {
                messenger.setMessageHandler(channel) { message, reply ->
                    receive(channel, decode(message))
                    reply.reply(null)
                }
            }
        }

        private fun receive(channel: String, value: Any?) {
            val message = Message(name, channel, value)
            received += message
            print("$message")
        }

        /** Calls a method on a channel as Dart does and describes the reply. */
        fun call(method: String, arguments: Any?, channel: String = GUARDIAN_CHANNEL): String {
            // reply changes only if the handler answers before invokeMethod returns; an answer
            // that comes later leaves "no reply".
            var reply = "no reply"
            MethodChannel(messenger, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    reply = "reply ${json(result)}"
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply = "error $errorCode: $errorMessage"
                }

                override fun notImplemented() {
                    reply = "not implemented"
                }
            })
            return reply
        }

        /** Sends a Pigeon AnalyticsAPI message, its arguments a list, and returns the reply. */
        fun pigeon(method: String, arguments: List<Any?>): Any? {
            // The arguments are copied into an ArrayList, which the standard codec writes as a
            // list; as with call, only a reply given before send returns is seen.
            var reply: Any? = "no reply"
            BasicMessageChannel(messenger, "dev.flutter.pigeon.AnalyticsAPI.$method", StandardMessageCodec.INSTANCE)
                .send(ArrayList(arguments)) { reply = it }
            return reply
        }
    }

    companion object {
        const val GUARDIAN_CHANNEL = "dorrilix.com/guardian"
        const val ANALYTICS_CHANNEL = "dorrilix.com/analytics"
        const val STATUS_CHANNEL = "dorrilix.com/guardianStatus"
        const val PERMISSION_CHANNEL = "dorrilix.com/recorderPermission"
        const val OVERLAY_PERMISSION_CHANNEL = "dorrilix.com/overlayPermissionStatusChannel"
        const val OVERLAY_EVENT_CHANNEL = "dorrilix.com/guardianEvents"
        const val REFERRAL_CHANNEL = "dorrilix.com/referralLink"
        /**
         * The streams each Dart object subscribes to when it is constructed.
         */
        val EVENT_CHANNELS = listOf(
            STATUS_CHANNEL, PERMISSION_CHANNEL, OVERLAY_PERMISSION_CHANNEL, OVERLAY_EVENT_CHANNEL, REFERRAL_CHANNEL
        )
        /**
         * The request codes that report and the answer methods use as pendingResults keys.
         */
        const val RECORDER_REQUEST = 1
        const val OVERLAY_REQUEST = 2
        /**
         * The same values as Activity.RESULT_OK and Activity.RESULT_CANCELED.
         */
        private const val RESULT_OK = -1
        private const val RESULT_CANCELED = 0
        private const val EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION"

        /** A message of unknown format: a method call, a standard-codec value or UTF-8 text. */
        private fun decode(message: ByteBuffer?): Any? {
            // Tries a method call first, then a plain codec value, then text. Each attempt reads a
            // duplicate, so a failed attempt leaves the position for the next; bytes that neither
            // codec accepts come back as a UTF-8 string.
            if (message == null) return null
            return try {
                StandardMethodCodec.INSTANCE.decodeMethodCall(message.duplicate()).let { "${it.method} ${json(it.arguments)}" }
            } catch (e: RuntimeException) {
                try {
                    StandardMessageCodec.INSTANCE.decodeMessage(message.duplicate())
                } catch (e: RuntimeException) {
                    val bytes = ByteArray(message.remaining()).also { message.duplicate().get(it) }
                    String(bytes, StandardCharsets.UTF_8)
                }
            }
        }

        /**
         * JSON enough for printing: strings escape only backslash and quote, map keys become
         * strings, and byte arrays show only their size. Everything else uses toString, so mapOf(1
         * to listOf("a", null)) gives {"1":["a",null]}.
         */
        fun json(value: Any?): String = when (value) {
            null -> "null"
            is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${json(it.key.toString())}:${json(it.value)}" }
            is List<*> -> value.joinToString(",", "[", "]") { json(it) }
            is ByteArray -> "<${value.size} bytes>"
            else -> value.toString()
        }
    }
}
