package com.cyvelix.app

import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack

import kotlinx.coroutines.delay

// Polls until the track reports the requested camera position.
suspend fun LocalVideoTrack.waitForCameraPosition(target: CameraPosition) {
    // Checks every 50 ms; cancelling the coroutine ends the wait at delay.
    while (options.position != target) delay(50)
}
