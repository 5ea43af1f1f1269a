/*
 * Builds the radio app's main screen and the cover-art lookup behind it. The activity logs the
 * messaging token and hosts RadioKirchhamApp, which connects a MediaController to PlaybackService,
 * mirrors play state and now-playing metadata into Compose state, and switches between the main
 * column, the schedule and the webcam screen. Each metadata change goes through handleMetadata and
 * updateSongData, which cancel the previous cover job and launch loadCover. searchCover then tries
 * the iTunes Search API, TheAudioDB, and MusicBrainz with the Cover Art Archive in turn, fetching
 * JSON through readCoverApiText and images through downloadCoverBitmap.
 */
package de.calteto.kirchham.app

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.google.firebase.messaging.FirebaseMessaging
import de.calteto.kirchham.app.ui.theme.RadioKirchhamTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The token is fetched asynchronously and only logged; a failed fetch is logged with its
        // exception and does not hold up setContent below.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Log.d("RadioKirchhamFCM", "FCM_TOKEN: ${task.result}")
            } else {
                Log.e(
                    "RadioKirchhamFCM",
                    "Firebase-Token konnte nicht geladen werden",
                    task.exception
                )
            }
        }
        setContent {
            RadioKirchhamTheme {
                RadioKirchhamApp()
            }
        }
    }
}

/**
 * Every piece of screen state is created in remember calls placed above the early returns, so
 * values and both effects survive while the webcam or schedule screen temporarily replaces the
 * main column.
 */
@androidx.compose.runtime.Composable
fun RadioKirchhamApp() {
    val context = androidx.compose.ui.platform.LocalContext.current
    val showSchedule = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val showWebcam = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Null until the controller future completes successfully; the play button ignores clicks
    // while it is null.
    val controller = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<androidx.media3.session.MediaController?>(null) }
    // Mirrors the player: written from the initial read after connecting and from
    // NowPlayingListener, never from the button's click handler.
    val isPlaying = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Kept in state rather than a local so ControllerDisposable, which receives this State object,
    // can release whatever future it holds at disposal time.
    val controllerFuture = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<com.google.common.util.concurrent.ListenableFuture<androidx.media3.session.MediaController>?>(null) }
    // Stays empty until the first metadata with both artist and title arrives; the artist line is
    // hidden while it is blank.
    val currentArtist = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    // Placeholder text shown until updateSongData accepts a song; later incomplete metadata leaves
    // the last accepted title in place.
    val currentSong = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("Titel wird geladen ...") }

    // Null means no cover yet or none found; the layout then shows the logo in the 280 dp slot
    // instead.
    val coverBitmap = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
    // Handle of the current cover search, replaced by handleMetadata on each accepted song and
    // cancelled on disposal.
    val coverJob = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<kotlinx.coroutines.Job?>(null) }

    // Keyed on Unit, so the connection is built once when this composable enters composition, not
    // again on recomposition.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // The token names PlaybackService by package and class, so the controller binds to the
        // session that service returns from onGetSession.
        val token = androidx.media3.session.SessionToken(
            context,
            android.content.ComponentName(
                "de.calteto.kirchham.app",
                "de.calteto.kirchham.app.PlaybackService"
            )
        )

        // buildAsync returns at once; the connection completes later and is observed through the
        // listener below.
        val future = androidx.media3.session.MediaController.Builder(
            context,
            token
        ).buildAsync()

        // Stored before waiting, so disposal during a slow connection still reaches the future and
        // cancels it.
        controllerFuture.value = future

        // The callback runs on the main executor, so all Compose state writes made from it happen
        // on the main thread.
        future.addListener(
            {
                try {
                    // get does not block here because the listener fires only once the future is
                    // done; a failed connection makes it throw, which lands in the catch below.
                    val mediaController = future.get()
                    controller.value = mediaController

                    // Player.Listener reports only later changes, so the current play state and
                    // metadata are read once by hand; otherwise a session that is already playing
                    // would show a stale button label and title.
                    isPlaying.value = mediaController.isPlaying

                    handleMetadata(currentArtist, currentSong, coverJob, coverBitmap, mediaController.mediaMetadata)

                    // Registered only after a successful connection; from here on every play-state
                    // or metadata change flows through NowPlayingListener.
                    mediaController.addListener(
                        NowPlayingListener(isPlaying, currentArtist, currentSong, coverJob, coverBitmap)
                    )
                } catch (e: Exception) {
                    // On failure the controller state stays null, so the play button stays inert
                    // and the title keeps its placeholder.
                    android.util.Log.e(
                        "SenderMusterstadt",
                        "MediaController konnte nicht gestartet werden",
                        e
                    )
                }
            },
            context.mainExecutor
        )
    }

    // Stops a cover search still running for this screen and releases the controller.
    androidx.compose.runtime.DisposableEffect(Unit) {
        // ControllerDisposable gets the State objects rather than their current values, so it
        // releases whatever future and job they hold at disposal time, including ones set after
        // this effect ran.
        ControllerDisposable(coverJob, controllerFuture)
    }

    // The webcam flag is checked first, so it wins if both flags are set; the return skips the
    // rest of the layout while the effects above stay active.
    if (showWebcam.value) {
        WebcamScreen(
            onBack = { showWebcam.value = false }
        )
        return
    }

    // The schedule view is a full-size column with a back button above ScheduleScreen; clearing
    // the flag returns to the main column on the next recomposition.
    if (showSchedule.value) {
        androidx.compose.foundation.layout.Column(
            modifier = androidx.compose.ui.Modifier
                .fillMaxSize(),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            androidx.compose.material3.Button(
                onClick = { showSchedule.value = false },
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 16.dp,
                        top = 12.dp,
                        end = 16.dp,
                        bottom = 8.dp
                    ),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp)
            ) {
                androidx.compose.material3.Text("Zurück")
            }

            ScheduleScreen()
        }
        return
    }

    androidx.compose.foundation.layout.Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .padding(
                start = 20.dp,
                top = 18.dp,
                end = 20.dp,
                bottom = 18.dp
            ),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
    ) {
        androidx.compose.foundation.Image(
            painter = androidx.compose.ui.res.painterResource(R.drawable.radio_kirchham_logo),
            contentDescription = "Sender Musterstadt",
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .height(100.dp),
            contentScale = androidx.compose.ui.layout.ContentScale.Fit
        )

        androidx.compose.foundation.layout.Spacer(
            modifier = androidx.compose.ui.Modifier.height(6.dp)
        )

        androidx.compose.material3.Text(
            text = "DER GUTE LAUNE SENDER",
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            style = androidx.compose.material3.MaterialTheme.typography.labelLarge
        )

        androidx.compose.foundation.layout.Spacer(
            modifier = androidx.compose.ui.Modifier.height(18.dp)
        )

        androidx.compose.foundation.layout.Row(
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start
        ) {
            // An empty Spacer clipped to a circle and filled with the theme's error color draws
            // the live indicator dot.
            androidx.compose.foundation.layout.Spacer(
                modifier = androidx.compose.ui.Modifier
                    .size(10.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(
                        androidx.compose.material3.MaterialTheme.colorScheme.error
                    )
            )

            androidx.compose.foundation.layout.Spacer(
                modifier = androidx.compose.ui.Modifier.width(8.dp)
            )

            androidx.compose.material3.Text(
                text = "LIVE",
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }

        androidx.compose.foundation.layout.Spacer(
            modifier = androidx.compose.ui.Modifier.height(14.dp)
        )

        // Read into a local so the null check smart-casts; a State's value property cannot be
        // smart-cast.
        val cover = coverBitmap.value
        if (cover != null) {
            // A found cover is cropped to fill the 280 dp rounded box, whereas the fallback logo
            // below uses Fit so it is never cut off.
            androidx.compose.foundation.Image(
                bitmap = cover,
                contentDescription = "Aktuelles Song-Cover",
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .height(280.dp)
                    .clip(
                        androidx.compose.foundation.shape.RoundedCornerShape(24.dp)
                    ),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop
            )
        } else {
            androidx.compose.foundation.Image(
                painter = androidx.compose.ui.res.painterResource(R.drawable.radio_kirchham_logo),
                contentDescription = "Sender Musterstadt",
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .height(280.dp)
                    .clip(
                        androidx.compose.foundation.shape.RoundedCornerShape(24.dp)
                    ),
                contentScale = androidx.compose.ui.layout.ContentScale.Fit
            )
        }

        androidx.compose.foundation.layout.Spacer(
            modifier = androidx.compose.ui.Modifier.height(16.dp)
        )

        // Artist and its spacer are skipped while blank, which only happens before the first
        // accepted song, since updateSongData rejects blank artists.
        if (currentArtist.value.isNotBlank()) {
            androidx.compose.material3.Text(
                text = currentArtist.value,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                style = androidx.compose.material3.MaterialTheme.typography.titleLarge
            )

            androidx.compose.foundation.layout.Spacer(
                modifier = androidx.compose.ui.Modifier.height(5.dp)
            )
        }

        androidx.compose.material3.Text(
            text = currentSong.value,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            style = androidx.compose.material3.MaterialTheme.typography.bodyLarge
        )

        androidx.compose.foundation.layout.Spacer(
            modifier = androidx.compose.ui.Modifier.height(18.dp)
        )

        // Clicks before the controller has connected do nothing, since controller.value is still
        // null.
        androidx.compose.material3.Button(
            onClick = {
                val player = controller.value

                if (player != null) {
                    if (player.isPlaying) {
                        player.pause()
                    } else {
                        // The stream item is set and prepared only while the player holds no item,
                        // so later presses resume the existing item instead of reloading it.
                        if (player.mediaItemCount == 0) {
                            player.setMediaItem(
                                androidx.media3.common.MediaItem.fromUri("https://stream.laut.fm/musterstadt")
                            )
                            player.prepare()
                        }
                        player.play()
                    }
                }
            },
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .height(54.dp),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(18.dp)
        ) {
            // The label follows isPlaying, which changes when the player reports it, so it can lag
            // the click until playback actually starts or stops.
            androidx.compose.material3.Text(
                text = if (isPlaying.value) {
                    "⏸  LIVE PAUSIEREN"
                } else {
                    "▶  LIVE HÖREN"
                },
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
            )
        }

        androidx.compose.foundation.layout.Spacer(
            modifier = androidx.compose.ui.Modifier.height(14.dp)
        )

        androidx.compose.foundation.layout.Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
            verticalAlignment = androidx.compose.ui.Alignment.Top
        ) {
            // Both buttons use weight 1, so they split the row's width equally around the 10 dp
            // spacer.
            androidx.compose.material3.Button(
                onClick = { showSchedule.value = true },
                modifier = androidx.compose.ui.Modifier
                    .weight(1f)
                    .height(50.dp),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp)
            ) {
                androidx.compose.material3.Text("🗓 Programm")
            }

            androidx.compose.foundation.layout.Spacer(
                modifier = androidx.compose.ui.Modifier.width(10.dp)
            )

            androidx.compose.material3.Button(
                onClick = { showWebcam.value = true },
                modifier = androidx.compose.ui.Modifier
                    .weight(1f)
                    .height(50.dp),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp)
            ) {
                androidx.compose.material3.Text("📷 Webcam")
            }
        }

        androidx.compose.foundation.layout.Spacer(
            modifier = androidx.compose.ui.Modifier.height(10.dp)
        )

        // Opens the events website through an ACTION_VIEW intent, leaving the choice of app to the
        // system.
        androidx.compose.material3.Button(
            onClick = {
                context.startActivity(
                    android.content.Intent(
                        android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://www.sender-musterstadt.example")
                    )
                )
            },
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp)
        ) {
            androidx.compose.material3.Text("🎉 Veranstaltungen")
        }

        androidx.compose.foundation.layout.Spacer(
            modifier = androidx.compose.ui.Modifier.height(10.dp)
        )

        // appendQueryParameter percent-encodes the preset message, so its spaces and comma reach
        // the chat link intact.
        androidx.compose.material3.Button(
            onClick = {
                val uri = android.net.Uri.parse("https://wa.me/490000000000")
                    .buildUpon()
                    .appendQueryParameter(
                        "text",
                        "Hallo Sender Musterstadt, ich habe einen Musikwunsch."
                    )
                    .build()

                context.startActivity(
                    android.content.Intent(
                        android.content.Intent.ACTION_VIEW,
                        uri
                    )
                )
            },
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                containerColor = androidx.compose.ui.graphics.Color(0xFF25D366),
                contentColor = androidx.compose.ui.graphics.Color.White
            )
        ) {
            androidx.compose.material3.Text("💬 Musikwunsch per WhatsApp")
        }
    }
}

// Shows the new song and starts a fresh cover search for it.
internal fun handleMetadata(
    currentArtist: androidx.compose.runtime.MutableState<String>,
    currentSong: androidx.compose.runtime.MutableState<String>,
    coverJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    coverBitmap: androidx.compose.runtime.MutableState<androidx.compose.ui.graphics.ImageBitmap?>,
    metadata: androidx.media3.common.MediaMetadata
) {
    // The block runs only for metadata with both artist and title; anything else leaves the text,
    // cover and running job untouched.
    updateSongData(metadata) { artist, song ->
        currentArtist.value = artist
        currentSong.value = song

        // Cancelling the previous job stops an older search from writing its cover, and clearing
        // the bitmap shows the logo instead of the previous song's cover until the new search
        // finishes.
        coverJob.value?.cancel()
        coverBitmap.value = null

        // Each search gets a fresh main-thread scope; the Job stored in coverJob is the only
        // handle used to cancel it.
        coverJob.value = kotlinx.coroutines.CoroutineScope(
            kotlinx.coroutines.Dispatchers.Main
        ).launch {
            // searchCover moves to the IO dispatcher; if this job is cancelled meanwhile,
            // withContext throws on return, so loadCover never stores a cover for an outdated
            // song.
            loadCover(artist, song, coverBitmap)
        }
    }
}

/**
 * Normalizes artist and title and calls onSongChanged only when both are present: artist " Foo "
 * with a null title yields "Foo" and "", so nothing is called. An identical pair is not filtered,
 * so it restarts the cover search.
 */
fun updateSongData(
    metadata: androidx.media3.common.MediaMetadata,
    onSongChanged: (String, String) -> Unit
) {
    val artist = metadata.artist?.toString()?.trim().orEmpty()
    val song = metadata.title?.toString()?.trim().orEmpty()

    if (artist.isNotBlank() && song.isNotBlank()) {
        onSongChanged(artist, song)
    }
}

/**
 * Returns the first cover found across three sources tried in order; each stage logs its own
 * exception and falls through to the next, and null means every stage failed.
 */
suspend fun searchCover(
    artist: String,
    title: String
): androidx.compose.ui.graphics.ImageBitmap? {
    return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // Guard for direct callers; updateSongData already rejects blank values before a search is
        // started.
        if (artist.isBlank() || title.isBlank()) {
            android.util.Log.w("SenderMusterstadtCover", "Interpret oder Titel fehlt")
            return@withContext null
        }

        // 1. iTunes Search API.
        try {
            // Artist and title are joined with a space into one free-text term and URL-encoded,
            // asking for up to five songs from the DE store.
            val iTunesQuery = artist + " " + title
            val iTunesUrl =
                "https://itunes.apple.com/search" +
                        "?term=" + java.net.URLEncoder.encode(iTunesQuery, "UTF-8") +
                        "&entity=song&limit=5&country=DE"

            val response = readCoverApiText(iTunesUrl)
            // A non-2xx response gives null here, so results is null and the stage ends without an
            // error; invalid JSON throws into the catch.
            val results = response?.let { org.json.JSONObject(it) }?.optJSONArray("results")

            if (results != null) {
                for (i in 0 until results.length()) {
                    val item = results.getJSONObject(i)
                    val artworkUrl = item.optString("artworkUrl100")

                    // optString yields the text "null" for a JSON null value, so that string is
                    // rejected along with empty or blank ones.
                    if (artworkUrl.isNotBlank() && artworkUrl != "null") {
                        // Swaps the size in the artwork URL to request a larger image; a URL
                        // without that substring is downloaded unchanged.
                        val biggerArtworkUrl = artworkUrl.replace("100x100", "600x600")
                        // A failed download moves on to the next result instead of ending the
                        // stage.
                        val bitmap = downloadCoverBitmap(biggerArtworkUrl)

                        if (bitmap != null) {
                            android.util.Log.d(
                                "SenderMusterstadtCover",
                                "Cover über iTunes gefunden: $artist - $title"
                            )
                            return@withContext bitmap
                        }
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(
                "SenderMusterstadtCover",
                "iTunes-Suche fehlgeschlagen",
                e
            )
        }

        // 2. TheAudioDB.
        val audioDbCover = searchTheAudioDBCover(
            artist = artist,
            title = title
        )

        // searchTheAudioDBCover catches its own errors and reports them as null, so this stage
        // never aborts the search.
        if (audioDbCover != null) {
            return@withContext audioDbCover
        }

        // 3. MusicBrainz/Cover Art Archive.
        try {
            // Backslashes are escaped before quotes, otherwise the backslash added in front of
            // each quote would itself be doubled; a title He said "Hi" becomes He said \"Hi\".
            val escapedArtist = artist
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")

            val escapedTitle = title
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")

            // Quoted phrases make the search match the artist and recording fields as whole
            // phrases rather than loose words.
            val musicBrainzQuery =
                "artist:\"$escapedArtist\" AND recording:\"$escapedTitle\""

            // inc=releases asks for each recording's releases, whose ids are needed for the cover
            // lookup.
            val musicBrainzUrl =
                "https://musicbrainz.org/ws/2/recording/" +
                        "?query=" + java.net.URLEncoder.encode(musicBrainzQuery, "UTF-8") +
                        "&fmt=json&limit=5&inc=releases"

            val musicBrainzResponse = readCoverApiText(musicBrainzUrl)
            val recordings = musicBrainzResponse?.let { org.json.JSONObject(it) }?.optJSONArray("recordings")

            if (recordings != null) {
                for (i in 0 until recordings.length()) {
                    val recording = recordings.getJSONObject(i)
                    val releases = recording.optJSONArray("releases") ?: continue

                    for (j in 0 until releases.length()) {
                        val release = releases.getJSONObject(j)
                        val releaseId = release.optString("id")

                        // Blank ids and the text "null" from a JSON null are skipped.
                        if (releaseId.isBlank() || releaseId == "null") {
                            continue
                        }

                        // A non-2xx answer gives null here and moves on to the next release; an
                        // exception from this call or its JSON parse ends the whole MusicBrainz
                        // stage through the catch below.
                        val coverText = readCoverApiText(
                            "https://coverartarchive.org/release/$releaseId"
                        )

                        val images =
                            coverText?.let { org.json.JSONObject(it) }?.optJSONArray("images")

                        if (images != null) {
                            var preferredCoverUrl: String? = null

                            // First image marked as front cover: 500px thumbnail, else the full image.
                            for (k in 0 until images.length()) {
                                val image = images.getJSONObject(k)

                                if (image.optBoolean("front", false)) {
                                    // The loop stops at the first front image even when it yields
                                    // no URL, leaving the first-image fallback below to fill in.
                                    preferredCoverUrl = image.optJSONObject("thumbnails")
                                        ?.optString("500")
                                        ?.takeIf { it.isNotBlank() && it != "null" }
                                        ?: image.optString("image").takeIf { it.isNotBlank() && it != "null" }
                                    break
                                }
                            }

                            // Without a usable front cover, fall back to the first image.
                            if (preferredCoverUrl.isNullOrBlank() && images.length() > 0) {
                                val firstImage = images.getJSONObject(0)
                                preferredCoverUrl = firstImage.optJSONObject("thumbnails")
                                    ?.optString("500")
                                    ?.takeIf { it.isNotBlank() && it != "null" }
                                    ?: firstImage.optString("image").takeIf { it.isNotBlank() && it != "null" }
                            }

                            // Only a URL that decodes into a bitmap ends the search; otherwise the
                            // next release is tried.
                            if (!preferredCoverUrl.isNullOrBlank()) {
                                val bitmap =
                                    downloadCoverBitmap(preferredCoverUrl)

                                if (bitmap != null) {
                                    android.util.Log.d(
                                        "SenderMusterstadtCover",
                                        "Cover über Cover Art Archive gefunden: " +
                                                "$artist - $title"
                                    )
                                    return@withContext bitmap
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(
                "SenderMusterstadtCover",
                "MusicBrainz/Cover Art Archive fehlgeschlagen",
                e
            )
        }

        // Reached only when all three stages came up empty or failed; the null result leaves the
        // logo on screen.
        android.util.Log.w(
            "SenderMusterstadtCover",
            "Kein Cover gefunden: $artist - $title"
        )

        null
    }
}

/**
 * Queries TheAudioDB's track search and returns the first downloadable thumbnail; every error is
 * logged and turned into null.
 */
private suspend fun searchTheAudioDBCover(
    artist: String,
    title: String
): androidx.compose.ui.graphics.ImageBitmap? {
    return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            // Artist and title are encoded separately into the s and t parameters.
            val audioDbUrl =
                "https://www.theaudiodb.com/api/v1/json/123/searchtrack.php" +
                        "?s=" + java.net.URLEncoder.encode(artist, "UTF-8") +
                        "&t=" + java.net.URLEncoder.encode(title, "UTF-8")

            val response = readCoverApiText(audioDbUrl) ?: return@withContext null
            // A null body or a missing track array ends the stage with null.
            val tracks = org.json.JSONObject(response).optJSONArray("track") ?: return@withContext null

            for (i in 0 until tracks.length()) {
                val track = tracks.getJSONObject(i)

                // Track thumbnail first, then album thumbnail; only https links.
                val imageUrl = sequenceOf(
                    track.optString("strTrackThumb"),
                    track.optString("strAlbumThumb")
                ).firstOrNull {
                    // Non-https links are skipped along with blank values and the text "null".
                    it.isNotBlank() && it != "null" && it.startsWith("https://")
                }

                if (imageUrl != null) {
                    val bitmap = downloadCoverBitmap(imageUrl)

                    if (bitmap != null) {
                        android.util.Log.d(
                            "SenderMusterstadtCover",
                            "TheAudioDB-Cover gefunden: $artist - $title"
                        )
                        return@withContext bitmap
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(
                "SenderMusterstadtCover",
                "TheAudioDB-Suche fehlgeschlagen",
                e
            )
        }

        null
    }
}

/**
 * Fetches a JSON body with 10 s connect and read timeouts; non-2xx statuses give null, while
 * network and I/O exceptions are not caught here and reach the caller's try block.
 */
private fun readCoverApiText(urlString: String): String? {
    val connection = java.net.URL(urlString).openConnection() as java.net.HttpURLConnection

    return try {
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.requestMethod = "GET"
        connection.setRequestProperty(
            "User-Agent",
            "SenderMusterstadtAndroid/1.0 (https://www.sender-musterstadt.example)"
        )
        connection.setRequestProperty("Accept", "application/json")

        // Reading responseCode sends the request and waits for the status line.
        val responseCode = connection.responseCode

        if (responseCode !in 200..299) {
            android.util.Log.w(
                "SenderMusterstadtCover",
                "API antwortet mit HTTP $responseCode: $urlString"
            )
            // Returning from inside try still runs finally, so the connection is disconnected on
            // every path.
            return null
        }

        // use closes the reader after readText, even if reading throws.
        connection.inputStream
            .bufferedReader()
            .use { it.readText() }
    } finally {
        connection.disconnect()
    }
}

/**
 * Downloads and decodes one image; unlike readCoverApiText it catches every exception, so callers
 * see null for HTTP errors, timeouts and undecodable data alike.
 */
private fun downloadCoverBitmap(urlString: String): androidx.compose.ui.graphics.ImageBitmap? {
    val connection = java.net.URL(urlString).openConnection() as java.net.HttpURLConnection

    return try {
        connection.connectTimeout = 10000
        connection.readTimeout = 15000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty(
            "User-Agent",
            "SenderMusterstadtAndroid/1.0 (https://www.sender-musterstadt.example)"
        )

        val responseCode = connection.responseCode

        if (responseCode !in 200..299) {
            android.util.Log.w(
                "SenderMusterstadtCover",
                "Bildabruf fehlgeschlagen: HTTP $responseCode"
            )
            return null
        }

        // decodeStream returns null for data it cannot decode, which passes through as a null
        // result.
        connection.inputStream.use { input ->
            android.graphics.BitmapFactory.decodeStream(input)?.asImageBitmap()
        }
    } catch (e: Exception) {
        android.util.Log.e(
            "SenderMusterstadtCover",
            "Coverbild konnte nicht geladen werden",
            e
        )
        null
    } finally {
        connection.disconnect()
    }
}
