package com.cyvelix.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import io.livekit.android.LiveKit
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Native LIVE studio, started with the creator's slug and API token. The room lives in the
 * companion, so it stays live while the user is in the web creator studio.
 */
class CyvelixStudioActivity : AppCompatActivity() {
    lateinit var creatorSlug: String
    private lateinit var token: String
    var videoTrack: LocalVideoTrack? = null
    private lateinit var status: TextView
    private lateinit var camera: Button
    private lateinit var panelArea: View
    private lateinit var panel: LinearLayout
    private lateinit var footer: TextView
    private var clips: StudioLiveClipsPanel? = null
    private var editor: StudioProfileEditor? = null
    private val pickAvatar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) editor?.importAvatar(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        creatorSlug = intent.getStringExtra("slug").orEmpty()
        token = intent.getStringExtra("token").orEmpty()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        status = TextView(this).apply { setTextColor(Color.WHITE); textSize = 16f }
        root.addView(status)
        val controls = LinearLayout(this)
        camera = button(controls, "Kamera", R.drawable.studio_camera) { toggleCamera() }
        button(controls, "Otočit", R.drawable.studio_swap) { switchCamera() }
        button(controls, "Ovládání", R.drawable.studio_controls) {
            startActivity(Intent(this, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_CREATOR_STUDIO, "live"))
        }
        button(controls, "Ukončit", R.drawable.studio_close) { endLive(); finish() }
        root.addView(controls)
        val panels = LinearLayout(this)
        button(panels, "Klipy", 0) { openClips() }
        button(panels, "Profil", 0) { openProfile() }
        root.addView(panels)
        panel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        footer = TextView(this).apply { setTextColor(Color.BLACK); setBackgroundColor(0xFF54D8EE.toInt()); setPadding(24, 24, 24, 24) }
        panelArea = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            addView(ScrollView(context).apply { addView(panel) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(footer)
        }
        root.addView(panelArea, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        val live = room
        if (live != null && live.state == Room.State.CONNECTED) {
            videoTrack = cameraTrack(live)
            status.text = "Jsi LIVE."
        } else lifecycleScope.launch { goLive() }
    }

    private fun button(row: LinearLayout, label: String, icon: Int, action: () -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false
        setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
        setOnClickListener { action() }
        row.addView(this, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    private suspend fun goLive() {
        status.text = "Připojuji LIVE…"
        try {
            val studio = requestStudioJson("", "GET", null)
            val live = LiveKit.create(applicationContext)
            live.connect(studio.getString("url"), studio.getString("token"))
            room = live
            videoTrack = if (live.localParticipant.applyCameraEnabled(true)) cameraTrack(live) else null
            updateCapture()
            status.text = if (videoTrack != null) "Jsi LIVE." else "Jsi LIVE, kameru se nepodařilo zapnout."
        } catch (error: Exception) {
            room?.disconnectRoom()
            room = null
            status.text = "LIVE se nepodařilo spustit. ${error.message.orEmpty()}"
        }
    }

    private fun toggleCamera() {
        val live = room ?: return
        val next = live.localParticipant.getTrackPublication(Track.Source.CAMERA)?.muted ?: true
        lifecycleScope.launch {
            if (!live.localParticipant.applyCameraEnabled(next)) {
                status.text = "Kameru se nepodařilo přepnout."
                return@launch
            }
            videoTrack = cameraTrack(live)
            camera.setCompoundDrawablesWithIntrinsicBounds(0, if (next) R.drawable.studio_camera else R.drawable.studio_camera_off, 0, 0)
        }
    }

    private fun switchCamera() {
        val track = videoTrack ?: return
        val target = if (track.options.position == CameraPosition.BACK) CameraPosition.FRONT else CameraPosition.BACK
        track.switchCamera(position = target)
        lifecycleScope.launch {
            if (withTimeoutOrNull(5_000) { track.waitForCameraPosition(target) } == null) status.text = "Kameru se nepodařilo otočit."
        }
    }

    private fun endLive() {
        stopVideoCapture()
        room?.disconnectRoom()
        room = null
        videoTrack = null
    }

    private fun showPanel() {
        closePanel()
        panelArea.visibility = View.VISIBLE
    }

    private fun closePanel() {
        clips?.dispose()
        editor?.dispose()
        clips = null
        editor = null
        panel.removeAllViews()
        footer.setOnClickListener(null)
        panelArea.visibility = View.GONE
    }

    private fun openClips() {
        showPanel()
        clips = StudioLiveClipsPanel(this, panel, footer, mapOf("Authorization" to "Bearer $token"),
            { path, method, body -> requestLiveClips(path, method, body) }, ::closePanel)
    }

    private fun openProfile() {
        showPanel()
        editor = StudioProfileEditor(this, panel, footer, { pickAvatar.launch("image/*") },
            { method, body -> requestSettingsProfile(method, body) }) { profile ->
            // MainActivity hands the saved profile to the page on its next resume.
            getSharedPreferences("cyvelix-profile", MODE_PRIVATE).edit().putString("pendingProfile", profile.toString()).apply()
            closePanel()
        }
    }

    /** Sends the token and a JSON body; a status outside 2xx throws with the server's answer. */
    suspend fun requestJsonConnection(url: String, method: String, body: String?): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw IOException("HTTP $code: $text")
            JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    override fun onStart() {
        super.onStart()
        studioVisible = true
        updateCapture()
    }

    override fun onStop() {
        studioVisible = false
        updateCapture()
        super.onStop()
    }

    override fun onDestroy() {
        clips?.dispose()
        editor?.dispose()
        super.onDestroy()
    }

    companion object {
        private var room: Room? = null
        private var studioVisible = false
        private var mainVisible = false

        private fun cameraTrack(live: Room) = live.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack

        /** The camera captures while the studio or the main screen shows it, and not while it is off. */
        private fun updateCapture() {
            val publication = room?.localParticipant?.getTrackPublication(Track.Source.CAMERA) ?: return
            val track = publication.track as? LocalVideoTrack ?: return
            if ((studioVisible || mainVisible) && !publication.muted) track.startCapture() else track.stopCapture()
        }

        @JvmStatic
        fun attachLocalPreview(renderer: TextureViewRenderer, identity: String): Boolean {
            val live = room ?: return false
            if (live.state != Room.State.CONNECTED || live.localParticipant.identity?.value != identity) return false
            val track = cameraTrack(live) ?: return false
            live.initVideoRenderer(renderer)
            track.addRenderer(renderer)
            return true
        }

        @JvmStatic
        fun detachLocalPreview(renderer: TextureViewRenderer) {
            room?.let { cameraTrack(it)?.removeRenderer(renderer) }
        }

        @JvmStatic
        fun setMainVisible(visible: Boolean) {
            mainVisible = visible
            updateCapture()
        }
    }
}
