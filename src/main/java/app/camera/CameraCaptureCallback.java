/*
 * Turns a CameraX still capture into a face-cropped, mirrored bitmap. onCaptureSuccess converts
 * the ImageProxy to a bitmap and runs the manager's still-image face detector on it.
 * processCapturedImage then crops the bitmap, or refuses it, based on that result. The shutdown,
 * refusal, exception and capture-error paths each clear the manager's captureInProgress flag
 * before invoking a callback, so the flag is already false when caller code runs.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;

import app.imaging.ImageProxyBitmaps;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CameraCaptureCallback extends ImageCapture.OnImageCapturedCallback {
    public final CameraManager cameraManager;
    public final Function1<? super Exception, Unit> errorCallback;
    public final Function1<? super Bitmap, Unit> successCallback;

    public CameraCaptureCallback(CameraManager cameraManager, Function1<? super Exception, Unit> errorCallback, Function1<? super Bitmap, Unit> successCallback) {
        this.cameraManager = cameraManager;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }

    /**
     * Handles the face check result for a captured bitmap: crops to the face bounds
     * (or the last analyzer bounds) and mirrors it, or reports that no face was found when the
     * manager requires one.
     */
    public static Unit processCapturedImage(CameraManager cameraManager, Bitmap bitmap, Function1<? super Bitmap, Unit> successCallback, Function1<? super Exception, Unit> errorCallback, boolean faceFoundAtCapture, Rect faceBounds) {
        try {
            // A face is required only while requireFaceOnCapture is set. With it cleared, a missed
            // detection still produces an image, using the analyzer's last bounds or the whole
            // frame.
            if (!faceFoundAtCapture && cameraManager.requireFaceOnCapture) {
                cameraManager.captureInProgress.set(false);
                errorCallback.invoke(new Exception("No face detected at capture time"));
                return Unit.INSTANCE;
            }
            // Bounds from the still-image detection take precedence. lastFaceBounds from the live
            // analyzer is used only when that detection returned no rectangle, and it may itself
            // be null.
            Rect bounds = faceBounds == null ? cameraManager.lastFaceBounds : faceBounds;
            Bitmap croppedBitmap;
            if (bounds != null) {
                croppedBitmap = CameraManager.cropBitmap(bitmap, bounds);
            } else {
                // With no bounds at all, the full frame is flipped horizontally so the output
                // matches the cropped case, which cropBitmap also mirrors.
                Matrix matrix = new Matrix();
                matrix.preScale(-1.0f, 1.0f);
                croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            // Cleared before the callback runs, so the flag is already false by the time caller
            // code inside successCallback executes.
            cameraManager.captureInProgress.set(false);
            successCallback.invoke(croppedBitmap);
        } catch (Exception e) {
            // This also catches exceptions thrown by successCallback itself, in which case
            // errorCallback is invoked after the success callback.
            Log.e("CameraManager", "Error processing captured image", e);
            cameraManager.captureInProgress.set(false);
            errorCallback.invoke(e);
        }
        return Unit.INSTANCE;
    }

    @Override
    public void onCaptureSuccess(ImageProxy image) {
        try {
            // Checked first so that a capture finishing after shutdown() does not start detection
            // on a closed camera.
            if (cameraManager.shuttingDown.get()) {
                Log.w("CameraManager", "Camera shut down during capture, aborting");
                image.close();
                cameraManager.captureInProgress.set(false);
                errorCallback.invoke(new Exception("Camera was closed during capture"));
                return;
            }
            Log.d("CameraManager", "Image captured, processing…");
            // The bitmap is built synchronously, so the finally block can close the ImageProxy
            // while detection continues asynchronously on the bitmap.
            Bitmap capturedBitmap = ImageProxyBitmaps.toBitmap(image);
            cameraManager.detectFacesInBitmap(capturedBitmap, (faceFoundAtCapture, faceBounds) ->
                    processCapturedImage(cameraManager, capturedBitmap, successCallback, errorCallback, faceFoundAtCapture, faceBounds));
        } catch (Exception e) {
            Log.e("CameraManager", "Error in capture success callback", e);
            cameraManager.captureInProgress.set(false);
            errorCallback.invoke(e);
        } finally {
            image.close();
        }
    }

    @Override
    public void onError(ImageCaptureException exception) {
        Log.e("CameraManager", "Image capture failed", exception);
        cameraManager.captureInProgress.set(false);
        errorCallback.invoke(exception);
    }
}
