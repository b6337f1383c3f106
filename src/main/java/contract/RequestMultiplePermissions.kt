/*
 * Wraps the runtime permission dialog as an activity result contract for several permissions at
 * once. The companion builds the request intent with the names as an extra, and
 * getSynchronousResult answers without launching when possible. parseResult turns the returned
 * arrays into a name-to-granted map. The builder is internal so the single-permission contract
 * reuses the same action and extra key.
 */
package contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.ContextCompat

/**
 * 一次请求多个运行时权限的 [ActivityResultContract]，结果为各权限名到是否授予的映射
 */
class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {

    companion object {

        internal fun createIntent(input: Array<out String>): Intent {
            // parseResult reads the names back under this same extra key, so the two strings must
            // stay in step.
            return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
        }
    }

    override fun createIntent(context: Context, input: Array<String>): Intent {
        return createIntent(input)
    }

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        if (input.isEmpty()) return SynchronousResult(emptyMap())
        // Only when every name is granted is the launch skipped; for example, CAMERA granted but
        // RECORD_AUDIO not returns null, so the intent is started.
        if (input.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            return SynchronousResult(input.associateWith { true })
        }
        return null
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        when {
            resultCode != Activity.RESULT_OK -> {
                return emptyMap()
            }

            intent == null -> {
                return emptyMap()
            }

            else -> {
                val permissions =
                    intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
                val grantResults =
                    intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
                if (grantResults == null || permissions == null) {
                    return emptyMap()
                }
                val result: MutableList<Boolean> = ArrayList(grantResults.size)
                grantResults.forEach { result.add(it == PackageManager.PERMISSION_GRANTED) }
                // zip pairs names with results by position and stops at the shorter list, so with
                // three names and two results only the first two appear.
                return permissions.filterNotNull().zip(result).toMap()
            }
        }
    }


}
