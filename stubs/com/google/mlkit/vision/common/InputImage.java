// Stand-in for ML Kit's face detector (no registry serves ML Kit): the input frame, kept as
// upright luminance for the stand-in detector in com.google.mlkit.vision.face.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public final class InputImage {
    private final Bitmap bitmap;
    private final Image mediaImage;
    private final int sourceWidth;
    private final int sourceHeight;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, Image mediaImage, int sourceWidth, int sourceHeight, int rotationDegrees) {
        this.bitmap = bitmap;
        this.mediaImage = mediaImage;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, null, bitmap.getWidth(), bitmap.getHeight(), rotationDegrees);
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(null, image, image.getWidth(), image.getHeight(), rotationDegrees);
    }

    /** Width of the upright frame. */
    public int getWidth() {
        return rotationDegrees % 180 == 0 ? sourceWidth : sourceHeight;
    }

    /** Height of the upright frame. */
    public int getHeight() {
        return rotationDegrees % 180 == 0 ? sourceHeight : sourceWidth;
    }

    /**
     * Reads the frame now (the media image must still be open) and returns its luminance, 0 to
     * 255, row by row in the upright frame of getWidth() by getHeight(). A media image must be
     * YUV_420_888; another format throws, which fails the detection task.
     */
    public int[] readLuminance() {
        // ML Kit's own InputImage has no readLuminance; the stub adds it for its detector.
        int[] source = new int[sourceWidth * sourceHeight];
        if (bitmap != null) {
            bitmap.getPixels(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
            for (int i = 0; i < source.length; i++) {
                int c = source[i];
                source[i] = (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000;
            }
        } else {
            // A JPEG media image fails here, unlike ML Kit, whose fromMediaImage takes JPEG as
            // well as YUV_420_888.
            if (mediaImage.getFormat() != ImageFormat.YUV_420_888) {
                throw new IllegalArgumentException("Only YUV_420_888 media images are supported, got format " + mediaImage.getFormat());
            }
            Image.Plane plane = mediaImage.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            for (int y = 0; y < sourceHeight; y++) {
                for (int x = 0; x < sourceWidth; x++) {
                    source[y * sourceWidth + x] = buffer.get(y * rowStride + x * pixelStride) & 0xFF;
                }
            }
        }
        int width = getWidth();
        int height = getHeight();
        int[] upright = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx;
                int sy;
                switch (rotationDegrees) {
                    case 90: sx = y; sy = sourceHeight - 1 - x; break;
                    case 180: sx = sourceWidth - 1 - x; sy = sourceHeight - 1 - y; break;
                    case 270: sx = sourceWidth - 1 - y; sy = x; break;
                    default: sx = x; sy = y; break;
                }
                upright[y * width + x] = source[sy * sourceWidth + sx];
            }
        }
        return upright;
    }
}
