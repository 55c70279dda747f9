/*
 * Launches the capture activity for a result and hands one FaceCaptureResult to the caller's
 * callback. register must run first, because it creates the launcher that start uses. start then
 * stores the callback and launches the activity. When the activity returns, the registered lambda
 * takes the result object from FaceCaptureActivity.pendingResult and falls back to the result code
 * only if that slot is empty. Both the stored callback and that slot are cleared each time, so one
 * launch gives at most one callback.
 */
package com.gallevan.facecapture

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.gallevan.facecapture.internal.FaceCaptureActivity

object FaceCaptureSDK {

    private const val TAG = "FaceCaptureSDK"
    /**
     * Each register call replaces this, so start always launches through the most recently
     * registered activity.
     */
    private var launcher: ActivityResultLauncher<Intent>? = null
    /**
     * Only one callback is kept, so a second start before the first returns overwrites it and the
     * earlier callback is never called.
     */
    private var pendingCallback: ((FaceCaptureResult) -> Unit)? = null

    /**
     * Register the SDK on an [ComponentActivity]. Call once in onCreate().
     */
    fun register(activity: ComponentActivity) {
        launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = pendingCallback ?: return@registerForActivityResult
            pendingCallback = null

            // The result object comes through the activity's companion field, not the intent, and
            // is cleared here so it cannot leak into the next launch.
            val pending = FaceCaptureActivity.pendingResult
            FaceCaptureActivity.pendingResult = null

            // RESULT_OK with no stored result becomes an Error, and any other code, such as a back
            // press before finishWith runs, becomes Cancelled.
            val faceResult = pending ?: when (result.resultCode) {
                Activity.RESULT_OK -> FaceCaptureResult.Error("Unknown error")
                else               -> FaceCaptureResult.Cancelled
            }
            callback(faceResult)
        }
        Log.d(TAG, "FaceCapture launcher registered")
    }

    /**
     * Launch the face capture screen.
     *
     * ```kotlin
     * // Default — zero config
     * FaceCaptureSDK.start(activity = this) { result ->
     *     when (result) {
     *         is FaceCaptureResult.Success   -> faceImageView.setImageBitmap(result.bitmap)
     *         is FaceCaptureResult.Cancelled -> { }
     *         is FaceCaptureResult.Error     -> showToast(result.message)
     *     }
     * }
     *
     * // With torch enabled
     * FaceCaptureSDK.start(
     *     activity = this,
     *     config   = FaceCaptureConfig(torchEnabled = true)
     * ) { result -> ... }
     * ```
     */
    fun start(
        activity: ComponentActivity,
        config: FaceCaptureConfig = FaceCaptureConfig(),
        callback: (FaceCaptureResult) -> Unit,
    ) {
        // Without a prior register, the callback gets an Error at once and nothing is launched.
        val activityLauncher = launcher ?: run {
            callback(FaceCaptureResult.Error(
                "Call FaceCaptureSDK.register(activity) in onCreate first."
            ))
            return
        }
        pendingCallback           = callback
        // Clears any leftover result so an earlier run's outcome is not reported for this launch.
        FaceCaptureActivity.pendingResult = null
        activityLauncher.launch(
            Intent(activity, FaceCaptureActivity::class.java).apply {
                // The config is written through FaceCaptureConfig.writeToParcel and read back in
                // FaceCaptureActivity.onCreate.
                putExtra(FaceCaptureActivity.EXTRA_CONFIG, config)
            }
        )
    }
}
