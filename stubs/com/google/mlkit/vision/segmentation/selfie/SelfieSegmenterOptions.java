// Stand-in for ML Kit's selfie segmentation, which no registry reached here serves. The stand-in
// segments every image the same way, so the options only need to be built.
package com.google.mlkit.vision.segmentation.selfie;

/**
 * Options for a selfie segmenter.
 */
public class SelfieSegmenterOptions {
    public static final int STREAM_MODE = 1;

    private SelfieSegmenterOptions() {
    }

    /**
     * Builds the options.
     */
    public static class Builder {
        public Builder setDetectorMode(int detectorMode) {
            return this;
        }

        public Builder enableRawSizeMask() {
            // Ignored here: masks always match the image size, not ML Kit's raw model size.
            return this;
        }

        public SelfieSegmenterOptions build() {
            return new SelfieSegmenterOptions();
        }
    }
}
