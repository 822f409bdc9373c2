/*
 * Sends a profile request with the given method and optional body through the activity's JSON
 * helper.
 */
package com.cyvelix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun CyvelixStudioActivity.requestSettingsProfile(method: String, body: String?): JSONObject {
    // Switches to the IO dispatcher so the caller's thread, including the main thread, is not held
    // during the request.
    return withContext(Dispatchers.IO) {
        requestJsonConnection(
            "https://app.example/api/mobile/profile",
            method,
            body,
        )
    }
}
