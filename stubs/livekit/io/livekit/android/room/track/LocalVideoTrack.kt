// Stand-in for the LiveKit Android SDK 2.x tracks: no camera is opened; capture and the renderers
// drawn into are kept as state.
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer

enum class CameraPosition { FRONT, BACK }

data class LocalVideoTrackOptions(val position: CameraPosition? = null)

abstract class Track {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }
}

class LocalTrackPublication(val track: Track?) {
    var muted = false
}

class LocalVideoTrack(options: LocalVideoTrackOptions) : Track() {
    var options = options
        private set
    var capturing = false
        private set
    val renderers = mutableSetOf<TextureViewRenderer>()

    fun startCapture() { capturing = true }

    fun stopCapture() { capturing = false }

    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        // deviceId is ignored here, whereas the SDK uses it to pick a camera; this only sets the
        // given position or flips between front and back.
        options = options.copy(position = position ?: if (options.position == CameraPosition.FRONT) CameraPosition.BACK else CameraPosition.FRONT)
    }

    fun addRenderer(renderer: TextureViewRenderer) { renderers += renderer }

    fun removeRenderer(renderer: TextureViewRenderer) { renderers -= renderer }
}
