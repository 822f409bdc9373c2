// Stand-in for the LiveKit Android SDK 2.x TextureViewRenderer: a plain TextureView, no frames drawn.
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView

class TextureViewRenderer(context: Context) : TextureView(context) {
    var initialized = false
        internal set

    /**
     * Only the flag is cleared here; no rendering resources exist to free.
     */
    fun release() { initialized = false }
}
