// Stand-in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie, not served
// here): segmenter options, kept but changing nothing.
package com.google.mlkit.vision.segmentation.selfie;

public class SelfieSegmenterOptions {
    public static final int STREAM_MODE = 1;

    SelfieSegmenterOptions() {
    }

    public static class Builder {
        public Builder setDetectorMode(int mode) {
            return this;
        }

        public SelfieSegmenterOptions build() {
            return new SelfieSegmenterOptions();
        }
    }
}
