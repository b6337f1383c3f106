// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which needs Google
// Play services and the Google Services configuration. It keeps the log lines and the recorded
// exceptions, and writes each to the Android log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    val logs = mutableListOf<String>()
    val recordedExceptions = mutableListOf<Throwable>()

    fun log(message: String) {
        Log.i(TAG, message)
        // Every line is kept, while Crashlytics keeps only the last 64 kB of log lines.
        logs.add(message)
    }

    fun recordException(throwable: Throwable) {
        Log.w(TAG, "Recorded exception", throwable)
        recordedExceptions.add(throwable)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
