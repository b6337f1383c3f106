/*
 * Uploads a JPEG byte array as a multipart form to a configured endpoint and reports the parsed
 * JSON reply through callbacks. labelImage and processImage first require a signed-in Firebase
 * user and fetch its ID token. Each then starts a new thread that runs a blocking upload through
 * one shared OkHttp client, whose interceptor repeats failed attempts. setEndpoint must run before
 * any upload; otherwise the non-null assertion on the endpoint throws inside the upload and the
 * upload is reported as failed. The label flow reports failures as an Exception, while the process
 * flow reports an HTTP code and optional JSON, with 0 meaning no HTTP status was obtained.
 */
package analytics

import android.util.Log
import android.webkit.MimeTypeMap
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.json.JSONTokener
import java.util.concurrent.TimeUnit

/**
 * Upload results are delivered on the spawned worker thread. Failures found before the thread
 * starts are delivered on the caller's thread or on the token listener's thread.
 */
class ImageUploader() {
    /**
     * Base URL that each request path is appended to directly, so the upload URL is the endpoint
     * followed by a path that starts with a slash.
     */
    private var endpoint: String? = null
    /**
     * Shared by every upload. The RetryInterceptor is an application interceptor, so it repeats
     * whole calls, while retryOnConnectionFailure lets OkHttp also retry at the connection level
     * beneath it.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(RetryInterceptor())
        .connectTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    companion object {
        private val TAG = ImageUploader::class.java.canonicalName
    }

    private inner class RetryInterceptor : Interceptor {
        // true when the response is final: successful or a client error
        private fun isFinal(response: Response): Boolean {
            // Anything else is retried, including 5xx. For example, 503 then 200 returns the 200
            // on the second attempt, and three 503 replies return the third 503 to the caller.
            return response.isSuccessful || response.code in 400..499
        }

        // attempt to retry a failed network call
        override fun intercept(chain: Interceptor.Chain): Response {
            val req = chain.request()
            var response: Response? = null
            var error: Exception? = null
            var done = false
            var tries = 0
            // Stops at the first final response or after three attempts, whichever comes first.
            while (!done && tries < 3) {
                if (tries > 0) {
                    Log.d("RetryInterceptor", "Retrying request")
                    // OkHttp refuses a new request while the previous response is still open.
                    response?.close()
                }
                try {
                    response = chain.proceed(req)
                    done = isFinal(response)
                } catch (e: Exception) {
                    Log.d("RetryInterceptor", "Request is not successful: $e")
                    error = e
                }

                // Counts attempts that threw as well, so exceptions also use up the three tries.
                tries++
            }

            // If all three attempts throw, the last attempt's exception fails the call.
            return response ?: throw error!!
        }
    }

    /**
     * An empty body gives null. Whitespace or invalid JSON throws a JSONException, and a top-level
     * array, string or JSON null throws a ClassCastException, because the value is cast to
     * JSONObject.
     */
    private fun parseJsonObject(body: String): JSONObject? {
        return if (body != "") {
            JSONTokener(body).nextValue() as JSONObject
        } else {
            null
        }
    }

    /**
     * Stored without validation; takes effect for uploads that build their request afterwards.
     */
    fun setEndpoint(endpoint: String) {
        this.endpoint = endpoint
    }

    /**
     * Checks the user synchronously, then does the rest asynchronously: token fetch, then a new
     * thread for the network call, which must not run on the listener's thread because execute
     * blocks.
     */
    fun labelImage(image: ByteArray, onSuccess: (JSONObject?) -> Unit, onFailure: (Exception) -> Unit) {
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if (user == null) {
            Log.e(TAG, "Could not get current firebase user")
            val e = Exception("Could not get current firebase user")
            FirebaseCrashlytics.getInstance().recordException(e)
            onFailure(e)
            return
        }
        // Passing false lets Firebase return its cached token unless it has expired, instead of
        // always refreshing it.
        user.getIdToken(false).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val idToken = task.result?.token!!
                Thread {
                    startLabelUpload(this, idToken, image, onSuccess, onFailure)
                }.start()
            } else {
                Log.e(TAG, "Failed to get id token: ${task.exception}")
                FirebaseCrashlytics.getInstance().apply {
                    log("Failed to get id token")
                    if (task.exception != null) {
                        recordException(task.exception!!)
                    }
                }
                onFailure(task.exception!!)
            }
        }
    }

    /**
     * Same sequence as labelImage, but every failure outside an HTTP response maps to code 0 with
     * null JSON, so a caller can tell "no status" from a real status.
     */
    fun processImage(image: ByteArray, gameName: String, manual: Boolean, onSuccess: (JSONObject?) -> Unit, onFailure: (Int, JSONObject?) -> Unit) {
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if (user == null) {
            Log.e(TAG, "Could not get current firebase user")
            FirebaseCrashlytics.getInstance().recordException(Exception("Could not get current firebase user"))
            onFailure(0, null)
            return
        }
        user.getIdToken(false).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val idToken = task.result?.token!!
                Thread {
                    startProcessUpload(this, idToken, image, gameName, manual, onSuccess, onFailure)
                }.start()
            } else {
                Log.e(TAG, "Failed to get id token: ${task.exception}")
                FirebaseCrashlytics.getInstance().apply {
                    log("Failed to get id token")
                    if (task.exception != null) {
                        recordException(task.exception!!)
                    }
                }
                onFailure(0, null)
            }
        }
    }

    private fun uploadLabelImage(
        idToken: String,
        image: ByteArray,
        onSuccess: (JSONObject?) -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        try {
            // Looks up the MIME type for the "jpg" extension. If the lookup yields null, the file
            // part is sent without a content type.
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg")
            val body: MultipartBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    "image.jpg",
                    image.toRequestBody(mimeType?.toMediaTypeOrNull(), 0, image.size)
                )
                .addFormDataPart("game", "").addFormDataPart("mode", "auto")
                .build()

            val request = Request.Builder().apply {
                url("${endpoint!!}/guardian_label_image")
                post(body)
                addHeader("User-Agent", "IMBR v7892")
                // With a blank token, the request goes out without an Authorization header.
                if(idToken.isNotBlank()) {
                    addHeader("Authorization", "Bearer "+idToken)
                }
            }.build()
            // Blocks this worker thread. If all three attempts throw, the exception lands in the
            // catch below.
            val response = client.newCall(request).execute()
            // Reads the whole body into a string before the response is closed; a missing body is
            // treated as empty and parses to null.
            val responseStr: String = response.body?.string() ?: ""
            response.close()
            // A body that is not JSON throws on success, and reads as null on an error status, so
            // the status branch still reports the code.
            val jsonObject = runCatching { parseJsonObject(responseStr) }
                .getOrElse { if (response.isSuccessful) throw it else null }
            if (response.isSuccessful) {
                onSuccess(jsonObject)
            } else {
                Log.d(
                    TAG,
                    "Image upload for shard failed with code: ${response.code} resp: $jsonObject"
                )
                // Both branches build the same message, for example a 429 with body {"error":"x"}
                // gives "429, {"error":"x"}".
                if (response.code in listOf(429, 401, 400)) {
                    onFailure(Exception("${response.code}, $jsonObject"))
                } else {
                    onFailure(Exception("${response.code}, $jsonObject"))
                }
            }
        } catch (e: Exception) {
            // Catches network errors, a missing endpoint, and JSON errors on a successful status,
            // and reports each one to Crashlytics as well as onFailure.
            FirebaseCrashlytics.getInstance().apply {
                log("Exception when uploading end game image")
                recordException(e)
            }
            Log.e(TAG, "Exception when uploading image: $e")
            e.printStackTrace()
            onFailure(e)
        }
    }

    private fun uploadProcessImage(idToken: String, image: ByteArray, gameName: String, manual: Boolean, onSuccess: (JSONObject?) -> Unit, onFailure: (Int, JSONObject?) -> Unit) {
        try {
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg")
            val body: MultipartBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file","image.jpg", image.toRequestBody(mimeType?.toMediaTypeOrNull(), 0, image.size))
                .addFormDataPart("game", gameName).addFormDataPart("mode", if (manual) "manual" else "auto")
                .build()

            val request = Request.Builder().apply {
                url("${endpoint!!}/guardian_process_image")
                post(body)
                addHeader("User-Agent", "IMBR v7892")
                if(idToken.isNotBlank()) {
                    addHeader("Authorization", "Bearer "+idToken)
                }
            }.build()
            val response = client.newCall(request).execute()
            val responseStr: String = response.body?.string() ?: ""
            response.close()
            // A body that is not JSON throws on success, and reads as null on an error status, so
            // a 500 with an HTML body reports onFailure(500, null).
            val jsonObject = runCatching { parseJsonObject(responseStr) }
                .getOrElse { if (response.isSuccessful) throw it else null }
            if (response.isSuccessful) {
                Log.d(TAG, "Image upload for shard successful")
                onSuccess(jsonObject)
            } else {
                Log.d(TAG, "Image upload for shard failed with code: ${response.code} resp: $jsonObject")
                // Only these three codes pass the parsed body on. For example, a 403 with a JSON
                // body still reports onFailure(403, null).
                if (response.code in listOf(429,401,400)) {
                    onFailure(response.code, jsonObject)
                } else {
                    onFailure(response.code, null)
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().apply {
                log("Exception when uploading end game image")
                recordException(e)
            }
            Log.e(TAG, "Exception when uploading image: $e")
            e.printStackTrace()
            // Any exception, including an unparsable successful reply, is reported as code 0 with
            // no JSON.
            onFailure(0, null)
        }
    }

    /**
     * Forwards to the given uploader. labelImage passes this instance, so the upload uses its own
     * endpoint and client.
     */
    private fun startLabelUpload(uploader: ImageUploader, idToken: String, image: ByteArray, onSuccess: (JSONObject?) -> Unit, onFailure: (Exception) -> Unit) {
        uploader.uploadLabelImage(idToken, image, onSuccess, onFailure)
    }

    private fun startProcessUpload(uploader: ImageUploader, idToken: String, image: ByteArray, gameName: String, manual: Boolean, onSuccess: (JSONObject?) -> Unit, onFailure: (Int, JSONObject?) -> Unit) {
        uploader.uploadProcessImage(idToken, image, gameName, manual, onSuccess, onFailure)
    }
}
