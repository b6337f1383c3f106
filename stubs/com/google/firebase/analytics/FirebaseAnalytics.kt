// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which needs Google Play
// services and the Google Services configuration. It keeps what it is given: the logged events, the
// user id and the user properties.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    val loggedEvents = mutableListOf<Pair<String, Bundle?>>()
    var userId: String? = null
        private set
    val userProperties = mutableMapOf<String, String?>()

    fun logEvent(name: String, params: Bundle?) {
        // Every name is kept as given, while Firebase drops events whose names break its rules,
        // such as reserved prefixes or too many characters.
        loggedEvents.add(name to params)
    }

    fun setUserId(id: String?) {
        userId = id
    }

    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    /** Clears the user data kept for this app instance. */
    fun resetAnalyticsData() {
        userId = null
        userProperties.clear()
    }

    companion object {
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics =
            instance ?: FirebaseAnalytics().also { instance = it }
    }
}
