// Stand-in for Airship's Analytics (com.urbanairship.android:urbanairship-core): keeps the screens
// tracked, the last one being the current screen.
package com.urbanairship.analytics

class Analytics {
    val trackedScreens = mutableListOf<String>()

    fun trackScreen(screen: String?) {
        screen?.let { trackedScreens.add(it) }
    }
}
