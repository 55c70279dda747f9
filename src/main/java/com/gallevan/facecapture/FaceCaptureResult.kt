package com.gallevan.facecapture

import android.graphics.Bitmap

/**
 * Result returned when [FaceCaptureSDK.start] completes.
 */
sealed class FaceCaptureResult {

    /** A face image was captured. */
    data class Success(val bitmap: Bitmap) : FaceCaptureResult()

    /** User dismissed the screen without capturing. */
    data object Cancelled : FaceCaptureResult()

    /** An error occurred (e.g. camera permission denied). */
    data class Error(val message: String) : FaceCaptureResult()
}
