/*
 * Plays the live stream from StubServers through MainActivity and the bound PlaybackService:
 * play() picks the stream's song, waits for the app's MediaController and taps play, after which
 * the tests read the session's player, the shown texts and the cover log. The last two tests call
 * handleMetadata on its own with plain state holders to see what incomplete and newer metadata do
 * to artist, title, cover job and cover.
 */
package de.calteto.kirchham.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveStreamTest {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * host.before() runs before the activity launches and host.after() after it is torn down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Counting matches never fails, so await can poll this; the text must match a node's text
     * exactly.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun play(cover: String): StubServers.Song {
        val song = StubServers.catalogue.first { it.cover == cover }
        // Chosen before the tap, since the stream writes the current song's tag when the player
        // opens the connection.
        StubServers.currentSong = song
        compose.await("MediaController verbunden") { host.appControllerConnected() }
        compose.onNodeWithText("▶  LIVE HÖREN").performClick()
        return song
    }

    @Test
    fun playsAndPausesTheLiveStream() {
        play("itunes")
        compose.await("Wiedergabe") { shows("⏸  LIVE PAUSIEREN") }
        val player = host.session!!.player
        assertTrue(player.isPlaying)
        // The item's URI must be the live stream address that StubServers answers.
        assertEquals("https://stream.laut.fm/musterstadt", player.currentMediaItem!!.localConfiguration!!.uri.toString())

        compose.onNodeWithText("⏸  LIVE PAUSIEREN").performClick()
        compose.await("Pause") { shows("▶  LIVE HÖREN") }
        assertFalse(player.playWhenReady)
    }

    @Test
    fun serviceReleasesPlayerAndSessionOnDestroy() {
        play("itunes")
        compose.await("Wiedergabe") { shows("⏸  LIVE PAUSIEREN") }
        val player = host.session!!.player as ExoPlayer
        // Destroying the service on its own, with the activity still up, shows that its onDestroy
        // releases the ExoPlayer and drops the session.
        host.service.destroy()
        assertTrue(player.isReleased)
        assertTrue(host.service.get().sessions.isEmpty())
    }

    @Test
    fun showsTheStreamsSongAndItsCover() {
        val song = play("musicbrainz")
        compose.await("Interpret und Titel") { shows(song.artist) && shows(song.title) }
        compose.await("Cover") {
            compose.onAllNodesWithContentDescription("Aktuelles Song-Cover").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Aktuelles Song-Cover").assertIsDisplayed()
    }

    @Test
    fun keepsTheLogoWhereNoSourceHasACover() {
        val song = play("none")
        // A missing cover leaves the screen unchanged, so the end of the search is read from its
        // log line.
        compose.await("Suche beendet") {
            ShadowLog.getLogsForTag("SenderMusterstadtCover").any { it.msg.startsWith("Kein Cover gefunden") }
        }
        compose.onNodeWithText(song.title).assertIsDisplayed()
        // Still two logo nodes, as on the idle screen, so the placeholder was never replaced.
        assertEquals(2, compose.onAllNodesWithContentDescription("Sender Musterstadt").fetchSemanticsNodes().size)
        assertTrue(compose.onAllNodesWithContentDescription("Aktuelles Song-Cover").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun incompleteMetadataLeavesTheShownSong() {
        val artist = mutableStateOf("Die Musterband")
        val title = mutableStateOf("Sonne über Musterstadt")
        val coverJob = mutableStateOf<Job?>(null)
        val cover = mutableStateOf<ImageBitmap?>(ImageBitmap(1, 1))
        // An artist without a title, then a blank artist with a title: both must leave the shown
        // song, the cover job and the cover as they were.
        handleMetadata(artist, title, coverJob, cover, MediaMetadata.Builder().setArtist("Anna Beispiel").build())
        handleMetadata(artist, title, coverJob, cover, MediaMetadata.Builder().setArtist(" ").setTitle("Lied ohne Worte").build())
        assertEquals("Die Musterband", artist.value)
        assertEquals("Sonne über Musterstadt", title.value)
        assertNull(coverJob.value)
        assertTrue(cover.value != null)
    }

    @Test
    fun aNewerSongCancelsTheOlderCoverSearch() {
        val coverJob = mutableStateOf<Job?>(null)
        val states = listOf(mutableStateOf(""), mutableStateOf(""))
        val cover = mutableStateOf<ImageBitmap?>(null)
        handleMetadata(states[0], states[1], coverJob, cover, MediaMetadata.Builder().setArtist("Anna Beispiel").setTitle("Lied ohne Worte").build())
        // Kept so the test can see that the next song's handleMetadata cancels it.
        val older = coverJob.value!!
        handleMetadata(states[0], states[1], coverJob, cover, MediaMetadata.Builder().setArtist("Kapelle Kirchham").setTitle("Blasmusik am Abend").build())
        assertTrue(older.isCancelled)
        assertEquals("Blasmusik am Abend", states[1].value)
        // Stops the second search so it does not run past the test.
        coverJob.value!!.cancel()
    }
}
