/*
 * Runs a cover search for one song and stores the result in the given state; a null result clears
 * it, so the UI shows its fallback logo.
 */
package de.calteto.kirchham.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

// ---------------------------------------------------------------------------
//  Cover art loader
// ---------------------------------------------------------------------------
internal suspend fun loadCover(
    artist: String,
    title: String,
    coverBitmap: MutableState<ImageBitmap?>,
) {
    coverBitmap.value = searchCover(artist, title)
}
