/*
 * Bridges Segment to AppsFlyer for deep links: every event passing through Segment reaches this
 * plugin, which picks out the deep-link Track event and asks AppsFlyer to resolve its url.
 * Resolution results go to whatever listener was subscribed with AppsFlyer, not back through this
 * plugin, and every event is returned untouched.
 */
package deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLinkListener
import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.TrackEvent
import com.segment.analytics.kotlin.core.platform.Plugin
import com.segment.analytics.kotlin.core.utilities.getString

/**
 * Segment tracks the links the app is opened with as "Deep Link Opened" (trackDeepLinks); each one
 * is handed to AppsFlyer to resolve, and AppsFlyer gives the result to its DeepLinkCallback.
 */
class DeepLinkHandler(private val context: Context) : Plugin {
    /**
     * Enrichment plugins run before destination plugins, so AppsFlyer is asked to resolve the link
     * while the event is still on its way to the destinations.
     */
    override val type = Plugin.Type.Enrichment
    /**
     * Set by Segment when the plugin is added; execute does not use it.
     */
    override lateinit var analytics: Analytics

    /** The listener AppsFlyer's subscribeForDeepLink takes. */
    interface DeepLinkCallback : DeepLinkListener

    override fun execute(event: BaseEvent): BaseEvent {
        // Only a Track event with exactly this name qualifies; other events, and this one without
        // a string url property, pass through with no AppsFlyer call.
        if (event is TrackEvent && event.event == "Deep Link Opened") {
            event.properties.getString("url")?.let {
                // The url is wrapped in an ACTION_VIEW intent because performOnDeepLinking takes
                // the link as an intent's data, together with a context.
                AppsFlyerLib.getInstance().performOnDeepLinking(Intent(Intent.ACTION_VIEW, Uri.parse(it)), context)
            }
        }
        return event
    }
}
