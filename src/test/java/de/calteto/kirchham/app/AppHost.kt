/*
 * Makes a Robolectric run start like a device launch, as a JUnit rule, and adds a polling wait for
 * the tests. The rule must be the outer one around the compose rule: before() has the servers,
 * providers, codec and service binding ready when MainActivity starts, and after() destroys the
 * service once the activity is gone. session and appControllerConnected read the bound service's
 * state, which await polls until the app's background work has caught up.
 */
package de.calteto.kirchham.app

import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaFormat
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubs.StubServers

/**
 * The host's part of starting the app, which a phone does and Robolectric does not: it creates the
 * manifest's content providers (Firebase's init provider), binds PlaybackService for the
 * MediaController, gives the player an audio/mpeg decoder, and starts the stand-ins of stubs/.
 * The tests and the start command (StartApp) put it around MainActivity's launch.
 */
class AppHost : ExternalResource() {
    /**
     * Assigned in before(); reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var service: ServiceController<PlaybackService>
        private set

    override fun before() {
        StubServers.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // GET_PROVIDERS asks for the manifest's provider entries; providers is null when none are
        // declared, hence orEmpty.
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
        for (provider in providers.orEmpty()) {
            // Passing the ProviderInfo to create gives each provider the authority and attributes
            // that the manifest declares.
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }

        // Listing the codec for audio/mpeg lets a lookup by MIME type find MP3_DECODER.
        val mpeg = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(MP3_DECODER).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mpeg).build()
            ).build()
        )
        // Decodes each MP3 frame to silence of the same size; the shadow sizes its output so.
        ShadowMediaCodec.addDecoder(MP3_DECODER, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
            output.put(ByteArray(input.remaining()))
            input.position(input.limit())
        })

        service = Robolectric.buildService(PlaybackService::class.java).create()
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        // Later bindService calls for this component get the binder at once, so the app's
        // MediaController connects without a real system service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    }

    /** The service's session, once a controller has asked for it. */
    val session: MediaSession? get() = service.get().sessions.firstOrNull()

    /** Whether the app's MediaController (not the service's own notification controller) is connected. */
    fun appControllerConnected() = session?.let { s -> s.connectedControllers.any { !s.isMediaNotificationController(it) } } == true

    override fun after() {
        service.destroy()
    }

    private companion object {
        const val MP3_DECODER = "stub.audio.mp3.decoder"
    }
}

/**
 * Waits for what the app does on other threads (controller, player, network, Firebase). The main
 * looper's clock is moved on as well, because Robolectric's clock stands still otherwise.
 */
fun ComposeTestRule.await(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Nicht eingetreten: $what" }
        // One round moves the main looper's clock 50 ms and runs what is due, gives other threads
        // 20 ms, then lets Compose settle; so a condition reached after 1 s of app time takes
        // about 20 rounds.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
        waitForIdle()
    }
}
