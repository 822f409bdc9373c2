/*
 * Stops capture on the video track; a thrown exception ends up in the Result, and a null track
 * gives success.
 */
package com.cyvelix.app

private fun CyvelixStudioActivity.stopPhotoCapture() = runCatching { videoTrack?.stopCapture() }
