/*
 * Toggles the participant's camera and passes back the SDK's Boolean result unchanged.
 */
package com.cyvelix.app

import io.livekit.android.room.participant.LocalParticipant

suspend fun LocalParticipant.applyCameraEnabled(next: Boolean): Boolean {
    return setCameraEnabled(next)
}
