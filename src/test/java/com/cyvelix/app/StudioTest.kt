/*
 * LiveTest opens CyvelixStudioActivity with slug and token extras, as the page's plugin does, and
 * goLive waits for the status line of either a successful or a failed start. After every test,
 * endLive taps the end button while a video track exists, so no LIVE is left running. StudioTest
 * covers going live, a refused start, the camera toggle and switch, handing control to
 * MainActivity while staying live, ending, and the local preview that MainActivity draws under its
 * page through CyvelixStudioActivity.attachLocalPreview.
 */
package com.cyvelix.app

import android.content.Intent
import android.view.ViewGroup
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.CameraPosition
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Opens the studio as the page does, and ends its LIVE after each test. */
abstract class LiveTest : AppTest() {
    /**
     * The last studio opened, kept so endLive can end its LIVE.
     */
    var studio: CyvelixStudioActivity? = null

    fun openStudio(token: String = "token-anna"): CyvelixStudioActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CyvelixStudioActivity::class.java).putExtra("slug", "anna").putExtra("token", token)
        return Robolectric.buildActivity(CyvelixStudioActivity::class.java, intent).setup().get().also { studio = it }
    }

    /**
     * Waits for the success or the failure prefix, so a failed start returns too instead of timing
     * out.
     */
    fun goLive() = openStudio().also { s -> await { s.texts().any { it.startsWith("Jsi LIVE") || it.startsWith("LIVE se") } } }

    @After
    fun endLive() {
        // Skipped when no track exists, for example after a failed start.
        studio?.takeIf { it.videoTrack != null }?.view("Ukončit")?.performClick()
    }
}

class StudioTest : LiveTest() {
    @Test
    fun goesLiveWithTheCameraPublished() {
        val studio = goLive()
        assertTrue(studio.texts().contains("Jsi LIVE."))
        assertTrue(studio.videoTrack!!.capturing)
        // Attaching succeeds while the studio is live as creator-u1.
        assertTrue(CyvelixStudioActivity.attachLocalPreview(TextureViewRenderer(studio), "creator-u1"))
    }

    @Test
    fun failedStudioRequestShowsAMessageAndNoRoom() {
        val studio = openStudio("token-bohus")
        // The server refuses token-bohus, and the shown message includes its "forbidden" reason.
        await { studio.texts().any { it.startsWith("LIVE se nepodařilo spustit.") && it.contains("forbidden") } }
        assertNull(studio.videoTrack)
        // With no room, even a preview request has nothing to attach to.
        assertFalse(CyvelixStudioActivity.attachLocalPreview(TextureViewRenderer(studio), "creator-u2"))
    }

    @Test
    fun cameraTurnsOffAndOn() {
        val studio = goLive()
        val track = studio.videoTrack!!
        studio.view("Kamera").performClick()
        // Capture stops asynchronously, so the test waits for it.
        await { !track.capturing }
        studio.view("Kamera").performClick()
        await { track.capturing }
    }

    @Test
    fun switchesToTheBackCameraAndBack() {
        val studio = goLive()
        studio.view("Otočit").performClick()
        // The new position is visible right after the click, without waiting.
        assertEquals(CameraPosition.BACK, studio.videoTrack!!.options.position)
        studio.view("Otočit").performClick()
        assertEquals(CameraPosition.FRONT, studio.videoTrack!!.options.position)
    }

    @Test
    fun controlsOpenTheCreatorStudioWhileStayingLive() {
        val studio = goLive()
        studio.view("Ovládání").performClick()
        val next = shadowOf(studio).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The started intent asks MainActivity for the live module of the creator studio.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        await { shadowOf(main.bridge.webView).lastEvaluatedJavascript?.contains("cyvelixOpenCreatorStudioFromNative(\"live\")") == true }
        // The preview still attaches from MainActivity, so the room stays up while the studio is
        // in the background.
        assertTrue(CyvelixStudioActivity.attachLocalPreview(TextureViewRenderer(main), "creator-u1"))
        assertTrue(studio.videoTrack!!.capturing)
    }

    @Test
    fun closeEndsTheLive() {
        val studio = goLive()
        val track = studio.videoTrack!!
        studio.view("Ukončit").performClick()
        // Ending finishes the activity, stops capture and leaves no room for a preview.
        assertTrue(studio.isFinishing)
        assertFalse(track.capturing)
        assertFalse(CyvelixStudioActivity.attachLocalPreview(TextureViewRenderer(studio), "creator-u1"))
    }

    @Test
    fun localPreviewShowsBehindThePagePlacedAndHidden() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No LIVE is running yet, so there is nothing to show.
        assertFalse(main.showLocalPreview("creator-u1"))
        goLive()
        val web = main.bridge.webView
        // Only the identity that is live, creator-u1, is accepted.
        assertFalse(main.showLocalPreview("creator-u2"))
        assertTrue(main.showLocalPreview("creator-u1"))
        val parent = web.parent as ViewGroup
        // The renderer sits just before the WebView in their parent, so it is drawn under the
        // page.
        val renderer = parent.getChildAt(parent.indexOfChild(web) - 1) as TextureViewRenderer
        assertTrue(studio!!.videoTrack!!.renderers.contains(renderer))
        // A transparent WebView background (0) lets the renderer show through.
        assertEquals(0, shadowOf(web).backgroundColor)
        // Robolectric's WebView takes no layout, so its size is set directly.
        ReflectionHelpers.setField(web, "mRight", 1000)
        ReflectionHelpers.setField(web, "mBottom", 2000)
        // Arguments are fractions for left, top, width and height: 0.25 × 1000 = 250, 0.5 × 2000 =
        // 1000, 0.5 × 1000 = 500 and 0.25 × 2000 = 500.
        main.setLocalPreviewBounds(0.25, 0.5, 0.5, 0.25)
        assertEquals(500, renderer.layoutParams.width)
        assertEquals(500, renderer.layoutParams.height)
        assertEquals(250f, renderer.x)
        assertEquals(1000f, renderer.y)
        main.hideLocalPreview()
        assertNull(renderer.parent)
        // Hiding also releases the renderer and removes it from the track.
        assertFalse(renderer.initialized)
        assertFalse(studio!!.videoTrack!!.renderers.contains(renderer))
    }
}
