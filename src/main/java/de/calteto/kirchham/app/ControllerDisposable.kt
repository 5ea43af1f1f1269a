/*
 * Cleans up when its DisposableEffect ends: dispose cancels any running cover job, then passes the
 * controller future to releaseFuture, which cancels a pending connection or releases the built
 * controller. Null states are skipped.
 */
package de.calteto.kirchham.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job

class ControllerDisposable(
    private val coverJob: MutableState<Job?>,
    private val controllerFuture: MutableState<ListenableFuture<MediaController>?>,
) : DisposableEffectResult {
    override fun dispose() {
        coverJob.value?.cancel()
        controllerFuture.value?.let { MediaController.releaseFuture(it) }
    }
}
