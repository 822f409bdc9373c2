package com.cyvelix.app

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import org.json.JSONObject

/** The last saved avatar, kept in app storage for the user and avatar URL it was saved under. */
object ProfileAvatarCache {
    private fun file(context: Context) = File(context.filesDir, "profile-avatar.json")

    fun store(context: Context, userId: String, url: String, variants: Map<String, Bitmap>) {
        val cached = JSONObject().put("userId", userId).put("url", url)
        variants.forEach { (key, bitmap) -> cached.put(key, ProfileAvatarVariants.encode(bitmap, key == "avatarSource")) }
        file(context).writeText(cached.toString())
    }

    /** Throws when nothing is cached for that user and URL. */
    fun get(context: Context, userId: String, url: String): JSONObject {
        val cached = JSONObject(file(context).readText())
        check(cached.getString("userId") == userId && cached.getString("url") == url) { "No cached avatar for $url" }
        return cached
    }
}
