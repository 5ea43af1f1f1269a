package de.calteto.kirchham.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import kotlinx.coroutines.Job

/**
 * Forwards player callbacks into Compose state, so the UI recomposes when playback or metadata
 * change.
 */
class NowPlayingListener internal constructor(
    private val isPlayingDelegate: MutableState<Boolean>,
    private val currentArtistDelegate: MutableState<String>,
    private val currentSongDelegate: MutableState<String>,
    private val coverJobDelegate: MutableState<Job?>,
    private val coverBitmapDelegate: MutableState<ImageBitmap?>,
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingDelegate.value = playing
    }

    /**
     * Artist, title, cover job and bitmap updates are all delegated to handleMetadata through the
     * shared states.
     */
    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        handleMetadata(
            currentArtistDelegate,
            currentSongDelegate,
            coverJobDelegate,
            coverBitmapDelegate,
            mediaMetadata,
        )
    }
}
