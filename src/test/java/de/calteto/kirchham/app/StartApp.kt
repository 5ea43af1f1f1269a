/*
 * Launches the app the way the tests do and records what it looks like before and while playing.
 * showScreen waits for idle, prints the text of every semantics node and captures the root as a
 * PNG; start waits with await until the cover search logs an outcome, found or not.
 */
package de.calteto.kirchham.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stubs.StubServers

/**
 * Starts the app on this machine; not a test. Robolectric launches MainActivity as a phone would,
 * with the host's part from AppHost. It prints the texts on the screen and saves
 * target/screen.png, then taps "▶  LIVE HÖREN", waits for the stream's song and its cover search,
 * and does the same again into target/screen-playing.png.
 *
 * mvn test -Dtest=StartApp [-Dsong="Artist - Title"] (a song of stubs/catalogue.tsv)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun showScreen(file: String) {
        compose.waitForIdle()
        // true means the unmerged tree, so each Text inside a button is listed on its own instead
        // of being merged into the button's node.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("Bildschirm ($file):\n  " + texts.joinToString("\n  "))
        // Relative to the working directory; a missing target folder makes this throw, and an
        // existing file is overwritten.
        File("target", file).outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    @Test
    fun start() {
        // Without -Dsong the stream keeps the song chosen earlier in this JVM, or the catalogue's
        // first; an unknown name throws NoSuchElementException.
        System.getProperty("song")?.let { StubServers.currentSong = StubServers.song(it) }
        showScreen("screen.png")

        compose.await("MediaController verbunden") { host.appControllerConnected() }
        compose.onNodeWithText("▶  LIVE HÖREN").performClick()
        compose.await("Coversuche") {
            // Also matches "Kein Cover gefunden", so the wait ends when the search finishes, with
            // or without a cover.
            ShadowLog.getLogsForTag("SenderMusterstadtCover").any { "gefunden" in it.msg }
        }
        showScreen("screen-playing.png")
        ShadowLog.getLogsForTag("RadioKirchhamFCM").forEach { println("RadioKirchhamFCM: ${it.msg}") }
    }
}
