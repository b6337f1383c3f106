// Stand-in for AppsFlyer's user-invite links (com.appsflyer:af-android-sdk). The SDK asks
// AppsFlyer's servers for a OneLink; here the link is built from the parameters given: the brand
// domain (or the default OneLink domain), the app's OneLink template id, the campaign, the channel
// and every added parameter.
package com.appsflyer.share

import android.content.Context
import android.net.Uri
import com.appsflyer.AppsFlyerLib
import com.appsflyer.CreateOneLinkHttpTask

object ShareInviteHelper {
    @JvmStatic
    fun generateInviteUrl(context: Context): LinkGenerator = LinkGenerator()
}

class LinkGenerator internal constructor() {
    private var brandDomain: String? = null
    private var campaign: String? = null
    private var channel: String? = null
    private val parameters = linkedMapOf<String, String>()

    fun setBrandDomain(domain: String): LinkGenerator = apply { brandDomain = domain }

    fun addParameter(key: String, value: String): LinkGenerator = apply { parameters[key] = value }

    fun setCampaign(campaign: String): LinkGenerator = apply { this.campaign = campaign }

    fun setChannel(channel: String): LinkGenerator = apply { this.channel = channel }

    fun generateLink(context: Context, listener: CreateOneLinkHttpTask.ResponseListener) {
        val oneLinkId = AppsFlyerLib.getInstance().appInviteOneLinkId
        if (oneLinkId.isNullOrEmpty()) {
            listener.onResponseError("No OneLink template id set (setAppInviteOneLink)")
            return
        }
        val builder = Uri.Builder().scheme("https").authority(brandDomain ?: "app.onelink.me")
            .appendPath(oneLinkId)
            .appendQueryParameter("pid", "af_app_invites")
        campaign?.let { builder.appendQueryParameter("c", it) }
        channel?.let { builder.appendQueryParameter("af_channel", it) }
        parameters.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        // The listener is called before generateLink returns, whereas the SDK answers only after
        // its request to AppsFlyer's servers has completed.
        listener.onResponse(builder.build().toString())
    }
}
