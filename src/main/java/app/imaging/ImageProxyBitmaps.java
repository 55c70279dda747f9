/*
 * Reads a CameraX ImageProxy with its own toBitmap and turns the result by the ImageInfo's
 * rotation; at 0 the decoded bitmap comes back uncopied.
 */
package app.imaging;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.camera.core.ImageProxy;

/**
 * Turns a captured still into an upright bitmap, so later face checks can treat it as rotation 0.
 */
public final class ImageProxyBitmaps {
    private ImageProxyBitmaps() {
    }

    public static Bitmap toBitmap(ImageProxy image) {
        Bitmap bitmap = image.toBitmap();
        int rotationDegrees = image.getImageInfo().getRotationDegrees();
        if (rotationDegrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        // At 90, a 320x240 frame comes back 240x320.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
