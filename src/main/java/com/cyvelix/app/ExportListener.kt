/*
 * Handles the end of a Transformer export for the activity. On success, it checks the exported
 * file's size and writes a JPEG thumbnail of the first frame, both on the IO dispatcher, and then
 * starts the upload. On error, it deletes the partial output. Every failure goes through
 * activity.failed.
 */
package com.cyvelix.app

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.lifecycle.lifecycleScope
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExportListener(private val activity: VideoCreationActivity) : Transformer.Listener {
    override fun onCompleted(composition: Composition, result: ExportResult) {
        // Cleared only on success; onError leaves it set.
        activity.transformer = null
        activity.lifecycleScope.launch {
            try {
                // File size, metadata reads and JPEG encoding all block, so they run off the main
                // thread.
                withContext(Dispatchers.IO) {
                    val length = activity.exported.length()
                    // The export must be at least 100 bytes and at most 200 MiB.
                    require(length in 100L..209_715_200L) { "Zpracované video je příliš velké." }
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(activity.exported.absolutePath)
                        // Time 0 is in microseconds; a null frame means no thumbnail can be made.
                        val frame = retriever.getFrameAtTime(0) ?: error("Nelze vytvořit náhled.")
                        FileOutputStream(activity.thumbnail).use { frame.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                        frame.recycle()
                    } finally {
                        // Runs even when a frame read or compression throws, so the retriever is
                        // always released.
                        retriever.release()
                    }
                }
                // Reached only after every check passed and the thumbnail was written, back on
                // lifecycleScope's main dispatcher.
                activity.upload()
            } catch (exception: Exception) {
                // Failed require or error calls carry their message; the fallback covers
                // exceptions without one.
                activity.failed(exception.message ?: "Zpracování selhalo.")
            }
        }
    }

    override fun onError(composition: Composition, result: ExportResult, exception: ExportException) {
        activity.exported.delete()
        activity.failed("Zpracování videa selhalo.")
    }
}
