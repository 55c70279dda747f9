/*
 * Runs live ML Kit face detection on CameraX analysis frames. For each processed frame it reports
 * whether a face is present, together with an expanded bounding box. Only one frame is in
 * detection at a time: analyze drops frames while analyzing is set. The success or failure
 * listener clears the flag and closes the ImageProxy, so each frame stays open until its detection
 * finishes.
 */
package app.camera;

import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FaceAnalyzer implements ImageAnalysis.Analyzer {
    public final Function2<Boolean, Rect, Unit> callback;
    // Set while a frame is being processed; frames arriving meanwhile are dropped.
    public final AtomicBoolean analyzing;
    public final FaceDetector faceDetector;

    public FaceAnalyzer(Function2<Boolean, Rect, Unit> callback) {
        this.callback = callback;
        this.analyzing = new AtomicBoolean(false);
        // Uses a fixed minimum face size of 0.15, independent of the value CameraManager passes to
        // its still-image detector.
        this.faceDetector = FaceDetection.getClient(new FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST).setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE).setMinFaceSize(0.15f).build());
    }

    @Override
    public void analyze(ImageProxy imageProxy) {
        if (analyzing.get()) {
            imageProxy.close();
            return;
        }
        analyzing.set(true);
        Image mediaImage = imageProxy.getImage();
        // Without a media image nothing can be detected, so the frame is released and the flag is
        // cleared to let the next frame through.
        if (mediaImage == null) {
            imageProxy.close();
            analyzing.set(false);
            return;
        }
        // The frame's rotation is passed along so that boxes come back in upright image
        // coordinates.
        InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
        faceDetector.process(image).addOnSuccessListener(result -> {
            boolean hasFace = !result.isEmpty();
            Rect rect = null;
            if (hasFace) {
                Rect bounds = result.get(0).getBoundingBox();
                // Expand the face box by 20% of its width and height.
                int marginX = (int) (bounds.width() * 0.2);
                // For example, a 100x120 box gets marginX 20 and marginY 24.
                int marginY = (int) (bounds.height() * 0.2);
                rect = new Rect(bounds.left - marginX, bounds.top - marginY, bounds.right + marginX, bounds.bottom + marginY);
            }
            // The callback runs before the flag is cleared and the frame is closed, so no newer
            // frame can overwrite its result mid-call.
            callback.invoke(hasFace, rect);
            analyzing.set(false);
            imageProxy.close();
        }).addOnFailureListener(e -> {
            // A failed detection is reported as no face with no box, so the face state clears
            // rather than keeping stale bounds.
            callback.invoke(Boolean.FALSE, null);
            analyzing.set(false);
            imageProxy.close();
        });
    }
}
