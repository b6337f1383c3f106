/*
 * Sends a caught exception to Firebase Crashlytics as a non-fatal report, along with a note on
 * when it happened, and prints its stack trace locally.
 */
package analytics

import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashReporter {
    companion object {
        fun logException(exception: Throwable, happenedWhen: String) {
            val firebaseCrashlytics = FirebaseCrashlytics.getInstance()
            // This is logged before recordException so that the note is included with the report.
            firebaseCrashlytics.log("Exception when $happenedWhen")
            firebaseCrashlytics.recordException(exception)
            exception.printStackTrace()
        }
    }
}
