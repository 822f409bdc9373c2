package com.cyvelix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Main because it updates views.
 */
suspend fun VideoCreationActivity.showUploadProgress(percent: Int) = withContext(Dispatchers.Main) {
    progress.progress = percent
    message("Odesílám video… $percent %")
}
