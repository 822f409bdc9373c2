/*
 * Builds a profile form in code inside the given container, loads the current profile once with
 * request("GET"), and sends edits with request("POST") only when the save button is tapped. The
 * constructor creates the views, disables the inputs through setBusy, then fills the fields and,
 * for an avatar URL with the expected prefix, shows a cached bitmap. importAvatar takes a picked
 * image Uri, decodes it and swaps the form for a crop view whose result waits in pendingAvatar.
 * save validates the input, sends the fields plus encoded avatar variants, caches the avatar and
 * reports the new profile through saved. busy, profile and active together decide which inputs are
 * enabled and whether late results touch the views.
 */
package com.cyvelix.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputFilter
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Inline profile editor. Changes are sent through [request] only when the
 * user saves them.
 */
class StudioProfileEditor(
    private val activity: AppCompatActivity,
    private val container: LinearLayout,
    private val saveButton: TextView,
    private val pickAvatar: () -> Unit,
    private val request: suspend (method: String, body: String?) -> JSONObject,
    private val saved: (JSONObject) -> Unit,
) {
    private val cyan = 0xFF54D8EE.toInt()
    private val message = TextView(activity)
    private val avatar = ImageView(activity)
    private val form = LinearLayout(activity)
    /**
     * The 32-character input limit matches the upper bound of the username regex in save, so the
     * filter and the validation agree.
     */
    private val username = field(32)
    private val name = field(80)
    private val bio = field(1000, multiline = true)
    private val address = TextView(activity)
    private lateinit var avatarButton: Button
    /**
     * Stays null until the GET succeeds; while null, setBusy keeps every input disabled and save
     * returns at once.
     */
    private var profile: JSONObject? = null
    /**
     * True during the initial load, while cropping and while saving; it blocks both the avatar
     * button and save.
     */
    private var busy = false
    /**
     * Cleared by dispose; the GET result and setBusy check it so that a closed editor is not
     * updated.
     */
    private var active = true
    /**
     * Holds the cropped bitmap until a save succeeds; while set, the cached avatar must not
     * replace the preview and save must send avatar variants.
     */
    private var pendingAvatar: Bitmap? = null

    init {
        form.orientation = LinearLayout.VERTICAL
        container.addView(message.apply {
            setTextColor(cyan)
            text = "Načítám profil…"
            setPadding(0, dp(6), 0, dp(6))
        })
        container.addView(form, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        form.addView(label("Profilová fotka"))
        avatar.scaleType = ImageView.ScaleType.CENTER_CROP
        avatar.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFF193648.toInt())
        }
        avatar.clipToOutline = true
        avatar.contentDescription = "Profilová fotka"
        form.addView(avatar, LinearLayout.LayoutParams(dp(96), dp(96)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        // Taps are ignored while busy or before the profile has loaded.
        avatarButton = button("Změnit fotku") { if (!busy && profile != null) pickAvatar() }
        form.addView(avatarButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)).apply {
            topMargin = dp(8)
        })
        form.addView(label("Uživatelské jméno"))
        // This assignment replaces the input type set in field(), so the username drops the
        // sentence-capitalisation flag.
        form.addView(username.apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD })
        form.addView(address.apply {
            setTextColor(cyan)
            textSize = 12f
            setPadding(0, dp(6), 0, 0)
        })
        form.addView(TextView(activity).apply {
            text = "3–32 znaků: písmena, číslice, tečky, pomlčky a podtržítka. Změní se i adresa profilu."
            setTextColor(0xFF89A5B8.toInt())
            textSize = 11f
        })
        form.addView(label("Jméno"))
        form.addView(name)
        form.addView(label("Bio"))
        form.addView(bio)
        // profile is still null here, so all inputs start disabled and the save label keeps its
        // normal text.
        setBusy(true)
        saveButton.setOnClickListener { save() }
        activity.lifecycleScope.launch {
            try {
                val loaded = request("GET", null)
                // A result that arrives after dispose is dropped; the finally block still runs,
                // but setBusy returns early because active is false.
                if (!active) return@launch
                profile = loaded
                username.setText(loaded.optString("username"))
                name.setText(loaded.optString("name"))
                bio.setText(loaded.optString("bio"))
                address.text = loaded.optString("url")
                message.text = ""
                // Show the locally cached avatar, unless a new one was picked meanwhile.
                val imageUrl = loaded.optString("avatar")
                // Only avatar URLs with this prefix are looked up in the cache; any other value
                // leaves the plain oval placeholder.
                if (imageUrl.startsWith("https://studio.example/")) {
                    val cachedAvatar = withContext(Dispatchers.IO) {
                        // Any exception, such as a missing user_id or unreadable cached data,
                        // yields null and keeps the placeholder without an error message.
                        runCatching {
                            val userId = loaded.getString("user_id")
                            val cached = ProfileAvatarCache.get(activity, userId, imageUrl)
                            // Only the text after the first comma is decoded; if there is no
                            // comma, substringAfter returns the whole string.
                            val data = Base64.decode(cached.getString("avatar").substringAfter(","), Base64.DEFAULT)
                            BitmapFactory.decodeByteArray(data, 0, data.size)
                        }.getOrNull()
                    }
                    // This check runs on the main thread after the IO work, so a photo picked and
                    // cropped during the lookup wins.
                    if (pendingAvatar == null && cachedAvatar != null) avatar.setImageBitmap(cachedAvatar)
                }
            } catch (error: Exception) {
                message.text = "Profil se nepodařilo načíst. Zavři nastavení a zkus to znovu."
            } finally {
                // If the GET failed, profile stays null and the inputs stay disabled even after
                // busy is cleared.
                setBusy(false)
            }
        }
    }

    fun dispose() { active = false }

    fun importAvatar(uri: Uri) {
        setBusy(true)
        activity.lifecycleScope.launch {
            try {
                // Decode downsampled to at most 2048 px on the longer side and
                // apply the EXIF orientation.
                val source = withContext(Dispatchers.IO) {
                    // This first pass reads only the image dimensions and allocates no pixels.
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    activity.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, opts) }
                    var sample = 1
                    // Halves the sample size until the longer side fits: 5000×3000 gives 5000,
                    // 2500, then 1250 at sample 4, so it decodes at about 1250×750.
                    while (maxOf(opts.outWidth, opts.outHeight) / sample > 2048) sample *= 2
                    val bitmapOptions = BitmapFactory.Options().apply { inSampleSize = sample }
                    // Each pass opens a new stream because the previous one was consumed by
                    // decoding.
                    val bitmap = activity.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bitmapOptions) }
                        ?: throw IllegalStateException("image")
                    val exif = activity.contentResolver.openInputStream(uri)!!.use { ExifInterface(it) }
                    val matrix = Matrix().apply {
                        // The flip is applied after the rotation, so it mirrors the image that is
                        // already rotated.
                        postRotate(exif.rotationDegrees.toFloat())
                        if (exif.isFlipped) postScale(-1f, 1f)
                    }
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                }
                // The form is hidden while cropping, and busy stays true so save cannot run.
                form.visibility = View.GONE
                message.text = "Uprav výřez profilové fotky"
                val crop = PhotoCropView(activity, source, 1024, 1024)
                container.addView(crop, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(250)))
                // lateinit is needed because closeCrop refers to both buttons before they are
                // created.
                lateinit var accept: Button
                lateinit var cancel: Button
                // Removes the crop views, shows the form again and clears busy; it is shared by
                // the accept and cancel buttons.
                fun closeCrop() {
                    container.removeView(crop)
                    container.removeView(accept)
                    container.removeView(cancel)
                    form.visibility = View.VISIBLE
                    message.text = ""
                    setBusy(false)
                }
                accept = button("Použít výřez") {
                    // The cropped result is only previewed and held; nothing is uploaded until
                    // save.
                    pendingAvatar = crop.export()
                    avatar.setImageBitmap(pendingAvatar)
                    closeCrop()
                }
                cancel = button("Zrušit výřez") { closeCrop() }
                container.addView(accept)
                container.addView(cancel)
                saveButton.isEnabled = false
            } catch (error: Exception) {
                // Covers a null stream, an image that cannot be decoded and any error while
                // building the crop view.
                message.text = "Fotku se nepodařilo otevřít."
                setBusy(false)
            }
        }
    }

    private fun save() {
        val loaded = profile ?: return
        if (busy) return
        // The username is normalised only for sending; the text in the field is left as typed.
        val nextUsername = username.text.toString().trim().lowercase()
        // One leading and one trailing letter or digit with 1–30 characters between them: "a.b"
        // passes, while "ab", ".ab" and "ab-" fail.
        if (!Regex("^[a-z0-9][a-z0-9._-]{1,30}[a-z0-9]$").matches(nextUsername)) {
            message.text = "Zkontroluj uživatelské jméno (3–32 znaků)."
            return
        }
        // Only the name is required; bio may be empty.
        if (name.text.toString().isBlank()) {
            message.text = "Vyplň jméno."
            return
        }
        setBusy(true)
        message.text = "Ukládám změny…"
        activity.lifecycleScope.launch {
            try {
                val body = JSONObject()
                    .put("username", nextUsername)
                    .put("name", name.text.toString())
                    .put("bio", bio.text.toString())
                    .put("version", loaded.optString("version"))
                pendingAvatar?.let { source ->
                    val variants = withContext(Dispatchers.Default) {
                        ProfileAvatarVariants.generate(source).mapValues { (key, variant) ->
                            ProfileAvatarVariants.encode(variant, key == "avatarSource")
                        }
                    }
                    // Each variant key is merged into the body and overwrites any field with the
                    // same name.
                    variants.forEach { (key, value) -> body.put(key, value) }
                }
                val updated = request("POST", body.toString())
                // Caching runs only after the POST succeeded, and runCatching keeps a cache
                // failure from turning the save into an error.
                pendingAvatar?.let { source ->
                    withContext(Dispatchers.IO) {
                        runCatching {
                            ProfileAvatarCache.store(activity,
                                updated.getString("user_id"),
                                updated.getString("avatar"),
                                ProfileAvatarVariants.generate(source))
                        }
                    }
                }
                // profile and pendingAvatar are replaced only on success, so after a failure the
                // edits and the picked photo remain for a retry.
                profile = updated
                pendingAvatar = null
                saved(updated)
            } catch (error: Exception) {
                // Errors are told apart only by substrings of the exception message; anything else
                // gets the generic retry text.
                message.text = when {
                    error.message?.contains("username_taken") == true -> "Tohle uživatelské jméno už je obsazené."
                    error.message?.contains("stop_live_before_rename") == true -> "Před změnou uživatelského jména ukonči LIVE."
                    error.message?.contains("profile_changed") == true -> "Profil se mezitím změnil. Znovu otevři nastavení a zkontroluj údaje."
                    else -> "Změny se nepodařilo uložit. Zůstávají zde, můžeš to zkusit znovu."
                }
            } finally {
                setBusy(false)
            }
        }
    }

    private fun setBusy(value: Boolean) {
        if (!active) return
        busy = value
        // Inputs are enabled only when not busy and a profile is loaded.
        listOf(username, name, bio, avatarButton, saveButton).forEach { it.isEnabled = !value && profile != null }
        // The saving label appears whenever busy is set with a loaded profile, which includes
        // cropping; during the initial load, profile is null and the label stays normal.
        saveButton.text = if (value && profile != null) "Ukládám…" else "Uložit změny"
    }

    /**
     * Truncates toward zero: 96 dp at density 2.75 gives 264 px.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
    private fun background() = GradientDrawable().apply {
        setColor(0xFF102333.toInt())
        cornerRadius = dp(5).toFloat()
        setStroke(dp(1), 0xFF28516A.toInt())
    }
    private fun field(limit: Int, multiline: Boolean = false) = EditText(activity).apply {
        setTextColor(Color.WHITE)
        setHintTextColor(0xFF89A5B8.toInt())
        textSize = 15f
        background = background()
        setPadding(dp(12), dp(10), dp(12), dp(10))
        filters = arrayOf(InputFilter.LengthFilter(limit))
        // The if expression is the right operand of or, so multiline fields get the multi-line
        // flag and single-line fields get sentence capitalisation.
        inputType = InputType.TYPE_CLASS_TEXT or if (multiline) {
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
        } else InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        if (multiline) { minLines = 3; gravity = Gravity.TOP } else isSingleLine = true
    }
    private fun label(text: String) = TextView(activity).apply {
        this.text = text
        setTextColor(Color.WHITE)
        textSize = 15f
        setPadding(0, dp(14), 0, dp(7))
    }
    private fun button(text: String, action: () -> Unit) = Button(activity).apply {
        this.text = text
        isAllCaps = false
        setTextColor(cyan)
        // Clearing the tint lets the custom rounded background show without the theme's button
        // tint.
        backgroundTintList = null
        background = background()
        setOnClickListener { action() }
    }
}
