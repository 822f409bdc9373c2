// Stand-in for the LiveKit Android SDK 2.x participants: the camera track is a stand-in too.
package io.livekit.android.room.participant

import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track

open class Participant {
    @JvmInline value class Identity(val value: String)

    var identity: Identity? = null
        internal set
}

class LocalParticipant : Participant() {
    private val publications = mutableMapOf<Track.Source, LocalTrackPublication>()

    fun getTrackPublication(source: Track.Source): LocalTrackPublication? = publications[source]

    /** Publishes the camera on first use, then mutes or unmutes it; false when not connected. */
    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        if (identity == null) return false
        val publication = publications.getOrPut(Track.Source.CAMERA) {
            LocalTrackPublication(LocalVideoTrack(LocalVideoTrackOptions(CameraPosition.FRONT)))
        }
        // Muting here only sets a flag; no track is sent anywhere.
        publication.muted = !enabled
        val track = publication.track as LocalVideoTrack
        if (enabled) track.startCapture() else track.stopCapture()
        return true
    }

    internal fun unpublishAll() {
        // Only stops capture and forgets the publications; nothing is unpublished from a server.
        publications.values.forEach { (it.track as LocalVideoTrack).stopCapture() }
        publications.clear()
    }
}
