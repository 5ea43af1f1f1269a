package de.calteto.kirchham.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job

class ControllerDisposable(
    private val coverJobDelegate: MutableState<Job?>,
    private val controllerFutureDelegate: MutableState<ListenableFuture<MediaController>?>,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition. It stops any pending cover load, then releases the
     * controller. Null states are skipped.
     */
    override fun dispose() {
        coverJobDelegate.value?.cancel()
        controllerFutureDelegate.value?.let { MediaController.releaseFuture(it) }
    }
}
