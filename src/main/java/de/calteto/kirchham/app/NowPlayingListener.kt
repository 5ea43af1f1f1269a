/*
 * Forwards player events into Compose state: play-state changes are copied straight into
 * isPlaying, while metadata changes go through handleMetadata, which updates artist and title and
 * restarts the cover search.
 */
package de.calteto.kirchham.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import kotlinx.coroutines.Job

class NowPlayingListener internal constructor(
    private val isPlaying: MutableState<Boolean>,
    private val currentArtist: MutableState<String>,
    private val currentSong: MutableState<String>,
    private val coverJob: MutableState<Job?>,
    private val coverBitmap: MutableState<ImageBitmap?>,
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        // Metadata lacking either artist or title leaves the shown song and cover unchanged.
        handleMetadata(
            currentArtist,
            currentSong,
            coverJob,
            coverBitmap,
            mediaMetadata,
        )
    }
}
