// Stand-in for ML Kit's selfie segmentation, which no registry reached here serves.
package com.google.mlkit.vision.segmentation;

import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

/**
 * Entry point that hands out segmenters.
 */
public class Segmentation {
    private Segmentation() {
    }

    public static Segmenter getClient(SelfieSegmenterOptions options) {
        // The options are ignored here, unlike ML Kit, which applies them.
        return new Segmenter();
    }
}
