/*
 * Launches the caller's intent as given. It wraps the result code and the returned data in an
 * ActivityResult without reading them.
 */
package contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

/**
 * 直接启动传入的 Intent，并以 [ActivityResult] 返回结果的 [ActivityResultContract]
 */
class StartIntentForResult : ActivityResultContract<Intent, ActivityResult>() {

    override fun createIntent(context: Context, input: Intent) = input

    override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)

    companion object
}
