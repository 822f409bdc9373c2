/*
 * Builds a multipart/form-data POST by hand: the activity's text fields, then the exported video,
 * then the thumbnail, all separated by one random boundary. The total size is computed first so
 * the body can stream in fixed-length mode. The video is copied in chunks with cancellation checks
 * and progress updates. The upload succeeds only on a 2xx JSON reply whose saved flag is true.
 */
package com.cyvelix.app

import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/**
 * Sends the draft fields, the exported video and its thumbnail as one multipart POST,
 * reporting progress on the main thread while the video is streamed.
 */
internal suspend fun CoroutineScope.uploadVideo(activity: VideoCreationActivity) {
    // A random UUID suffix keeps the delimiter from appearing inside field text or file bytes.
    val boundary = "Acme${UUID.randomUUID()}"
    val fields = listOf(
        "requestId" to activity.requestId,
        "title" to activity.draftTitle.trim(),
        "description" to activity.draftDescription.trim(),
        "tags" to activity.draftTags.trim(),
    )
    // Each field becomes its own part, joined into one UTF-8 byte array so its exact length is
    // known.
    val start = fields.joinToString("") { (name, value) ->
        "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n"
    }.toByteArray(Charsets.UTF_8)
    val videoHeader = header(boundary, "video", "video.mp4", "video/mp4")
    val thumbnailHeader = header(boundary, "thumbnail", "thumbnail.jpg", "image/jpeg")
    val end = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
    // Body size: fields, video part, CRLF after the video, thumbnail part and closing boundary.
    val length = start.size.toLong() + videoHeader.size + activity.exported.length() + 2 +
        thumbnailHeader.size + activity.thumbnail.length() + end.size

    val connection = (URL("https://acme.example/api/mobile/studio/${activity.slug}/videos").openConnection() as HttpURLConnection)
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 30_000
        connection.readTimeout = 120_000
        connection.setRequestProperty("Authorization", "Bearer ${activity.token}")
        connection.setRequestProperty("Origin", "https://localhost")
        connection.setRequestProperty("X-Acme-Client", "android-v1")
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // The declared length must equal the bytes written below, or the connection rejects a body
        // of a different size.
        connection.setFixedLengthStreamingMode(length)
        connection.outputStream.use { output ->
            output.write(start)
            output.write(videoHeader)
            var copied = 0L
            var lastProgress = -1
            FileInputStream(activity.exported).use { input ->
                val buffer = ByteArray(1024 * 256)
                while (true) {
                    // Throws if the coroutine was cancelled, so an abandoned upload stops between
                    // chunks.
                    ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    copied += read
                    // For a 10,000,000-byte file, 2,500,000 copied bytes give 25. Only changes of
                    // this whole number reach the UI, so it is called at most 101 times.
                    val progress = (copied * 100 / activity.exported.length()).toInt()
                    if (progress != lastProgress) {
                        lastProgress = progress
                        activity.showUploadProgress(progress)
                    }
                }
            }
            // These two bytes are the +2 counted in the length.
            output.write("\r\n".toByteArray(Charsets.UTF_8))
            output.write(thumbnailHeader)
            activity.thumbnail.inputStream().use { it.copyTo(output) }
            output.write(end)
        }
        activity.showSaving()
        val status = connection.responseCode
        // errorStream can be null, which leaves body null and json null.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        // An empty or non-JSON body yields null rather than an exception.
        val json = runCatching { JSONObject(body.orEmpty()) }.getOrNull()
        if (status !in 200..299 || json == null || !json.optBoolean("saved")) {
            // Uses the server's non-blank error message if there is one, otherwise a fixed message
            // that includes the HTTP status.
            throw IllegalStateException(json?.optString("error")?.ifBlank { null }
                ?: "Server video neuložil (HTTP $status).")
        }
    } finally {
        connection.disconnect()
    }
}

private fun header(boundary: String, field: String, fileName: String, mimeType: String): ByteArray =
    ("--$boundary\r\nContent-Disposition: form-data; name=\"$field\"; filename=\"$fileName\"\r\n" +
        "Content-Type: $mimeType\r\n\r\n").toByteArray(Charsets.UTF_8)
