/*
 * UpdateTest gives the app a signing certificate in Robolectric's package manager and publishes
 * APK releases to the stub API, signed by default with that certificate's SHA-256. This lets the
 * update check that MainActivity runs when it starts compare each release with the installed app.
 * UpdateCheckTest covers which release the dialog offers, releases that are skipped, no second
 * check within the interval, a download already pending, and the rules of
 * AppUpdatePolicy.eligible.
 */
package com.cyvelix.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSigningInfo

/** Signs the app as Robolectric's package manager reports it, and offers releases from the stub API. */
abstract class UpdateTest : AppTest() {
    /**
     * A getter, so it always returns the current test's application.
     */
    val app get() = RuntimeEnvironment.getApplication()

    fun sign(): String {
        val cert = "cyvelix release certificate".toByteArray()
        val signing = Shadow.newInstanceOf(SigningInfo::class.java)
        Shadow.extract<ShadowSigningInfo>(signing).setSignatures(arrayOf(Signature(cert)))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        // Lowercase hex, two digits per byte, giving 64 characters for SHA-256.
        return MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02x".format(it) }
    }

    fun release(versionCode: Long, minSdk: Int = 23, signer: String = sign()): JSONObject {
        // The file holds "APK <versionCode>", the content its hash is computed from.
        val apk = File(app.cacheDir, "cyvelix-$versionCode.apk").apply { writeText("APK $versionCode") }
        server.release(apk, versionCode, "$versionCode.0", minSdk, signer)
        // Returns the server's own entry, so changes to it change what the server serves.
        return server.releases.getJSONObject(server.releases.length() - 1)
    }

    /** Lets a check that shows nothing run to its end. */
    fun settle() = repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
}

class UpdateCheckTest : UpdateTest() {
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    @Test
    fun newestEligibleReleaseIsOfferedAndOpensTheUpdater() {
        release(2)
        release(3)
        // Release 4 has another signer, so 3 is the newest one that can be offered.
        release(4, signer = "0".repeat(64))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { dialog() != null }
        assertEquals("Je dostupná aktualizace Livyna", shadowOf(dialog()).title)
        assertTrue(shadowOf(dialog()).message.startsWith("Verze 3.0."))
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the click before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(AppUpdateActivity::class.java.name, next.component!!.className)
        // The updater receives release 3 as its offer.
        assertEquals(3, JSONObject(next.getStringExtra("offer")!!).getLong("versionCode"))
    }

    @Test
    fun ineligibleReleasesAreNotOffered() {
        // Another signer, a minSdk of 99 above any SDK here, and a sha256 that is not a hash: each
        // makes its release ineligible.
        release(2, signer = "0".repeat(64))
        release(3, minSdk = 99)
        release(4).put("sha256", "not a hash")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Release 5 is published for another application ID, so it does not match the app.
        server.applicationId = "com.example.other"
        release(5)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        // No dialog at all means none of the releases was offered.
        assertNull(dialog())
    }

    @Test
    fun aSecondResumeWithinTheIntervalAsksNothing() {
        release(2)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        await { dialog() != null }
        val first = dialog()!!
        first.dismiss()
        release(3)
        // Within the interval this resume asks nothing, so the dismissed dialog stays the latest
        // one.
        controller.pause().resume()
        settle()
        assertEquals(first, dialog())
        // Moving the looper clock 61 s forward puts the next resume past the interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        controller.pause().resume()
        await { dialog() != first }
        assertTrue(shadowOf(dialog()).message.startsWith("Verze 3.0."))
    }

    @Test
    fun aPendingDownloadIsOfferedWithoutAskingAndAnInstalledOneIsCleanedUp() {
        AppUpdateDownloads.begin(app, release(2))
        // With the release gone from the server, the offer can only come from the pending
        // download.
        server.releases.remove(0)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        await { dialog() != null }
        assertTrue(shadowOf(dialog()).message.startsWith("Verze 2.0."))
        // A pending download of version 1, which the installed app already has, is cleared on the
        // next start, leaving id -1.
        AppUpdateDownloads.begin(app, release(1))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        await { AppUpdateDownloads.id(app) == -1L }
    }

    @Test
    fun policyRules() {
        val https = "https://app-updates.example/apk/1"
        // The eligible case: a higher second version, SDK 35 meeting a minimum of 23, matching
        // signer digests and an https URL; each line below changes one of these.
        assertTrue(AppUpdatePolicy.eligible(1, 2, 35, 23, "ab", "ab", https))
        assertFalse(AppUpdatePolicy.eligible(2, 2, 35, 23, "ab", "ab", https))
        assertFalse(AppUpdatePolicy.eligible(1, 2, 35, -1, "ab", "ab", https))
        assertFalse(AppUpdatePolicy.eligible(1, 2, 35, 36, "ab", "ab", https))
        assertFalse(AppUpdatePolicy.eligible(1, 2, 35, 23, "ab", "cd", https))
        assertFalse(AppUpdatePolicy.eligible(1, 2, 35, 23, "ab", "ab", "http://app-updates.example/apk/1"))
        assertFalse(AppUpdatePolicy.eligible(1, 2, 35, 23, "ab", "ab", "https:not a url"))
    }
}
