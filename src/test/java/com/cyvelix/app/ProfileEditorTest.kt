/*
 * Tests the studio's profile editor, opened from a live studio, against the stub API. The fields
 * are filled in and saved, then the server's user record, the validation and conflict messages,
 * and the stored pendingProfile that a new MainActivity hands to the page are checked. The photo
 * test builds a JPEG whose EXIF orientation turns it, passes it back through the picker's activity
 * result, crops it, and checks the uploaded variants and the per-user ProfileAvatarCache entry.
 */
package com.cyvelix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import java.io.File
import org.junit.Assert.assertEquals
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ProfileEditorTest : LiveTest() {
    private fun openProfile() = goLive().also { studio ->
        studio.view("Profil").performClick()
        // Opening is done once the username field shows the server's value.
        await { fields(studio)[0].text.toString() == "anna" }
    }

    /**
     * Relies on view order: index 0 is the username, 1 the name and 2 the bio.
     */
    private fun fields(studio: Activity) = studio.window.decorView.views().filterIsInstance<EditText>()

    private fun save(studio: Activity, username: String, name: String = "Anna") {
        fields(studio)[0].setText(username)
        fields(studio)[1].setText(name)
        studio.view("Uložit změny").performClick()
    }

    @Test
    fun editsAndSavesTheProfileWhichReachesThePage() {
        val studio = openProfile()
        assertTrue(studio.texts().contains("https://home.example/@anna"))
        fields(studio)[2].setText("Tančím.")
        save(studio, "Anna.B", "Anna B")
        // The saved user is looked up as anna.b, and the missing "Bio" label shows that the editor
        // has closed.
        await { server.user("anna.b") != null && !studio.texts().contains("Bio") }
        assertEquals("Tančím.", server.user("anna.b").bio)
        // A new MainActivity finds the saved profile stored for the page and passes it on.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { shadowOf(main.bridge.webView).lastEvaluatedJavascript?.contains("cyvelixApplyProfileFromNative") == true }
        assertTrue(shadowOf(main.bridge.webView).lastEvaluatedJavascript.contains("anna.b"))
    }

    @Test
    fun invalidUsernameAndBlankNameAreRefusedWithoutARequest() {
        val studio = openProfile()
        // A single character is outside the 3–32 range, so the save is refused on the device.
        save(studio, "a")
        assertTrue(studio.texts().contains("Zkontroluj uživatelské jméno (3–32 znaků)."))
        save(studio, "anna", " ")
        assertTrue(studio.texts().contains("Vyplň jméno."))
        // version still 1 shows that neither refused save reached the server.
        assertEquals(1, server.user("anna").version)
    }

    @Test
    fun takenUsernameAndChangedProfileShowTheirMessagesAndKeepTheValues() {
        val studio = openProfile()
        // The expected message shows that "bohus" is already taken on the server.
        save(studio, "bohus")
        await { studio.texts().contains("Tohle uživatelské jméno už je obsazené.") }
        // The typed value stays in the field after the refusal.
        assertEquals("bohus", fields(studio)[0].text.toString())
        // Raising the server's version makes the editor's copy outdated, so the next save ends in
        // the changed-profile message.
        server.user("anna").version++
        save(studio, "anna2")
        await { studio.texts().contains("Profil se mezitím změnil. Znovu otevři nastavení a zkontroluj údaje.") }
        assertEquals("anna2", fields(studio)[0].text.toString())
    }

    @Test
    fun importedPhotoIsTurnedCroppedSavedAndCached() {
        val app = RuntimeEnvironment.getApplication()
        // A landscape photo, red on the left and blue on the right, that EXIF turns to portrait.
        val photo = File(app.cacheDir, "photo.jpg")
        // 400 × 200, red where x < 200 and blue from x = 200.
        val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 400) for (y in 0 until 200) bitmap.setPixel(x, y, if (x < 200) Color.RED else Color.BLUE)
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // ORIENTATION_ROTATE_90 turns the image clockwise to 200 × 400, which puts the red left
        // half on top and the blue right half at the bottom.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        val studio = openProfile()
        studio.view("Změnit fotku").performClick()
        // Answers the picker the button started with a file URI to the photo.
        shadowOf(studio).receiveResult(shadowOf(studio).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        await { studio.texts().contains("Použít výřez") }
        studio.view("Použít výřez").performClick()
        val avatar = studio.window.decorView.views().filterIsInstance<ImageView>().first { it.contentDescription == "Profilová fotka" }
        val cropped = (avatar.drawable as BitmapDrawable).bitmap
        // The crop is 1024 wide; on the turned photo, y = 100 lies in the red top half and y = 900
        // in the blue lower half.
        assertEquals(1024, cropped.width)
        assertTrue(Color.red(cropped.getPixel(512, 100)) > 200 && Color.blue(cropped.getPixel(512, 900)) > 200)
        studio.view("Uložit změny").performClick()
        val pending = app.getSharedPreferences("cyvelix-profile", Context.MODE_PRIVATE)
        await { pending.contains("pendingProfile") }
        val user = server.user("anna")
        // The upload keeps both the cropped avatar and its source image.
        assertTrue(user.avatarVariants.keys.containsAll(listOf("avatar", "avatarSource")))
        // The profile stored for the page points at the same avatar as the server.
        assertEquals(user.avatar, JSONObject(pending.getString("pendingProfile", "")!!).getString("avatar"))
        assertTrue(ProfileAvatarCache.get(app, "u1", user.avatar).getString("avatar").startsWith("data:image/jpeg;base64,"))
        // The cache entry belongs to user u1, so asking for it as u2 throws.
        assertTrue(runCatching { ProfileAvatarCache.get(app, "u2", user.avatar) }.isFailure)
        // Reopening the profile must show the saved photo.
        studio.view("Profil").performClick()
        await { studio.window.decorView.views().filterIsInstance<ImageView>().any { it.contentDescription == "Profilová fotka" && it.drawable != null } }
    }
}
