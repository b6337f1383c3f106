package libs

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import app.device.ActivityCallbacks
import app.device.deviceId
import app.device.hasPermission
import app.device.toHexString
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import app.device.referrer as referrerOf
import app.device.versionCode as versionCodeOf

/** mvn -q -B test -Dtest=DeviceHelpersExample -Dbuild.dir=/tmp/build-NAME */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceHelpersExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        println("deviceId: " + deviceId())
        println("hash hex: " + byteArrayOf(0x12, -0x2, 0x7f).toHexString())
        shadowOf(app).grantPermissions(CAMERA)
        println("CAMERA: " + hasPermission(app, CAMERA) + ", RECORD_AUDIO: " + hasPermission(app, RECORD_AUDIO))
        println("versionCode: " + app.packageManager.getPackageInfo(app.packageName, 0).versionCodeOf)
        val intent = Intent().putExtra(Intent.EXTRA_REFERRER, Uri.parse("https://example.com/invite"))
        val activity = Robolectric.buildActivity(Activity::class.java, intent).setup().get()
        println("referrer: " + activity.referrerOf)
        val callbacks = object : ActivityCallbacks {
            override fun onActivityResumed(activity: Activity?) = println("resumed: $activity")
        }
        callbacks.onActivityCreated(activity, null) // the others do nothing
        callbacks.onActivityResumed(activity)
    }
}
