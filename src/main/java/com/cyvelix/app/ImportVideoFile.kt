/*
 * Copies a picked content URI into a temporary file in 256 KiB chunks, inspects it, and renames it
 * over source. Runs on IO and removes stale export and thumbnail files only after a successful
 * import.
 */
package com.cyvelix.app

import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun VideoCreationActivity.importVideoFile(uri: Uri): Boolean = withContext(Dispatchers.IO) {
    val incoming = File(folder, "incoming.mp4")
    try {
        contentResolver.openInputStream(uri)?.use { input ->
            incoming.outputStream().use { output ->
                val buffer = ByteArray(256 * 1024)
                var total = 0L
                while (true) {
                    // Lets cancellation stop a long copy between chunks.
                    ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Checked before writing, so at most 2^31 bytes reach disk.
                    require(total <= 2_147_483_648L) { "Zdrojové video je příliš velké (maximum 2 GB)." }
                    output.write(buffer, 0, read)
                }
            }
        } ?: error("Video se nepodařilo otevřít.")
        inspect(incoming)
        check(incoming.renameTo(source)) { "Video se nepodařilo uložit do telefonu." }
    } finally {
        // Removes a partial copy on failure; after a successful rename the file is already gone.
        incoming.delete()
    }
    exported.delete()
    thumbnail.delete()
}
