/*
 * Calls the CyvelixSecureStore and CyvelixNativeStudio plugins the way the page does, by posting a
 * Capacitor message to the WebView's androidBridge interface and reading the reply from the next
 * window.Capacitor.fromNative(...) script. Every call gets its own callbackId, so a reply is
 * matched to its call even while an earlier reply is still the last evaluated script. The tests
 * cover values that outlive an activity, starting the studio screens with slug and token extras,
 * placing and hiding the local preview over the page, and refusing calls that lack a required
 * option.
 */
package com.cyvelix.app

import android.view.ViewGroup
import com.getcapacitor.MessageHandler
import io.livekit.android.renderer.TextureViewRenderer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class PluginTest : LiveTest() {
    /**
     * JUnit builds a new instance for each test, so the numbering starts at call1 in every test.
     */
    private var calls = 0

    /** Calls a plugin method as the page does, through the Bridge's message handler, and returns its reply. */
    private fun MainActivity.call(plugin: String, method: String, options: String = "{}"): JSONObject {
        val id = "call${++calls}"
        val web = shadowOf(bridge.webView)
        (web.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(JSONObject().put("type", "message")
            .put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", JSONObject(options)).toString())
        lateinit var reply: JSONObject
        await {
            val js = web.lastEvaluatedJavascript.orEmpty()
            js.startsWith("window.Capacitor.fromNative(") &&
                JSONObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")).also { reply = it }.getString("callbackId") == id
        }
        return reply
    }

    /**
     * Each call builds a new MainActivity, so one test can compare two activities.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun storesReadsAndRemovesValuesThatOutliveTheActivity() {
        val main = main()
        main.call("CyvelixSecureStore", "set", """{"key":"session","value":"s1"}""")
        main.call("CyvelixSecureStore", "set", """{"key":"theme","value":"dark"}""")
        assertEquals("s1", main.call("CyvelixSecureStore", "get", """{"key":"session"}""").getJSONObject("data").getString("value"))
        main.call("CyvelixSecureStore", "remove", """{"key":"session"}""")
        assertTrue(main.call("CyvelixSecureStore", "get", """{"key":"session"}""").getJSONObject("data").isNull("value"))
        // Read through a second activity, so "dark" can only come from storage that outlives the
        // first one.
        assertEquals("dark", main().call("CyvelixSecureStore", "get", """{"key":"theme"}""").getJSONObject("data").getString("value"))
    }

    @Test
    fun opensTheStudioAndTheVideoScreen() {
        val main = main()
        for ((method, screen) in listOf("openStudio" to CyvelixStudioActivity::class.java, "openVideoCreation" to VideoCreationActivity::class.java)) {
            assertTrue(main.call("CyvelixNativeStudio", method, """{"slug":"anna","token":"token-anna"}""").getBoolean("success"))
            val next = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            // Both extras are joined into one string so a single assertion checks them together.
            assertEquals("anna|token-anna", next.getStringExtra("slug") + "|" + next.getStringExtra("token"))
        }
    }

    @Test
    fun showsPlacesAndHidesThePreview() {
        // A live room must exist before a preview can be shown.
        goLive()
        val main = main()
        assertTrue(main.call("CyvelixNativeStudio", "showLocalPreview", """{"identity":"creator-u1"}""").getJSONObject("data").getBoolean("shown"))
        val web = main.bridge.webView
        // The renderer is inserted as the first child of the WebView's parent, so it is drawn
        // before the page.
        val renderer = (web.parent as ViewGroup).getChildAt(0) as TextureViewRenderer
        // Robolectric lays out no WebView, so mRight sets its width to 1000 directly.
        ReflectionHelpers.setField(web, "mRight", 1000)
        main.call("CyvelixNativeStudio", "setLocalPreviewBounds", """{"left":0.1,"top":0,"width":0.5,"height":0}""")
        // Bounds are fractions of the WebView's size: 0.5 × 1000 = 500 wide and 0.1 × 1000 = 100
        // from the left.
        assertEquals(500, renderer.layoutParams.width)
        assertEquals(100f, renderer.x)
        main.call("CyvelixNativeStudio", "hideLocalPreview")
        // Hiding takes the renderer out of the view tree.
        assertEquals(null, renderer.parent)
    }

    @Test
    fun callsWithoutKeySlugTokenOrIdentityAreRejected() {
        val main = main()
        for ((plugin, method, options) in listOf(
            Triple("CyvelixSecureStore", "set", """{"value":"v"}"""),
            Triple("CyvelixNativeStudio", "openStudio", """{"slug":"anna"}"""),
            Triple("CyvelixNativeStudio", "openVideoCreation", """{"token":"token-anna"}"""),
            Triple("CyvelixNativeStudio", "showLocalPreview", "{}"),
        )) assertFalse(main.call(plugin, method, options).getBoolean("success"))
        // None of the refused calls started a screen.
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }
}
