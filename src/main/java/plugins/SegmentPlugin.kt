/*
 * Logging-only Segment plugin that returns each event unchanged, so it never alters what the
 * destinations receive.
 */
package plugins

import android.util.Log

import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.platform.Plugin

/**
 * Runs after every destination and writes each event Segment handled to the debug log.
 */
class SegmentPlugin : Plugin {
    override val type = Plugin.Type.After
    override lateinit var analytics: Analytics

    override fun execute(event: BaseEvent): BaseEvent {
        // Logs under the tag SegmentPlugin, giving the event type and the event's full string
        // form.
        Log.d("SegmentPlugin", "${event.type} event handled: $event")
        return event
    }
}
