/*
 * Shows a saving message, switching to the main thread first.
 */
package com.cyvelix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun VideoCreationActivity.showSaving() = withContext(Dispatchers.Main) { message("Dokončuji uložení…") }
