// Stand-in for the LiveKit Android SDK 2.x Room: no server is reached; connect takes the
// participant's identity from the access token (a JWT whose "sub" claim names it), as the server would.
package io.livekit.android.room

import android.content.Context
import android.util.Base64
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import org.json.JSONObject

class Room(val context: Context) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    var state = State.DISCONNECTED
        private set
    val localParticipant = LocalParticipant()

    suspend fun connect(url: String, token: String) {
        require(url.startsWith("ws")) { "Invalid LiveKit URL: $url" }
        state = State.CONNECTING
        // The token's signature is never checked here, while a real server rejects a token it
        // cannot verify.
        val claims = JSONObject(String(Base64.decode(token.split('.')[1], Base64.URL_SAFE)))
        localParticipant.identity = Participant.Identity(claims.getString("sub"))
        state = State.CONNECTED
    }

    fun disconnect() {
        localParticipant.unpublishAll()
        state = State.DISCONNECTED
    }

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {
        viewRenderer.initialized = true
    }
}
