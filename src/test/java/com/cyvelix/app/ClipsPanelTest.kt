/*
 * Drives the live studio's clips panel through its own views against the stub API. openClips goes
 * live, taps the clips button and waits for the panel heading, and each test then reads the list
 * rows, flips the single setting switch, publishes a clip with a title or triggers a failed load.
 * The server's per-user state (clipsEnabled, clips, posts) is checked afterwards to prove what was
 * sent.
 */
package com.cyvelix.app

import android.os.Looper
import android.widget.EditText
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ClipsPanelTest : LiveTest() {
    private fun openClips() = goLive().also { studio ->
        studio.view("Klipy").performClick()
        // The heading appears only after the panel has loaded, so later lookups find the rows.
        await { studio.texts().contains("Záznamy LIVE") }
    }

    @Test
    fun listsTheClipsWithTheSavedOneMarked() {
        val texts = openClips().texts()
        assertTrue(texts.contains("2026-12-01 18:00 · 3:05 · Uloženo"))
        assertTrue(texts.contains("2026-12-01 18:03 · 3:00"))
        assertTrue(texts.contains("2026-12-01 18:06 · 0:42"))
    }

    @Test
    fun savingTheSettingReachesTheServerAndClosesThePanel() {
        val studio = openClips()
        // single() also asserts that the panel has exactly one Switch.
        studio.window.decorView.views().filterIsInstance<Switch>().single().isChecked = true
        studio.view("Uložit změny").performClick()
        await { !studio.texts().contains("Záznamy LIVE") }
        assertTrue(server.user("anna").clipsEnabled)
    }

    @Test
    fun publishesAClipWithATitle() {
        val studio = openClips()
        studio.view("2026-12-01 18:03 · 3:00").performClick()
        // The first EditText is the title field of the clip that was just tapped.
        studio.window.decorView.views().filterIsInstance<EditText>().first().setText("Můj klip")
        val footer = studio.view("Uložit video")
        footer.performClick()
        // One main-thread task at a time, so the footer is seen before the reloaded list replaces it.
        await({ shadowOf(Looper.getMainLooper()).runOneTask() }) { ShadowToast.getTextOfLatestToast() != null }
        // While the list reloads, the footer must not publish the clip a second time.
        assertFalse(footer.text == "Uložit video" && footer.isEnabled)
        // The reloaded list marks the published clip with the saved suffix.
        await { studio.texts().contains("2026-12-01 18:03 · 3:00 · Uloženo") }
        // Index 1 is the second clip in the server's list, the 18:03 one tapped above.
        assertEquals("Můj klip", server.user("anna").clips.getJSONObject(1).getString("title"))
    }

    @Test
    fun blankTitleIsRefusedAndNothingIsSent() {
        val studio = openClips()
        studio.view("2026-12-01 18:03 · 3:00").performClick()
        val title = studio.window.decorView.views().filterIsInstance<EditText>().first()
        title.setText(" ")
        studio.view("Uložit video").performClick()
        // The error is set during the click itself, so no await is needed before checking it.
        assertEquals("Doplň název", title.error)
        // posts still 0 shows that the refusal happened before any request.
        assertEquals(0, server.user("anna").posts)
    }

    @Test
    fun failedLoadOffersRetryAndTheFooterCloses() {
        val studio = goLive()
        // With no users left the server cannot answer the clips request, which makes the load
        // fail.
        server.users.clear()
        studio.view("Klipy").performClick()
        await { studio.texts().contains("Klipy se nepodařilo načíst.") }
        assertTrue(studio.texts().contains("Zkusit znovu"))
        studio.view("Zavřít").performClick()
        assertFalse(studio.texts().contains("Klipy se nepodařilo načíst."))
    }
}
