/*
 * Sends a studio request to a URL built from the URL-encoded creator slug and an optional suffix.
 */
package com.cyvelix.app

import java.net.URLEncoder

import org.json.JSONObject

suspend fun CyvelixStudioActivity.requestStudioJson(suffix: String, method: String, body: String?): JSONObject {
    // A blank suffix adds nothing, so suffix "x" with slug "a b" gives ".../studio/a+b/x".
    val tail = if (suffix.isBlank()) "" else "/$suffix"
    return requestJsonConnection(
        "https://app.example/api/mobile/studio/${URLEncoder.encode(creatorSlug, "UTF-8")}$tail",
        method,
        body,
    )
}
