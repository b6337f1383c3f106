package libs

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import contract.RequestMultiplePermissions
import contract.RequestPermission
import contract.StartIntentForResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** mvn -q -B test -Dtest=PermissionContractsExample -Dbuild.dir=/tmp/build-NAME */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PermissionContractsExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(CAMERA)
        val request = RequestMultiplePermissions()
        val names = arrayOf(CAMERA, RECORD_AUDIO)
        println("launch: " + request.createIntent(app, names).action)
        println("at once: " + request.getSynchronousResult(app, names)?.value)
        // The system's answer, as the permission screen returns it.
        val answer = Intent().putExtra("androidx.activity.result.contract.extra.PERMISSIONS", names)
            .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        println("answer: " + request.parseResult(Activity.RESULT_OK, answer))
        println("camera at once: " + RequestPermission().getSynchronousResult(app, CAMERA)?.value)
        println("audio: " + RequestPermission().parseResult(Activity.RESULT_OK, answer))
        println("intent result: " + StartIntentForResult().parseResult(Activity.RESULT_CANCELED, null))
    }
}
