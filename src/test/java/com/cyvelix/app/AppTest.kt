/*
 * Starts a fresh StubServer before each Robolectric test and sends every https URL the app opens
 * to it on the loopback address. The stream handler factory can be installed only once per JVM, so
 * a system property records that it is in place, and the current port goes in another property
 * that StubHosts reads on each connection. await drives the main looper in small steps until a
 * condition holds, while the views, texts and view helpers walk a window's view tree to find shown
 * TextViews by their text.
 */
package com.cyvelix.app

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.cyvelix.stub.StubServer
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** Starts the stub API for each test and points the app's fixed https hosts at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer

    @Before
    fun startApi() {
        // The port actually taken is read back through server.port() on the next line.
        server = StubServer.start(0)
        System.setProperty("cyvelix.stub.port", server.port().toString())
        // URL.setURLStreamHandlerFactory throws if called a second time in the same JVM, so the
        // property keeps later tests from installing it again.
        if (System.getProperty("cyvelix.stub.hosts") == null) {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") StubHosts() else null }
            System.setProperty("cyvelix.stub.hosts", "on")
        }
        // FileProvider keeps each authority's roots in a static cache, and each test has new folders.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // Gives code that asks Robolectric for the current WebView package a package with a name
        // and version rather than none.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0" })
    }

    @After
    fun stopApi() = server.stop()

    /**
     * Runs the main looper, its clock included, until [done] holds while background threads work;
     * [step] is how much of it runs between checks.
     */
    fun await(step: () -> Unit = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            // After 15 s of wall time the check throws IllegalStateException("Timed out"), which
            // fails the test.
            check(System.currentTimeMillis() < end) { "Timed out" }
            step()
            // The short sleep leaves time for background threads between looper steps.
            Thread.sleep(5)
        }
    }

    /**
     * Depth-first, parent before children, and includes the receiver itself, so a plain View
     * yields a one-element list.
     */
    fun View.views(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).views() } } ?: emptyList())

    fun Activity.texts() = window.decorView.views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /**
     * Matches the whole text exactly; first throws NoSuchElementException when no shown TextView
     * has it.
     */
    fun Activity.view(text: String) = window.decorView.views().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }
}

class StubHosts : URLStreamHandler() {
    override fun openConnection(url: URL): URLConnection {
        // Hosts not ending in ".example" fail with IOException, so a test never opens a connection
        // anywhere else.
        if (!url.host.endsWith(".example")) throw IOException("Tests reach only the stub API, not ${url.host}")
        return URL("http", "127.0.0.1", Integer.getInteger("cyvelix.stub.port"), url.file).openConnection()
    }
}
