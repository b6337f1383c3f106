/*
 * Tests three activity-result contracts (single permission, several permissions, and a plain
 * start-for-result) under Robolectric, each through createIntent, getSynchronousResult and
 * parseResult. Permission grants are made on the application's shadow, so within one test each
 * grant stays in force for the checks after it. The answer helper builds the result Intent that
 * the permission screen would send back, which lets each parseResult check feed chosen or missing
 * extras. The tests show that a result only counts when the result code is RESULT_OK and every
 * expected extra is present.
 */
package contract

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContractsTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Builds a permission answer with the extras under the androidx key names; a null argument
     * leaves that extra out, so the tests can feed answers that lack names or grants.
     */
    private fun answer(names: Array<String>?, grants: IntArray?) = Intent().apply {
        names?.let { putExtra("androidx.activity.result.contract.extra.PERMISSIONS", it) }
        grants?.let { putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", it) }
    }

    @Test
    fun requestPermission() {
        val contract = RequestPermission()
        val intent = contract.createIntent(app, CAMERA)
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", intent.action)
        assertArrayEquals(arrayOf(CAMERA), intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS"))

        // Null means the contract must launch the request; once the permission is granted it
        // answers at once with true and nothing is launched.
        assertNull(contract.getSynchronousResult(app, CAMERA))
        shadowOf(app).grantPermissions(CAMERA)
        assertEquals(true, contract.getSynchronousResult(app, CAMERA)?.value)

        assertEquals(true, contract.parseResult(Activity.RESULT_OK, answer(arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))))
        assertEquals(false, contract.parseResult(Activity.RESULT_OK, answer(arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))))
        // A cancelled result gives false even though the extras report a grant, so the result code
        // is checked before the grants are read.
        assertEquals(false, contract.parseResult(Activity.RESULT_CANCELED, answer(arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))))
        // A missing Intent, or one with no grant array, gives false rather than an exception.
        assertEquals(false, contract.parseResult(Activity.RESULT_OK, null))
        assertEquals(false, contract.parseResult(Activity.RESULT_OK, answer(arrayOf(CAMERA), null)))
    }

    @Test
    fun requestMultiplePermissions() {
        val contract = RequestMultiplePermissions()
        val both = arrayOf(CAMERA, RECORD_AUDIO)
        assertArrayEquals(both, contract.createIntent(app, both)
            .getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS"))

        // An empty request is answered at once with an empty map, so nothing is launched for it.
        assertEquals(emptyMap<String, Boolean>(), contract.getSynchronousResult(app, emptyArray())?.value)
        shadowOf(app).grantPermissions(CAMERA)
        // With only one of the two permissions granted the result is still null: only a request
        // that is granted in full skips the launch.
        assertNull(contract.getSynchronousResult(app, both))
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        assertEquals(mapOf(CAMERA to true, RECORD_AUDIO to true), contract.getSynchronousResult(app, both)?.value)

        // Names and grant codes are paired by index, so the second name takes the second code,
        // which here is DENIED.
        assertEquals(mapOf(CAMERA to true, RECORD_AUDIO to false),
            contract.parseResult(Activity.RESULT_OK, answer(both, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))))
        // For every faulty answer (cancelled, no Intent, no grants, no names) the result is an
        // empty map rather than a partial one.
        assertEquals(emptyMap<String, Boolean>(),
            contract.parseResult(Activity.RESULT_CANCELED, answer(both, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))))
        assertEquals(emptyMap<String, Boolean>(), contract.parseResult(Activity.RESULT_OK, null))
        assertEquals(emptyMap<String, Boolean>(), contract.parseResult(Activity.RESULT_OK, answer(both, null)))
        assertEquals(emptyMap<String, Boolean>(), contract.parseResult(Activity.RESULT_OK, answer(null, intArrayOf(PERMISSION_GRANTED))))
    }

    @Test
    fun startIntentForResult() {
        val contract = StartIntentForResult()
        val input = Intent("pick")
        // createIntent returns the input Intent itself, not a copy, and no answer is ever
        // synchronous.
        assertSame(input, contract.createIntent(app, input))
        assertNull(contract.getSynchronousResult(app, input))

        val data = Intent().putExtra("picked", 3)
        val ok = contract.parseResult(Activity.RESULT_OK, data)
        assertEquals(Activity.RESULT_OK, ok.resultCode)
        assertSame(data, ok.data)
        // A null data Intent stays null in the result, next to the result code.
        val cancelled = contract.parseResult(Activity.RESULT_CANCELED, null)
        assertEquals(Activity.RESULT_CANCELED, cancelled.resultCode)
        assertNull(cancelled.data)
    }
}
