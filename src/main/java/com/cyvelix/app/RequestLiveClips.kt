/*
 * Appends path to the live-clips endpoint and sends the method and optional body through the
 * activity's JSON helper.
 */
package com.cyvelix.app

import org.json.JSONObject

suspend fun CyvelixStudioActivity.requestLiveClips(path: String, method: String, body: String?): JSONObject {
    return requestJsonConnection("https://app.example/api/mobile/live-clips$path", method, body)
}
