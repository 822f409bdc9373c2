/*
 * Robolectric tests drive the video creation screen for the creator "anna", from picking a file to
 * seeing the upload on the server. pick() is the shared path every test takes. It opens the screen
 * with a slug and token, primes size, duration and a first frame for the activity's working files,
 * and clicks the pick button. It then returns a content URI as the picker result and waits until
 * the loading text is gone. The tests then fill the EditTexts in screen order, press send or
 * retry, and check texts, files and the stored video.
 */
package com.cyvelix.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.EditText
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

class VideoCreationTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens the screen as the page does and picks [file] through the app's file provider. */
    private fun pick(file: File): VideoCreationActivity {
        val intent = Intent(app, VideoCreationActivity::class.java).putExtra("slug", "anna").putExtra("token", "token-anna")
        val activity = Robolectric.buildActivity(VideoCreationActivity::class.java, intent).setup().get()
        // Robolectric's MediaMetadataRetriever reads no files: it answers what each path is given.
        for (name in listOf("incoming.mp4", "source.mp4")) {
            // Both names are primed so that whichever one the activity inspects answers 64×48 and
            // 1000 ms, which the first test expects to see as "Video 64×48, 1 s".
            val path = File(activity.folder, name).absolutePath
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48")
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        }
        // Registers a 64×48 frame at time 0 for the exported file, because the shadow has no
        // frames of its own to return.
        ShadowMediaMetadataRetriever.addFrame(activity.exported.absolutePath, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        activity.view("Vybrat video").performClick()
        // The authority must match a provider the app declares, and the file must lie under one of
        // its configured paths, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(app, "com.cyvelix.app.fileprovider", file)
        // Answers the intent that the pick click started, as if the user chose uri.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        await { !activity.texts().contains("Načítám video…") }
        return activity
    }

    /**
     * Writes the bundled sample, or the given bytes, into the cache so that the provider can hand
     * it out; each call overwrites the same file.
     */
    private fun sample(bytes: ByteArray = javaClass.getResourceAsStream("/sample.mp4")!!.readBytes()) =
        File(app.cacheDir, "sample.mp4").apply { writeBytes(bytes) }

    /**
     * Values are assigned to the EditTexts in their view-tree order, so the first one is the
     * title; passing fewer values than there are fields throws an index error.
     */
    private fun fill(activity: Activity, vararg values: String) =
        activity.window.decorView.views().filterIsInstance<EditText>().forEachIndexed { i, field -> field.setText(values[i]) }

    @Test
    fun importsExportsAndUploadsAVideo() {
        val activity = pick(sample())
        assertTrue(activity.texts().contains("Video 64×48, 1 s"))
        fill(activity, "Můj první", "Popis", "tanec, léto")
        activity.view("Zpracovat a odeslat").performClick()
        await { activity.isFinishing }
        val video = server.user("anna").videos.values.single()
        // The stored parts must equal the exported file and thumbnail the activity wrote, not the
        // picked source.
        assertArrayEquals(activity.exported.readBytes(), video["video"])
        assertArrayEquals(activity.thumbnail.readBytes(), video["thumbnail"])
        assertEquals("Můj první|Popis|tanec, léto", listOf("title", "description", "tags").joinToString("|") { String(video[it]!!) })
        assertEquals(100, activity.progress.progress)
    }

    @Test
    fun serverErrorIsShownAndTheRetrySendsTheSameVideoOnce() {
        val activity = pick(sample())
        // The title is still empty, so this send fails and the test waits for the title error.
        activity.view("Zpracovat a odeslat").performClick()
        await { activity.texts().contains("Doplň název videa.") }
        fill(activity, "Opraveno", "", "")
        activity.view("Zkusit znovu").performClick()
        await { activity.isFinishing }
        // single() also proves that the retry stored exactly one video.
        assertEquals("Opraveno", String(server.user("anna").videos.values.single()["title"]!!))
    }

    @Test
    fun unreadableUriCannotBeOpened() {
        // No such file exists, so opening the URI fails and the send button must stay disabled.
        val activity = pick(File(app.cacheDir, "missing.mp4"))
        assertTrue(activity.texts().contains("Video se nepodařilo otevřít."))
        assertFalse(activity.view("Zpracovat a odeslat").isEnabled)
    }

    @Test
    fun exportErrorDeletesThePartialFile() {
        // These bytes replace the sample; processing them is expected to fail and to leave no
        // exported file behind.
        val activity = pick(sample(ByteArray(4096) { it.toByte() }))
        activity.view("Zpracovat a odeslat").performClick()
        await { activity.texts().contains("Zpracování videa selhalo.") }
        assertFalse(activity.exported.exists())
    }
}
