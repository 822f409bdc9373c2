package com.cyvelix.app

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/** The avatar sizes sent with the profile: the crop itself and the smaller one the profile shows. */
object ProfileAvatarVariants {
    fun generate(bitmap: Bitmap): Map<String, Bitmap> = mapOf(
        "avatarSource" to bitmap,
        "avatar" to Bitmap.createScaledBitmap(bitmap, 256, 256 * bitmap.height / bitmap.width, true),
    )

    /** A JPEG data URL; the source keeps more quality. */
    fun encode(bitmap: Bitmap, isSource: Boolean): String {
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, if (isSource) 92 else 85, bytes)
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }
}
