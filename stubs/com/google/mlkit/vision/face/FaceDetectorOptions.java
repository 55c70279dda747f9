// Stand-in for ML Kit's face detector (no registry serves ML Kit): the detector's settings. The
// stand-in has one way of working, so the performance and classification modes change nothing.
package com.google.mlkit.vision.face;

/**
 * Holds only the minimum face size, fixed at build time.
 */
public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int CLASSIFICATION_MODE_NONE = 1;

    private final float minFaceSize;

    private FaceDetectorOptions(float minFaceSize) {
        this.minFaceSize = minFaceSize;
    }

    /** The smallest face to report, as a share of the frame's width. */
    public float getMinFaceSize() {
        return minFaceSize;
    }

    public static class Builder {
        private float minFaceSize = 0.1f;

        /**
         * Ignores the argument; ML Kit's builder keeps the chosen mode.
         */
        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        /**
         * Also ignored here, unlike ML Kit.
         */
        public Builder setClassificationMode(int classificationMode) {
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            this.minFaceSize = minFaceSize;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(minFaceSize);
        }
    }
}
