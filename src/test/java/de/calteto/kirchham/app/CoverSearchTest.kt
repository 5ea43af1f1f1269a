/*
 * Calls searchCover directly, without the UI, for catalogue songs whose cover only one source has,
 * and checks that each source is reached and that a missing cover or a blank artist or title gives
 * null. AppHost is still needed because it starts StubServers.
 */
package de.calteto.kirchham.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoverSearchTest {
    @get:Rule
    val host = AppHost()

    /**
     * Takes the first catalogue song with that cover source and blocks until the suspending search
     * returns.
     */
    private fun coverOf(cover: String) = StubServers.catalogue.first { it.cover == cover }.let {
        runBlocking { searchCover(it.artist, it.title) }
    }

    @Test
    fun findsTheCoverThroughEachSource() {
        val iTunes = coverOf("itunes")!!
        assertEquals(600, iTunes.width)
        assertEquals(600, iTunes.height)
        assertNotNull(coverOf("audiodb-track"))
        assertNotNull(coverOf("audiodb-album"))
        assertNotNull(coverOf("musicbrainz"))
    }

    @Test
    fun givesNullWhereNoSourceHasACover() {
        assertNull(coverOf("none"))
        assertNull(runBlocking { searchCover(" ", "Sonne über Musterstadt") })
        assertNull(runBlocking { searchCover("Die Musterband", "") })
    }
}
