/*
 * Builds, without sending, POST requests to the me/staging_resources Graph path that attach an
 * image as the "file" parameter with MIME type image/png. stageImage accepts a file or content URI
 * and hands file URIs to stageFile, which opens the file read-only; callers must execute the
 * returned request themselves.
 */
package app.staging

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.internal.Utility
import java.io.File
import java.io.FileNotFoundException

object StagingUploader {
  @JvmStatic
  @Throws(FileNotFoundException::class)
  fun stageImage(token: AccessToken?, imageUri: Uri, callback: GraphRequest.Callback?): GraphRequest {
    val imagePath = imageUri.path
    // A file URI whose path is null skips this branch and falls through to the content check
    // below.
    if (Utility.isFileUri(imageUri) && imagePath != null) { // file uri
      val fileToUpload = File(imagePath)
      return stageFile(token, fileToUpload, callback)
    }
    if (!Utility.isContentUri(imageUri)) {
      throw FacebookException("The image Uri must be either a file:// or content:// Uri")
    }
    // Content URIs are attached by URI rather than opened here, and the MIME type stays image/png
    // whatever the real format.
    val attachment = GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png")
    val params = Bundle(1)
    params.putParcelable("file", attachment)
    return GraphRequest(token, "me/staging_resources", params, HttpMethod.POST, callback)
  }

  @JvmStatic
  @Throws(FileNotFoundException::class)
  fun stageFile(token: AccessToken?, file: File?, callback: GraphRequest.Callback?): GraphRequest {
    // Throws FileNotFoundException when the file cannot be opened, before any request is built.
    val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    val attachment = GraphRequest.ParcelableResourceWithMimeType(pfd, "image/png")
    val bundle = Bundle(1)
    bundle.putParcelable("file", attachment)
    return GraphRequest(token, "me/staging_resources", bundle, HttpMethod.POST, callback)
  }
}
