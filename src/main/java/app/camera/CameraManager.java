/*
 * Owns the front camera session. startCamera binds a preview, a latency-minimized still capture
 * and a keep-latest analysis stream to a lifecycle, and shutdown unbinds them. detectFacesInBitmap
 * runs a second ML Kit detector on captured stills. The live FaceAnalyzer publishes into
 * _faceDetected and lastFaceBounds, which CameraCaptureCallback reads at capture time.
 * startCamera, its provider listener and shutdown all hold lock, while the atomic flags coordinate
 * them with capture callbacks arriving on other threads.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class CameraManager {
    public final Context context;
    /**
     * Runs the FaceAnalyzer. It is not final because startCamera replaces it once shutdown() has
     * stopped it.
     */
    public ExecutorService executor;
    public ImageCapture imageCapture;
    public ImageAnalysis imageAnalysis;
    public ProcessCameraProvider cameraProvider;
    public Preview preview;
    public FaceAnalyzer faceAnalyzer;
    // While set, analyzer results no longer update the face state.
    public boolean captureLocked;
    // Set by the screen from its config: a capture without a face is refused while this is set,
    // and the torch follows torchEnabled once the camera is bound.
    public boolean requireFaceOnCapture = true;
    public boolean torchEnabled;
    public Camera camera;
    public final Object lock;
    /**
     * Cleared by CameraCaptureCallback when a capture ends, whether it succeeded, was refused or
     * failed.
     */
    public final AtomicBoolean captureInProgress;
    public final AtomicBoolean initialized;
    public final AtomicBoolean shuttingDown;
    /**
     * Writable flow updated by the analyzer callback. faceDetected exposes the same state
     * read-only to observers.
     */
    public final MutableStateFlow<Boolean> _faceDetected;
    public final StateFlow<Boolean> faceDetected;
    /**
     * Expanded face box from the most recent analyzed frame, or null when that frame had no face.
     * It is used at capture time when still-image detection gives no box.
     */
    public Rect lastFaceBounds;
    public final FaceDetector faceDetector;

    public CameraManager(Context context, float minFaceSize) {
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor();
        this.lock = new Object();
        this.captureInProgress = new AtomicBoolean(false);
        this.initialized = new AtomicBoolean(false);
        this.shuttingDown = new AtomicBoolean(false);
        this._faceDetected = StateFlowKt.MutableStateFlow(Boolean.FALSE);
        this.faceDetected = FlowKt.asStateFlow(this._faceDetected);
        // Only bounding boxes are used, so fast mode runs without classification. The minFaceSize
        // given here applies only to this still-image detector; the analyzer uses its own value.
        FaceDetectorOptions options = new FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST).setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE).setMinFaceSize(minFaceSize).build();
        this.faceDetector = FaceDetection.getClient(options);
    }

    /**
     * Crops the bitmap to the given bounds (clamped to the bitmap) and mirrors it horizontally.
     * Falls back to mirroring the whole bitmap if the crop fails.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        // Clamping keeps the crop inside the bitmap with at least one pixel each way. On a 640x480
        // bitmap, rect (-20, 100, 700, 400) becomes left 0, top 100, right 640, bottom 400, which
        // is a 640x300 crop.
        int left = RangesKt.coerceIn(rect.left, 0, bitmap.getWidth() - 1);
        int top = RangesKt.coerceIn(rect.top, 0, bitmap.getHeight() - 1);
        // Right and bottom have lower bounds of left+1 and top+1, so an inverted or empty rect
        // still yields a one-pixel region instead of a zero size.
        int right = RangesKt.coerceIn(rect.right, left + 1, bitmap.getWidth());
        int bottom = RangesKt.coerceIn(rect.bottom, top + 1, bitmap.getHeight());
        Matrix matrix = new Matrix();
        // preScale(-1, 1) flips horizontally. createBitmap applies the flip to the cropped region
        // with filtering enabled.
        matrix.preScale(-1.0f, 1.0f);
        try {
            return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top, matrix, true);
        } catch (Exception e) {
            Log.e("CameraManager", "Failed to crop bitmap: " + e.getMessage());
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
    }

    public final void startCamera(LifecycleOwner lifecycleOwner, Preview.SurfaceProvider surfaceProvider, final Function1<? super Exception, Unit> errorCallback) {
        synchronized (this.lock) {
            // A restart unbinds the old use cases and clears shuttingDown. Otherwise the new
            // provider listener would abort. shutdown() stopped the analysis executor, so a new
            // one takes its place.
            if (this.initialized.get() || this.shuttingDown.get()) {
                try {
                    if (this.cameraProvider != null) {
                        this.cameraProvider.unbindAll();
                    }
                    this.shuttingDown.set(false);
                    if (this.executor.isShutdown()) {
                        this.executor = Executors.newSingleThreadExecutor();
                    }
                } catch (Exception e) {
                    Log.e("CameraManager", "Error cleaning up previous camera instance", e);
                }
            }
            // getInstance is asynchronous. The listener runs on the main executor once the
            // provider is ready, so binding happens after startCamera has returned.
            final ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.Companion.getInstance(this.context);
            providerFuture.addListener(() -> {
                try {
                    synchronized (this.lock) {
                        // Re-checked under the lock because shutdown() may have run between
                        // startCamera returning and the provider becoming ready.
                        if (this.shuttingDown.get()) {
                            Log.w("CameraManager", "Camera initialization aborted — shutdown in progress");
                        } else {
                            this.cameraProvider = providerFuture.get();
                            Preview newPreview = new Preview.Builder().build();
                            newPreview.setSurfaceProvider(surfaceProvider);
                            this.preview = newPreview;
                            this.imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
                            // Face state is written only while captureLocked is false. Setting it
                            // therefore freezes both the flow and lastFaceBounds at their last
                            // values.
                            this.faceAnalyzer = new FaceAnalyzer((detected, bounds) -> {
                                if (!this.captureLocked) {
                                    this._faceDetected.setValue(detected);
                                    this.lastFaceBounds = bounds;
                                }
                                return Unit.INSTANCE;
                            });
                            // KEEP_ONLY_LATEST drops stale frames while the analyzer is busy.
                            // FaceAnalyzer additionally drops frames while a detection is still
                            // pending.
                            ImageAnalysis analysis = new ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
                            analysis.setAnalyzer(this.executor, this.faceAnalyzer);
                            this.imageAnalysis = analysis;
                            CameraSelector selector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();
                            // Unbinding before the bind makes the three new use cases replace any
                            // left over from an earlier bind.
                            if (this.cameraProvider != null) {
                                this.cameraProvider.unbindAll();
                            }
                            if (this.cameraProvider != null) {
                                this.camera = this.cameraProvider.bindToLifecycle(lifecycleOwner, selector, this.preview, this.imageCapture, this.imageAnalysis);
                                // The torch is only touched when the bound camera reports a flash
                                // unit; otherwise torchEnabled has no effect.
                                if (this.camera.getCameraInfo().hasFlashUnit()) {
                                    this.camera.getCameraControl().enableTorch(this.torchEnabled);
                                }
                            }
                            this.initialized.set(true);
                            Log.d("CameraManager", "Camera initialized successfully");
                        }
                    }
                } catch (Exception e) {
                    // Failures from the provider future or from binding go to errorCallback, and
                    // initialized is not set in that case.
                    Log.e("CameraManager", "Camera initialization failed", e);
                    errorCallback.invoke(e);
                }
            }, ContextCompat.getMainExecutor(this.context));
        }
    }

    public final void shutdown() {
        synchronized (this.lock) {
            Log.d("CameraManager", "Camera shutdown requested");
            // Set first so that a pending provider listener or an in-flight capture callback sees
            // the shutdown.
            this.shuttingDown.set(true);
            try {
                // Stops the analysis executor. The next startCamera detects this and creates a new
                // one.
                this.executor.shutdown();
                if (this.cameraProvider != null) {
                    this.cameraProvider.unbindAll();
                }
                this.initialized.set(false);
                Log.d("CameraManager", "Camera shutdown complete");
            } catch (Exception e) {
                Log.e("CameraManager", "Error during camera shutdown", e);
            }
        }
    }

    public final void detectFacesInBitmap(Bitmap bitmap, Function2<Boolean, Rect, Unit> callback) {
        // Rotation is passed as 0, so detection runs on the bitmap as laid out in memory.
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        this.faceDetector.process(image).addOnSuccessListener(faces -> {
            boolean hasFace = !faces.isEmpty();
            Rect rect = null;
            if (hasFace) {
                // Only the first face in the result list is used.
                Rect bounds = faces.get(0).getBoundingBox();
                // Expand the face box by 20% of its width on every side.
                int margin = (int) (bounds.width() * 0.2);
                // A 100-pixel-wide box at left 200 gets a margin of 20, giving left 180. The
                // result can extend past the bitmap edges or go negative; cropBitmap clamps it
                // later.
                rect = new Rect(bounds.left - margin, bounds.top - margin, bounds.right + margin, bounds.bottom + margin);
            }
            callback.invoke(hasFace, rect);
        }).addOnFailureListener(e -> {
            Log.e("CameraManager", "Face verification at capture time failed", e);
            // A detection failure is reported as no face. With requireFaceOnCapture set, the
            // capture is then refused as having no face.
            callback.invoke(Boolean.FALSE, null);
        });
    }
}
