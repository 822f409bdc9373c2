/*
 * Checks how MainActivity hosts the page in its Capacitor WebView: the home URL and user agent,
 * the two plugins, back handling decided by the page, opening a creator studio module from intent
 * extras, and handing a stored profile over. Each test reads the shadow WebView's last loaded URL,
 * last evaluated script and its callback, and answers the callback the way the page would to steer
 * the next step.
 */
package com.cyvelix.app

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    private fun web(activity: MainActivity): WebView = activity.bridge.webView

    @Test
    fun startsOnTheHomePageWithTheAppUserAgentAndBothPlugins() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { shadowOf(web(activity)).lastLoadedUrl != null }
        // Printed so the test output shows the URL and user agent actually used.
        println("Cyvelix shows ${shadowOf(web(activity)).lastLoadedUrl} as «${web(activity).settings.userAgentString}»")
        assertTrue(shadowOf(web(activity)).lastLoadedUrl.startsWith("https://home.example"))
        // Splitting on the marker gives one more piece than there are matches, so size - 1 == 1
        // means exactly one; "X CyvelixAndroidApp/1" splits into two pieces.
        assertEquals(1, web(activity).settings.userAgentString.split("CyvelixAndroidApp").size - 1)
        assertTrue(web(activity).settings.userAgentString.endsWith(" CyvelixAndroidApp/1"))
        assertNotNull(activity.bridge.getPlugin("CyvelixSecureStore"))
        assertNotNull(activity.bridge.getPlugin("CyvelixNativeStudio"))
    }

    @Test
    fun backGoesBackOnlyWhenThePageDidNotHandleIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(web(activity))
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(web.lastEvaluatedJavascript.contains("window.cyvelixHandleBack()"))
        // "true" means the page handled back itself, so the WebView must not go back.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(0, web.goBackInvocations)
        activity.onBackPressedDispatcher.onBackPressed()
        // "false" leaves back to the WebView, which can go back because of setCanGoBack(true).
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, web.goBackInvocations)
    }

    @Test
    fun creatorStudioModuleOpensOnceFromStartAndFromNewIntent() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_CREATOR_STUDIO, "live")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val web = shadowOf(web(controller.get()))
        await { web.lastEvaluatedJavascript?.contains("cyvelixOpenCreatorStudioFromNative(\"live\")") == true }
        // The extra is removed once delivered, which keeps the same intent from opening the module
        // again.
        assertNull(controller.get().intent.getStringExtra(MainActivity.EXTRA_OPEN_CREATOR_STUDIO))
        // A second request delivered to the running activity must reach the page too, with the new
        // module name.
        controller.newIntent(Intent(intent).putExtra(MainActivity.EXTRA_OPEN_CREATOR_STUDIO, "videos"))
        await { web.lastEvaluatedJavascript?.contains("cyvelixOpenCreatorStudioFromNative(\"videos\")") == true }
    }

    @Test
    fun pendingProfileIsRemovedOnlyWhenThePageTakesIt() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cyvelix-profile", Context.MODE_PRIVATE)
        prefs.edit().putString("pendingProfile", "{\"username\":\"anna\"}").commit()
        val web = shadowOf(web(Robolectric.buildActivity(MainActivity::class.java).setup().get()))
        // The profile JSON reaches the page as an escaped string literal passed to JSON.parse.
        await { web.lastEvaluatedJavascript?.contains("cyvelixApplyProfileFromNative(JSON.parse(\"{\\\"username\\\":\\\"anna\\\"}\"))") == true }
        val first = web.lastEvaluatedJavascriptCallback
        first.onReceiveValue("false")
        // The page refused it, so the stored profile must still be there.
        assertNotNull(prefs.getString("pendingProfile", null))
        // A new callback object means the activity offered the profile again; the old one is
        // compared by identity.
        await { web.lastEvaluatedJavascriptCallback !== first }
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertNull(prefs.getString("pendingProfile", null))
    }
}
