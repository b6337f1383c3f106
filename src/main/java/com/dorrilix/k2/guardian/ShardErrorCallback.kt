/*
 * Upload failure callback that forwards the error code and optional JSON to the service's
 * emitUploadRetry.
 */
package com.dorrilix.k2.guardian

import org.json.JSONObject

class ShardErrorCallback(private val service: GuardianService) :
    (Int, JSONObject?) -> Unit {

    override fun invoke(code: Int, json: JSONObject?) {
        service.emitUploadRetry(code, json)
    }
}
