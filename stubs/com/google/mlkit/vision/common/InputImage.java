// Stand-in for ML Kit's selfie segmentation, which no registry reached here serves: holds the frame
// that the stand-in Segmenter reads.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/**
 * An image handed to a segmenter.
 */
public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Wraps a bitmap. The stand-in segments the bitmap as it is, so the rotation is not applied.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // Any rotation is accepted here, whereas ML Kit throws for values other than 0, 90, 180
        // and 270.
        return new InputImage(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
