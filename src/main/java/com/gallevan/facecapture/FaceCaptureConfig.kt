package com.gallevan.facecapture

import android.os.Parcel
import android.os.Parcelable
import app.facecapture.FaceCaptureConfigCreator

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
data class FaceCaptureConfig(
    /** Minimum face size. Default: 0.15 */
    val minFaceSize: Float = 0.15f,

    /** Require a detected face when capturing. Default: true */
    val requireFaceOnCapture: Boolean = true,

    /** Show a step indicator. Default: false */
    val showStepIndicator: Boolean = false,

    /** Enable the torch. Default: false */
    val torchEnabled: Boolean = false,
) : Parcelable {

    /** The order that [FaceCaptureConfigCreator] reads: one float, then the booleans as ints. */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(minFaceSize)
        dest.writeInt(if (requireFaceOnCapture) 1 else 0)
        dest.writeInt(if (showStepIndicator) 1 else 0)
        dest.writeInt(if (torchEnabled) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField val CREATOR = FaceCaptureConfigCreator()
    }
}
