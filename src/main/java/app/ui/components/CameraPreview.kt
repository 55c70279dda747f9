/*
 * Shows a live camera preview in Compose by hosting a PreviewView and starting the camera once
 * that view exists. The view factory stores the new PreviewView in shared state, which reruns the
 * LaunchedEffect keyed on it. That effect passes the view's surface provider to CameraManager,
 * guarded by a started flag. Errors from the callback or thrown by startCamera are logged and
 * forwarded to onError, and disposal returns a CameraDisposableEffect built from the same manager
 * and flag.
 */
package app.ui.components

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import app.camera.CameraManager

@Composable
fun CameraPreview(
    cameraManager: CameraManager,
    modifier: Modifier = Modifier,
    onError: (Exception) -> Unit
) {
    val tag = "CameraPreview"
    val lifecycleOwner = LocalLifecycleOwner.current
    
    val isCameraStarted = remember { mutableStateOf(false) }
    val previewViewState = remember { mutableStateOf<PreviewView?>(null) }

    // LaunchedEffect to start camera when preview view is ready
    LaunchedEffect(lifecycleOwner, previewViewState.value) {
        // On first composition the factory has not run yet, so the value is null and the effect
        // exits; it runs again once the view is published.
        val previewView = previewViewState.value ?: return@LaunchedEffect

        if (!isCameraStarted.value) {
            Log.d(tag, "Starting camera")
            // Set before the call so a rerun, such as a new lifecycleOwner, does not start the
            // camera twice; it stays true even if startCamera throws.
            isCameraStarted.value = true
            try {
                // Errors reported later through the callback go to logCameraError, while errors
                // thrown during the call itself are caught below.
                cameraManager.startCamera(
                    lifecycleOwner,
                    previewView.surfaceProvider,
                    { exception ->
                        logCameraError(tag, onError, exception)
                    }
                )
            } catch (e: Exception) {
                Log.e(tag, "Failed to start camera", e)
                onError(e)
            }
        }
    }

    // Compose the camera preview UI
    AndroidView(
        factory = { context ->
            createPreviewView(tag, previewViewState, context)
        },
        modifier = modifier.fillMaxSize()
    )

    // Cleanup resources when composable is disposed
    DisposableEffect(lifecycleOwner) {
        bindCameraEffect(tag, cameraManager, isCameraStarted, this)
    }
}

/**
 * Logs the camera error and calls the error callback.
 */
private fun logCameraError(tag: String, onError: (Exception) -> Unit, exception: Exception) {
    Log.e(tag, "Camera error during initialization", exception)
    onError(exception)
}

/**
 * Creates and configures the PreviewView.
 */
private fun createPreviewView(
    tag: String,
    previewViewState: MutableState<PreviewView?>,
    context: Context
): PreviewView {
    Log.d(tag, "Creating PreviewView")
    return PreviewView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // COMPATIBLE makes PreviewView render through a TextureView rather than a SurfaceView.
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FILL_CENTER
        // Writing the state here is what triggers the LaunchedEffect above to start the camera.
        previewViewState.value = this
    }
}

/**
 * Creates the effect result that handles cleanup on dispose.
 */
private fun bindCameraEffect(
    tag: String,
    cameraManager: CameraManager,
    isCameraStarted: MutableState<Boolean>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    return CameraDisposableEffect(tag, cameraManager, isCameraStarted)
}
