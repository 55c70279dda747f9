/*
 * Compose calls dispose when the effect ends; it logs under the given tag, asks CameraManager to
 * shut down, and only after that sets the shared isCameraStarted state to false.
 */
package app.ui.components

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import app.camera.CameraManager

/**
 * Releases the camera when the preview leaves composition or its lifecycle owner changes. Clearing
 * isCameraStarted lets a new owner start the camera again.
 */
class CameraDisposableEffect(
    private val tag: String,
    private val cameraManager: CameraManager,
    private val isCameraStarted: MutableState<Boolean>
) : DisposableEffectResult {

    override fun dispose() {
        Log.d(tag, "Disposing camera preview, shutting camera down")
        cameraManager.shutdown()
        isCameraStarted.value = false
    }
}
