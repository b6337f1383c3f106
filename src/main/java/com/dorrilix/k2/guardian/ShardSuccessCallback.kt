/*
 * Upload success callback that forwards the JSON to emitShardEarned, paired with the bitmap
 * carried by the UploadRetry event it was built with.
 */
package com.dorrilix.k2.guardian

import android.graphics.Bitmap
import cc.GuardianEvent
import org.json.JSONObject

class ShardSuccessCallback(private val service: GuardianService, private val event: GuardianEvent.UploadRetry) :
    (JSONObject?, Bitmap) -> Unit {

    override fun invoke(json: JSONObject?, bitmap: Bitmap) {
        service.emitShardEarned(json, event.bitmap)
    }
}
