/*
 * Checks that CrashReporter.logException both writes a context line to Crashlytics and records the
 * exception, reading both back from the Crashlytics instance.
 */
package analytics

import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    @Test
    fun anExceptionIsLoggedWithWhenItHappenedAndRecorded() {
        val exception = IllegalStateException("no link")
        CrashReporter.logException(exception, "opening deep link shop")
        val crashlytics = FirebaseCrashlytics.getInstance()
        // The log line is "Exception when " followed by the context text.
        assertEquals("Exception when opening deep link shop", crashlytics.logs.last())
        // assertSame: what was recorded is the very instance passed in, not a copy or wrapper.
        assertSame(exception, crashlytics.recordedExceptions.last())
    }
}
