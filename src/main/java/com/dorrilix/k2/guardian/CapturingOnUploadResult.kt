package com.dorrilix.k2.guardian

import android.graphics.Bitmap
import cc.GuardianEvent
import org.json.JSONObject

/** Forwards the upload result of a captured image to the service. */
internal class CapturingOnUploadResult(
    private val service: GuardianService,
    private val event: GuardianEvent.ImageReady
) : (JSONObject?, Bitmap) -> Unit {

    /**
     * The bitmap argument is ignored, and the image from the captured event is reported instead.
     */
    override fun invoke(report: JSONObject?, bitmap: Bitmap) {
        service.emitShardEarned(report, event.bitmap)
    }
}
