/*
 * Runs inspect on the stored source video on the IO dispatcher.
 */
package com.cyvelix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun VideoCreationActivity.inspectSource(): VideoCreationActivity.VideoInfo =
    withContext(Dispatchers.IO) { inspect(source) }
