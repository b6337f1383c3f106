package analytics

import android.content.Context

import com.dorrilix.k2.Application
import com.dorrilix.k2.prod.R
import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.platform.Plugin
import com.segment.analytics.kotlin.core.utilities.putAll
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Once an AppsFlyer invite link has given a referrer code, every event carries it as the
 * context's referrer.
 */
class ReferrerPlugin(private val context: Context) : Plugin {
    override val type = Plugin.Type.Enrichment
    override lateinit var analytics: Analytics

    override fun execute(event: BaseEvent): BaseEvent {
        val code = Application.appsFlyerUtil.referralCode
        if (code.isNotBlank()) {
            event.context = buildJsonObject {
                putAll(event.context)
                putJsonObject("referrer") {
                    put("type", "appsflyer")
                    put("id", code)
                    put("link", context.getString(R.string.appsflyer_brand_link))
                }
            }
        }
        return event
    }
}
