// Stand-in for ML Kit's selfie segmentation, which no registry reached here serves. It tells the
// person from the background by colour: a pixel whose red, green or blue differs from the image's
// top-left pixel by more than 48 is the person (1.0), any other pixel is background (0.0).
package com.google.mlkit.vision.segmentation;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;

/**
 * Computes a segmentation mask for an image.
 */
public class Segmenter {
    private static final int THRESHOLD = 48;

    private boolean closed;

    Segmenter() {
    }

    /**
     * Segments the image; the task fails once the segmenter is closed.
     */
    public Task<SegmentationMask> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("Segmenter is closed"));
        }
        Bitmap bitmap = image.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int corner = pixels[0];
        ByteBuffer buffer = ByteBuffer.allocate(pixels.length * Float.BYTES);
        for (int pixel : pixels) {
            boolean person = differs(pixel, corner, 16) || differs(pixel, corner, 8) || differs(pixel, corner, 0);
            // Confidences are only 0 or 1 here, whereas ML Kit gives graded values.
            buffer.putFloat(person ? 1.0f : 0.0f);
        }
        buffer.rewind();
        // The task is already complete when returned, unlike ML Kit's, which finishes later.
        return Tasks.forResult(new SegmentationMask(buffer, width, height));
    }

    public void close() {
        closed = true;
    }

    private static boolean differs(int a, int b, int shift) {
        return Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)) > THRESHOLD;
    }
}
