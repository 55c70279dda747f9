/*
 * Hosts the capture UI. It reads the config from the launch intent, asks for camera permission if
 * needed, and then shows FaceCaptureScreen. Every outcome, whether a permission denial, a capture,
 * an error, a cancel or a close, goes through finishWith. finishWith stores the result in the
 * companion's pendingResult, sets the result code and finishes. FaceCaptureSDK later reads and
 * clears that field.
 */
package com.gallevan.facecapture.internal

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import com.gallevan.facecapture.FaceCaptureConfig
import com.gallevan.facecapture.FaceCaptureResult
import facecapture.ui.FaceCaptureScreen

/**
 * Internal Activity — hosts the Compose UI and exchanges results via a companion object.
 * Not part of the public API — consumers never interact with this directly.
 */
internal class FaceCaptureActivity : ComponentActivity() {

    companion object {
        const val EXTRA_CONFIG = "face_capture_config"
        private const val TAG = "FaceCaptureActivity"

        @Volatile var pendingResult: FaceCaptureResult? = null
    }

    private lateinit var config: FaceCaptureConfig
    /**
     * Set by the first finishWith call, so any later outcome is ignored.
     */
    private var finished = false

    /**
     * This is registered as a field initializer so the launcher exists before the activity starts.
     * If permission is denied, the activity ends with an Error.
     */
    private val requestPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) showScreen()
        else finishWith(FaceCaptureResult.Error("Camera permission denied."))
    }

    private fun hasPermission() =
        checkSelfPermission(Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED

    private fun showScreen() {
        setContent {
            FaceCaptureScreen(
                config         = config,
                onCaptureSuccess = { bitmap -> finishWith(FaceCaptureResult.Success(bitmap)) },
                onCaptureError = { e    -> finishWith(FaceCaptureResult.Error(e.message ?: "Capture failed")) },
                onCancel       = { finishWith(FaceCaptureResult.Cancelled) },
                onClose        = { finishWith(FaceCaptureResult.Cancelled) },
            )
        }
    }

    /**
     * The lock and the finished flag together ensure that when callbacks race, such as a success
     * and a close, only the first result is stored.
     */
    @Synchronized
    private fun finishWith(result: FaceCaptureResult) {
        if (finished) return
        finished      = true
        pendingResult = result
        // Success and Error both map to RESULT_OK, so the SDK tells them apart only through
        // pendingResult.
        setResult(if (result is FaceCaptureResult.Cancelled) Activity.RESULT_CANCELED else Activity.RESULT_OK)
        // finish is posted to the UI thread because finishWith can be called from any thread.
        runOnUiThread { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 33 and later use the typed overload. If the extra is missing, the default config is
        // used.
        config = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(EXTRA_CONFIG, FaceCaptureConfig::class.java)
        else
            @Suppress("DEPRECATION") intent.getParcelableExtra<FaceCaptureConfig>(EXTRA_CONFIG))
            ?: FaceCaptureConfig()

        // If permission is already granted, the screen is shown without prompting.
        if (hasPermission()) showScreen()
        else requestPermission.launch(Manifest.permission.CAMERA)
    }
}
