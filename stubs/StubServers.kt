// Stand-in for the app's outside servers, which can't be reached from these machines: the cover
// search APIs (iTunes Search, TheAudioDB, MusicBrainz, the Cover Art Archive), the image hosts
// they link to, and the live stream at stream.laut.fm. One HTTPS server on 127.0.0.1:443; the
// test JVM resolves the real host names to it through stubs/hosts and trusts its self-signed
// certificate through stubs/stubs.p12 (both set in the pom's argLine).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServers {
    /** One song of stubs/catalogue.tsv; cover names the one source that has its cover, or none. */
    class Song(val artist: String, val title: String, val cover: String) {
        val releaseId: String = UUID.nameUUIDFromBytes("$artist|$title".toByteArray()).toString()
        val key = releaseId.take(8)
    }

    val catalogue: List<Song> = File("stubs/catalogue.tsv").readLines().drop(1).map {
        val (artist, title, cover) = it.split('\t')
        Song(artist, title, cover)
    }

    /**
     * The live stream's current song. Kept in a system property because Robolectric may load this
     * class once per sandbox, while the server exists once per JVM.
     */
    var currentSong: Song
        get() = System.getProperty("stubs.song")?.toInt()?.let { catalogue[it] } ?: catalogue[0]
        set(song) {
            System.setProperty("stubs.song", catalogue.indexOf(song).toString())
        }

    /** Picks the current song by "Artist - Title". */
    fun song(name: String): Song = catalogue.first { "${it.artist} - ${it.title}" == name }

    @Synchronized
    fun start() {
        if (System.getProperty("stubs.started") != null) return
        val password = "stubsecret".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/stubs.p12").inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS", "SunJSSE")
        tls.init(keys.keyManagers, null, null)
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        System.setProperty("stubs.started", "true")
    }

    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").substringBefore(':')
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val size = Regex("(\\d+)x(\\d+)[a-z]*\\.png$").find(path)
        val body: Any? = when {
            size != null -> image(size.groupValues[1].toInt(), size.groupValues[2].toInt(), path)
            host == "stream.laut.fm" && path == "/musterstadt" -> return stream(exchange)
            host == "itunes.apple.com" && path == "/search" -> iTunes(query)
            host == "www.theaudiodb.com" && path == "/api/v1/json/123/searchtrack.php" -> audioDb(query)
            host == "musicbrainz.org" && path == "/ws/2/recording/" -> musicBrainz(query)
            host == "coverartarchive.org" && path.startsWith("/release/") ->
                coverArt(path.removePrefix("/release/"))
            else -> null
        }
        when (body) {
            null -> exchange.sendResponseHeaders(404, -1)
            is ByteArray -> send(exchange, "image/png", body)
            else -> send(exchange, "application/json", body.toString().toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    /**
     * An empty match gives null, which answer turns into a 404; the iTunes Search API and
     * MusicBrainz search instead answer 200 with an empty results or recordings list.
     */
    private fun found(name: String, items: List<JSONObject>) = if (items.isEmpty()) null else JSONObject().put(name, JSONArray(items))

    /** iTunes finds the songs whose artist and title hold every word of the term. */
    private fun iTunes(query: Map<String, String>) = found("results", catalogue
        .filter { it.cover == "itunes" && words("${it.artist} ${it.title}").containsAll(words(query["term"].orEmpty())) }
        .take(query["limit"]?.toInt() ?: 50)
        .map {
            // Artwork links here end in .png and lead to generated images, whereas iTunes
            // artworkUrl100 links point to JPEG files.
            JSONObject().put("artistName", it.artist).put("trackName", it.title)
                .put("artworkUrl100", "https://is1-ssl.mzstatic.com/image/thumb/${it.key}/100x100bb.png")
        })

    /** TheAudioDB matches artist (s) and title (t) whole, ignoring case. */
    private fun audioDb(query: Map<String, String>) = found("track", catalogue
        .filter { it.cover.startsWith("audiodb") && it.artist.equals(query["s"], true) && it.title.equals(query["t"], true) }
        .map {
            val thumb = "https://www.theaudiodb.com/images/media/${it.key}/500x500.png"
            JSONObject().put("strArtist", it.artist).put("strTrack", it.title)
                .put("strTrackThumb", if (it.cover == "audiodb-track") thumb else JSONObject.NULL)
                .put("strAlbumThumb", if (it.cover == "audiodb-album") thumb else JSONObject.NULL)
        })

    /** MusicBrainz knows every song; it matches the quoted artist and recording phrases. */
    private fun musicBrainz(query: Map<String, String>): JSONObject? {
        val phrases = Regex("(\\w+):\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(query["query"].orEmpty())
            .associate { it.groupValues[1] to it.groupValues[2].replace(Regex("\\\\(.)"), "$1") }
        return found("recordings", catalogue
            .filter { it.artist.equals(phrases["artist"], true) && it.title.equals(phrases["recording"], true) }
            .map {
                JSONObject().put("title", it.title)
                    .put("releases", JSONArray().put(JSONObject().put("id", it.releaseId)))
            })
    }

    /** The Cover Art Archive has art only for the songs whose cover is MusicBrainz's. */
    private fun coverArt(releaseId: String): JSONObject? {
        val song = catalogue.firstOrNull { it.releaseId == releaseId && it.cover == "musicbrainz" } ?: return null
        val base = "https://coverartarchive.org/release/${song.releaseId}/front"
        return found("images", listOf(
            JSONObject().put("front", true).put("image", "$base-1200x1200.png")
                .put("thumbnails", JSONObject().put("500", "$base-500x500.png"))
        ))
    }

    /** A plain PNG in the size asked for, its colour taken from the path. */
    private fun image(width: Int, height: Int, path: String): ByteArray? {
        if (width !in 1..1200 || height !in 1..1200) return null
        val picture = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply { color = Color(path.hashCode() and 0xFFFFFF); fillRect(0, 0, width, height) }
        return ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
    }

    /**
     * The live stream: an ID3v2.4 tag with the current song's artist (TPE1) and title (TIT2), then
     * silent MP3 frames, about ten minutes' worth at most, or until the player hangs up. MPEG-2.5
     * Layer III, 8 kHz mono, 128 kbit/s: a frame of 1152 bytes decodes to 576 16-bit samples, also
     * 1152 bytes. Robolectric's codec gives its output the input's size, so the audio keeps time.
     */
    private fun stream(exchange: HttpExchange) {
        val song = currentSong
        val frames = ByteArrayOutputStream()
        for ((id, text) in listOf("TPE1" to song.artist, "TIT2" to song.title)) {
            val data = byteArrayOf(3) + text.toByteArray()
            frames.write(id.toByteArray())
            frames.write(syncSafe(data.size))
            frames.write(byteArrayOf(0, 0))
            frames.write(data)
        }
        val tag = "ID3".toByteArray() + byteArrayOf(4, 0, 0) + syncSafe(frames.size()) + frames.toByteArray()
        val frame = ByteArray(1152).also {
            it[0] = 0xFF.toByte(); it[1] = 0xE3.toByte(); it[2] = 0xC8.toByte(); it[3] = 0xC0.toByte()
        }
        exchange.responseHeaders.add("Content-Type", "audio/mpeg")
        exchange.sendResponseHeaders(200, 0)
        try {
            exchange.responseBody.write(tag)
            repeat(8_000) { exchange.responseBody.write(frame) }
        } catch (e: java.io.IOException) {
            // The player closed the connection.
        }
    }

    private fun syncSafe(size: Int) = ByteArray(4) { ((size shr (7 * (3 - it))) and 0x7F).toByte() }
}
