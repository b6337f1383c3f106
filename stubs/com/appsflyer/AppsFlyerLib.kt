// Stand-in for AppsFlyer's SDK entry point (com.appsflyer:af-android-sdk), an ad-attribution
// service that can't be reached here. It keeps its setup (dev key, OneLink template id, start) and
// delivers deep links to the subscribed listener: once started, like the SDK, the link of each
// activity's intent when the activity resumes, and those handed in through performOnDeepLinking.
package com.appsflyer

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult

class AppsFlyerLib private constructor() {
    var devKey: String? = null
        private set
    var isDebug = false
        private set
    var isStarted = false
        private set
    internal var appInviteOneLinkId: String? = null
        private set
    private var deepLinkListener: DeepLinkListener? = null

    fun setDebugLog(shouldEnable: Boolean) {
        isDebug = shouldEnable
    }

    fun setAppInviteOneLink(oneLinkId: String) {
        appInviteOneLinkId = oneLinkId
    }

    fun subscribeForDeepLink(listener: DeepLinkListener) {
        deepLinkListener = listener
    }

    /**
     * Keeps only the key: the conversion listener and context are ignored, unlike the SDK, which
     * delivers install conversion data to that listener.
     */
    fun init(key: String, conversionListener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        devKey = key
        return this
    }

    fun start(context: Context) {
        // Only sets the started flag and watches activities, whereas the SDK's start also reports
        // the launch to AppsFlyer's servers.
        isStarted = true
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(LinkWatcher())
    }

    /** Resolves the link an activity resumes with: its launch intent, or the one onNewIntent set. */
    private inner class LinkWatcher : Application.ActivityLifecycleCallbacks {
        /** The intent last resolved, so that a resume with no new intent resolves nothing again. */
        private var resolved: Intent? = null

        override fun onActivityResumed(activity: Activity) {
            val intent = activity.intent
            if (intent?.data == null || intent === resolved) return
            resolved = intent
            performOnDeepLinking(intent, activity)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /** Resolves the link the app was opened with (the intent's data) and hands it to the listener. */
    fun performOnDeepLinking(intent: Intent, context: Context) {
        val listener = deepLinkListener ?: return
        val uri = intent.data
        val result = when {
            devKey == null -> DeepLinkResult(DeepLinkResult.Status.ERROR, DeepLinkResult.Error.DEVELOPER_ERROR, null)
            uri == null || uri.queryParameterNames.isEmpty() -> DeepLinkResult(DeepLinkResult.Status.NOT_FOUND, null, null)
            else -> DeepLinkResult(
                DeepLinkResult.Status.FOUND,
                null,
                DeepLink(uri.queryParameterNames.associateWith { uri.getQueryParameter(it) }, false)
            )
        }
        listener.onDeepLinking(result)
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}

/** Install-attribution callbacks; the app registers none. */
interface AppsFlyerConversionListener

class CreateOneLinkHttpTask {
    interface ResponseListener {
        fun onResponse(oneLinkUrl: String?)
        fun onResponseError(error: String?)
    }
}
