package analytics

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat
import com.appsflyer.CreateOneLinkHttpTask
import com.appsflyer.deeplink.DeepLinkResult
import com.appsflyer.share.ShareInviteHelper

import deeplink.DeepLinkHandler
import io.flutter.plugin.common.EventChannel

/**
 * Builds invite links and forwards each result to the Flutter event stream held in eventSink.
 */
class ReferralLinkManager(applicationContext: Context, private val brandLink: String) {

    private val context = applicationContext
    private val listener = LinkResponseListener()
    val referrerDeeplinkListener = LinkStreamHandler()
    private var eventSink: EventChannel.EventSink? = null
    var referralCode = ""
    var deepLinkScreen = ""

    // Generate a referral link for the given code
    fun generateDeepLink(code: String) {
        val generator = ShareInviteHelper.generateInviteUrl(context)
        if (brandLink.isNotEmpty()) {
            generator.setBrandDomain(brandLink)
        }
        generator.addParameter("deep_link_value", "home") // Where to go after open
        generator.addParameter("deep_link_sub2", code)
        generator.addParameter("af_sub1", code)
        // DeepLinkListener reads this same key back, so renaming it here stops referrer capture.
        generator.addParameter("referrer_code", code)
        generator.setCampaign("user_referral")
        generator.setChannel("mobile_share")
        generator.generateLink(context, listener)
    }

    // Pass the generated link on to the event sink
    inner class LinkResponseListener : CreateOneLinkHttpTask.ResponseListener {
        private fun deliverSuccess(link: String?) {
            // With no subscriber yet the sink is null and the link is silently discarded.
            eventSink?.success(link)
        }

        private fun deliverError(reason: String?) {
            // The first argument is the error code the Flutter side receives; a null reason prints
            // as "null".
            eventSink?.error("could_not_create_referral_link", "Could not create referral link (reason: $reason)", null)
        }

        override fun onResponse(link: String?) {
            Log.d(TAG, "Referral link generated: $link")
            // Run on main thread
            // Flutter requires EventSink calls on the main thread; posting keeps delivery there
            // whatever thread this callback runs on.
            Handler(Looper.getMainLooper()).post { deliverSuccess(link) }
        }

        override fun onResponseError(error: String?) {
            Log.d(TAG, "Referral link generation failed: $error")
            // Run on main thread
            Handler(Looper.getMainLooper()).post { deliverError(error) }
        }
    }

    // Handle the deep link data that has been passed to our app
    inner class DeepLinkListener : DeepLinkHandler.DeepLinkCallback {

        private val tag: String? = DeepLinkListener::class.java.canonicalName

        init {
            Log.d(tag, "AppsFlyerDeepLinkListener initialised")
        }

        override fun onDeepLinking(deepLinkResult: DeepLinkResult) {
            when (deepLinkResult.status) {
                DeepLinkResult.Status.FOUND -> {
                    Log.d(tag, "Deep link found")
                }
                DeepLinkResult.Status.NOT_FOUND -> {
                    Log.d(tag, "Deep link not found")
                    // Not finding a link is a normal outcome, so nothing is reported.
                    return
                }
                else -> {
                    // Any other status counts as a failure; a null error becomes the text "null".
                    CrashReporter.logException(
                        Exception(deepLinkResult.error.toString()),
                        "getting appsflyer deep link status"
                    )
                    return
                }
            }

            // Deep link objects
            val deepLink = deepLinkResult.deepLink
            // If logging the deep link object throws, handling stops once the exception is
            // recorded.
            try {
                Log.d(tag, "The DeepLink data is: $deepLink")
            } catch (e: Exception) {
                CrashReporter.logException(e, "getting appsflyer deep link obj")
                return
            }

            // Are we dealing with a deferred deep link?
            val deepLinkMessage = if (deepLink.isDeferred!!) {
                "This is a deferred deep link"
            } else {
                "This is a direct deep link"
            }
            Log.d(tag, deepLinkMessage)

            // Try to get a referrer code from the deep link object
            deepLink.getStringValue("referrer_code")?.let {
                // A non-blank referrer code ends handling here, so the deep link value is then
                // neither opened nor stored; null or blank codes fall through.
                if (it.isNotBlank()) {
                    Log.d(tag, "Referrer code is $it")
                    referralCode = it
                    return
                } else {
                    Log.d(tag, "Referrer code not available")
                }
            }

            // Try to redirect the user to the deep link URL
            deepLink.deepLinkValue?.let {
                Log.d(tag, "Deep link value is $it")
                try {
                    val deepLinkIntent = Intent(Intent.ACTION_VIEW)
                    deepLinkIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                    deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    deepLinkIntent.data = Uri.parse("imbr://open/$it")
                    ContextCompat.startActivity(context, deepLinkIntent, null)
                } catch (e: Exception) {
                    // A failed launch is only recorded; the value is still stored below.
                    CrashReporter.logException(e, "opening deep link $it")
                }
                // Store the deep link value in a property so it can be picked up later
                deepLinkScreen = it
            }
        }
    }

    // Store reference to event sink to pass on callback from createOneLinkHttpTask
    inner class LinkStreamHandler : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            // Each new subscription replaces the previous sink; cancelling leaves it set.
            eventSink = events
        }

        override fun onCancel(arguments: Any?) {}
    }

    companion object {
        private val TAG: String = ReferralLinkManager::class.java.canonicalName
    }
}
