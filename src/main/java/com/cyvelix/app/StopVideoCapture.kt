/*
 * Stops capture on the video track if there is one, and returns any exception inside a Result
 * instead of throwing it.
 */
package com.cyvelix.app

fun CyvelixStudioActivity.stopVideoCapture() = runCatching { videoTrack?.stopCapture() }
