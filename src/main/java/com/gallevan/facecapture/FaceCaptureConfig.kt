package com.gallevan.facecapture

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Configuration for the face capture screen.
 *
 * ```kotlin
 * FaceCaptureSDK.start(
 *     activity = this,
 *     config = FaceCaptureConfig(torchEnabled = true)
 * ) { result -> ... }
 * ```
 */
@Parcelize
data class FaceCaptureConfig(
    /** Minimum face size. Default: 0.15 */
    val minFaceSize: Float = 0.15f,

    /** Require a detected face when capturing. Default: true */
    val requireFaceOnCapture: Boolean = true,

    /** Show a step indicator. Default: false */
    val showStepIndicator: Boolean = false,

    /** Enable the torch. Default: false */
    val torchEnabled: Boolean = false,
) : Parcelable
