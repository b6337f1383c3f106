/*
 * Checks how StagingUploader.stageImage builds a Graph API POST to me/staging_resources for an
 * image Uri. A file Uri is opened at once and attached as a file descriptor, while a content Uri
 * is attached as the Uri itself, both as image/png. Other schemes are refused.
 */
package app.staging

import android.app.Application
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StagingUploaderTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * The image travels in the request parameters under "file", as a resource paired with its MIME
     * type.
     */
    private fun attachment(request: GraphRequest) =
        request.parameters.getParcelable<GraphRequest.ParcelableResourceWithMimeType<*>>("file")!!

    @Test
    fun stagesAFileUri() {
        // Three bytes, so the attached descriptor must report size 3.
        val file = File(app.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The other two arguments are null; the request is built but never executed.
        val request = StagingUploader.stageImage(null, Uri.fromFile(file), null)
        assertEquals("me/staging_resources", request.graphPath)
        assertEquals(HttpMethod.POST, request.httpMethod)
        val attached = attachment(request)
        assertEquals("image/png", attached.mimeType)
        assertEquals(3L, (attached.resource as ParcelFileDescriptor).statSize)

        // A missing file fails during staging, since the file is opened to make the descriptor.
        assertThrows(FileNotFoundException::class.java) {
            StagingUploader.stageImage(null, Uri.fromFile(File(app.cacheDir, "missing.png")), null)
        }
    }

    @Test
    fun stagesAContentUri() {
        val uri = Uri.parse("content://media/external/images/media/7")
        val request = StagingUploader.stageImage(null, uri, null)
        assertEquals("me/staging_resources", request.graphPath)
        assertEquals(HttpMethod.POST, request.httpMethod)
        // A content Uri is attached as is, without being opened.
        assertEquals(uri, attachment(request).resource)
        assertEquals("image/png", attachment(request).mimeType)
    }

    @Test
    fun rejectsOtherSchemes() {
        val e = assertThrows(FacebookException::class.java) {
            StagingUploader.stageImage(null, Uri.parse("https://example.com/shot.png"), null)
        }
        // Any scheme besides file and content fails with this message.
        assertEquals("The image Uri must be either a file:// or content:// Uri", e.message)
    }
}
