/*
 * Creates the app's process-wide analytics, referral and preference handles once at startup and
 * exposes them through companion-object lateinit fields. Segment is built first and given its
 * plugins. AppsFlyer then gets its deep-link listener before init and start. Firebase and two
 * preference files come last. Reading any of these fields before onCreate has assigned it throws
 * UninitializedPropertyAccessException.
 */
package com.dorrilix.k2

import android.content.Context
import android.content.SharedPreferences

import analytics.ReferralLinkManager
import analytics.ReferrerPlugin

import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.dorrilix.k2.prod.R
import com.segment.analytics.kotlin.android.Analytics
import com.segment.analytics.kotlin.core.Analytics as SegmentAnalytics

import deeplink.DeepLinkHandler
import base.BaseApplication
import plugins.SegmentPlugin

class Application: BaseApplication() {
    /**
     * Shared by the whole process and assigned only in onCreate.
     */
    companion object {
        lateinit var segmentAnalytics: SegmentAnalytics
        lateinit var firebaseAnalytics: FirebaseAnalytics
        lateinit var sharedPreferences: SharedPreferences
        lateinit var flutterSharedPreferences: SharedPreferences
        lateinit var appsFlyerUtil: ReferralLinkManager
    }

    override fun onCreate() {
        super.onCreate()

        segmentAnalytics = Analytics(getString(R.string.segment_write_key), this) {
            trackApplicationLifecycleEvents = true
            trackDeepLinks = true
            collectDeviceId = true
            // Segment holds every event until its settings fetch ends; these hosts let it end at once.
            cdnHost = getString(R.string.segment_cdn_host)
            apiHost = getString(R.string.segment_api_host)
        }
        segmentAnalytics.add(SegmentPlugin())
        segmentAnalytics.add(DeepLinkHandler(this))
        segmentAnalytics.add(ReferrerPlugin(this))

        // This must be created before the subscribeForDeepLink call below, because that call takes
        // a listener from this object.
        appsFlyerUtil = ReferralLinkManager(this, getString(R.string.appsflyer_brand_link))
        
        // AppsFlyer setup
        val appsFlyerLib = AppsFlyerLib.getInstance()
        appsFlyerLib.setDebugLog(true)
        appsFlyerLib.setAppInviteOneLink(getString(R.string.appsflyer_one_link_template_id))
        appsFlyerLib.subscribeForDeepLink(appsFlyerUtil.DeepLinkListener())
        appsFlyerLib.init(getString(R.string.appsflyer_dev_key), null, this)
        appsFlyerLib.start(this)
        
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        sharedPreferences = getSharedPreferences("imbr_guardian_preferences", Context.MODE_PRIVATE)
        // This is the file that the Flutter shared_preferences plugin writes, so native code can
        // read values set from Dart.
        flutterSharedPreferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    }
}
