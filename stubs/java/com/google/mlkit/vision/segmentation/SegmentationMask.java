// Stand-in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie, not served
// here): a mask of one float confidence per pixel. The stand-in's masks are empty (all 0).
package com.google.mlkit.vision.segmentation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SegmentationMask {
    private final ByteBuffer buffer;
    private final int width;
    private final int height;

    SegmentationMask(int width, int height) {
        this.width = width;
        this.height = height;
        this.buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
