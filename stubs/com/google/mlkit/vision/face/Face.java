// Stand-in for ML Kit's face detector (no registry serves ML Kit): one detected face.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/**
 * Unlike ML Kit's Face, this gives only a bounding box.
 */
public class Face {
    private final Rect boundingBox;

    Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
