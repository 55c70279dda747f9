// Stand-in for ML Kit's face detector (no registry serves ML Kit). It finds no real faces: it
// reports the one region of a frame that stands out from the frame's border, when that region is
// at least minFaceSize of the frame's width. Results come back through a play-services Task, whose
// listeners run on the main thread as ML Kit's do.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FaceDetection {
    /** A pixel belongs to the region when its luminance differs from the border's by more. */
    private static final int THRESHOLD = 40;

    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return image -> {
            try {
                // Detection runs at once on the calling thread and returns an already complete
                // task, unlike ML Kit, which detects in the background; only minFaceSize is read
                // from the options.
                return Tasks.forResult(detect(image, options.getMinFaceSize()));
            } catch (RuntimeException e) {
                return Tasks.forException(e);
            }
        };
    }

    private static List<Face> detect(InputImage image, float minFaceSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] luminance = image.readLuminance();
        int[] border = new int[2 * (width + height)];
        int n = 0;
        for (int x = 0; x < width; x++) {
            border[n++] = luminance[x];
            border[n++] = luminance[(height - 1) * width + x];
        }
        for (int y = 0; y < height; y++) {
            border[n++] = luminance[y * width];
            border[n++] = luminance[y * width + width - 1];
        }
        Arrays.sort(border, 0, n);
        int background = border[n / 2];
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs(luminance[y * width + x] - background) > THRESHOLD) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0 || right - left + 1 < minFaceSize * width) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Face(new Rect(left, top, right + 1, bottom + 1)));
    }
}
