/*
 * Hosts the media session that the app's MediaController connects to: onCreate builds one
 * ExoPlayer wrapped in a session, onGetSession hands that same session to every controller, and
 * onDestroy releases both.
 */
package de.calteto.kirchham.app

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class PlaybackService : MediaSessionService() {

    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this).build()
        mediaSession = MediaSession.Builder(this, player)
            .setId("RadioKirchham")
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    override fun onDestroy() {
        mediaSession?.player?.release()
        mediaSession?.release()
        // Clearing the field makes any later onGetSession call return null.
        mediaSession = null
        super.onDestroy()
    }
}
