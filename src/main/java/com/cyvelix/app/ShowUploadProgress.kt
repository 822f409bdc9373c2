package com.cyvelix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Main because it updates views; p is a percentage.
 */
suspend fun VideoCreationActivity.showUploadProgress(p: Int) = withContext(Dispatchers.Main) {
    progress.progress = p
    message("Odesílám video… $p %")
}
