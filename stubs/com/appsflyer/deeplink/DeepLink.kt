// Stand-in for AppsFlyer's deep link types (com.appsflyer:af-android-sdk): the listener that
// subscribeForDeepLink takes, the result it gets and the resolved link's values.
package com.appsflyer.deeplink

fun interface DeepLinkListener {
    fun onDeepLinking(deepLinkResult: DeepLinkResult)
}

class DeepLinkResult(val status: Status, val error: Error?, deepLink: DeepLink?) {
    // As in the SDK, the link is only there when the status is FOUND.
    val deepLink: DeepLink = deepLink ?: DeepLink(emptyMap(), null)

    enum class Status { FOUND, NOT_FOUND, ERROR }
    enum class Error { TIMEOUT, NETWORK, HTTP_STATUS_CODE, UNEXPECTED, DEVELOPER_ERROR }
}

class DeepLink(private val values: Map<String, String?>, val isDeferred: Boolean?) {
    val deepLinkValue: String?
        get() = getStringValue("deep_link_value")

    fun getStringValue(key: String): String? = values[key]

    override fun toString(): String = values.toString()
}
