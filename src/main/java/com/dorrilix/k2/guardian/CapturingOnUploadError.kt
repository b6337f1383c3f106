package com.dorrilix.k2.guardian

import org.json.JSONObject

/** Reports a failed upload of a captured image to the service. */
internal class CapturingOnUploadError(
    private val service: GuardianService
) : (Int, JSONObject?) -> Unit {

    /**
     * Code and report pass through unchanged; report may be null.
     */
    override fun invoke(code: Int, report: JSONObject?) {
        service.emitUploadRetry(code, report)
    }
}
