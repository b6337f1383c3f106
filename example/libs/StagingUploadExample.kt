package libs

import android.app.Application
import android.net.Uri
import app.staging.StagingUploader
import com.facebook.FacebookException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** mvn -q -B test -Dtest=StagingUploadExample -Dbuild.dir=/tmp/build-NAME */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StagingUploadExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "shot.png").apply { writeBytes(ByteArray(16)) }
        for (uri in listOf(Uri.fromFile(file), Uri.parse("content://media/external/images/media/7"), Uri.parse("https://example.com/a.png"))) {
            try {
                val request = StagingUploader.stageImage(null, uri, null)
                println("$uri -> ${request.httpMethod} ${request.graphPath} ${request.parameters}")
            } catch (e: FacebookException) {
                println("$uri -> ${e.message}")
            }
        }
    }
}
