/*
 * Drives AppUpdateActivity against Robolectric's shadow DownloadManager. Opening it with an offer
 * enqueues a download whose ID AppUpdateDownloads keeps, and download() then does the manager's
 * part by writing the file and setting the status. The tests cover progress text, the hash check
 * before the installer is opened once, a discarded mismatch, a retry after failure, cancelling,
 * and an offer that is not eligible.
 */
package com.cyvelix.app

import android.app.DownloadManager
import android.content.Intent
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class UpdateDownloadTest : UpdateTest() {
    /**
     * A getter, so it reads the DownloadManager shadow of the current application.
     */
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    private fun open(offer: JSONObject = release(2)): AppUpdateActivity {
        // Allows install requests, so the activity goes on to download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val intent = Intent(app, AppUpdateActivity::class.java).putExtra("offer", offer.toString())
        return Robolectric.buildActivity(AppUpdateActivity::class.java, intent).setup().get()
    }

    /** Moves the current download to [status], with [content] as the file DownloadManager wrote. */
    private fun download(status: Int, content: String? = null) {
        // Finds the request by the ID AppUpdateDownloads currently holds.
        val request = shadowOf(downloads.getRequest(AppUpdateDownloads.id(app)))
        // Writes to the request's destination, the path the activity hashes afterwards.
        content?.let { File(request.destination.path!!).writeText(it) }
        request.status = status
    }

    @Test
    fun downloadsShowsProgressVerifiesAndOpensTheInstallerOnce() {
        val activity = open()
        val request = shadowOf(downloads.getRequest(AppUpdateDownloads.id(app)))
        // The request goes to the URL the server published for the offered release.
        assertEquals("https://app-updates.example/apk/0", request.uri.toString())
        request.bytesSoFar = 3
        // 3 of 5 bytes gives the 60 % in the progress text.
        request.totalSize = 5
        download(DownloadManager.STATUS_RUNNING)
        await { activity.texts().contains("Stahuji aktualizaci · 60 %") }
        // "APK 2" is what release(2) published, so the hash matches.
        download(DownloadManager.STATUS_SUCCESSFUL, "APK 2")
        await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val install = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        // The package URI comes from the app's FileProvider authority.
        assertEquals("com.cyvelix.app.updates", install.data!!.authority)
        settle()
        // After settling, no second installer has started.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun hashMismatchIsDiscardedAndOffersRetry() {
        val activity = open()
        // The content differs from the published file, so the hash check fails.
        download(DownloadManager.STATUS_SUCCESSFUL, "APK 2, changed")
        await { activity.texts().contains("Znovu stáhnout") }
        assertTrue(activity.texts().contains("Stažený balíček neprošel ověřením. Nebude nainstalován; stáhni ho znovu."))
        // The failed download is discarded, which leaves no ID.
        assertEquals(-1, AppUpdateDownloads.id(app))
    }

    @Test
    fun failedDownloadOffersRetryWhichStartsANewOne() {
        val activity = open()
        val first = AppUpdateDownloads.id(app)
        download(DownloadManager.STATUS_FAILED)
        await { activity.texts().contains("Stažení se nedokončilo. Zkus ho spustit znovu.") }
        activity.view("Znovu stáhnout").performClick()
        // A retry enqueues a new request with a new ID.
        assertTrue(AppUpdateDownloads.id(app) != first)
    }

    @Test
    fun cancelDiscardsTheDownloadAndCloses() {
        val activity = open()
        activity.view("Zrušit aktualizaci").performClick()
        // Cancelling clears the stored ID and closes the screen.
        assertEquals(-1, AppUpdateDownloads.id(app))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ineligibleOfferIsNotDownloaded() {
        val activity = open(release(2, signer = "0".repeat(64)))
        assertTrue(activity.texts().contains("Tato aktualizace není dostupná. Vrať se do Livyna a zkontroluj novou verzi."))
        // No request was enqueued for the ineligible offer.
        assertEquals(0, downloads.requestCount)
    }
}
