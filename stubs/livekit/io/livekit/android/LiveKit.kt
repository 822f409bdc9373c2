// Stand-in for the LiveKit Android SDK 2.x (io.livekit:livekit-android): the WebRTC engine, the
// camera and the renderer cannot run on the JVM. Same packages and member names, called members only.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /**
     * This only builds a bare Room; the SDK's create also takes room options and overrides.
     */
    fun create(appContext: Context): Room = Room(appContext)
}
