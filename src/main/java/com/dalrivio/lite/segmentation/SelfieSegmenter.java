/*
 * Wraps a single ML Kit selfie segmenter client in stream mode behind a lazily created,
 * process-wide instance. init must run before segment; until then segment returns null instead of
 * a Task. release closes the client, after which segment returns null again until the next init.
 */
package com.dalrivio.lite.segmentation;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.google.mlkit.vision.segmentation.Segmenter;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

public class SelfieSegmenter {


    /**
     * volatile lets the double-checked lock in getInstance publish the constructed instance safely
     * to other threads.
     */
    private static volatile SelfieSegmenter instance;

    public static SelfieSegmenter getInstance() {
        if (instance == null) {
            synchronized (SelfieSegmenter.class) {
                if (instance == null) {
                    instance = new SelfieSegmenter();
                }
            }
        }
        return instance;
    }

    private Segmenter segmenter;

    private SelfieSegmenter() {

    }


    public Task<SegmentationMask> segment(Bitmap bitmap) {
        // The bitmap is wrapped with a rotation of 0 degrees, so it is treated as already upright.
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        return segment(image);
    }

    public Task<SegmentationMask> segment(InputImage image) {
        if (segmenter != null) {
            return segmenter.process(image);
        }
        return null;
    }

    public void release() {
        if (segmenter != null) {
            segmenter.close();
            segmenter = null;
        }
    }

    /**
     * Builds a new client on each call and returns this, so it can be chained after getInstance.
     */
    public SelfieSegmenter init() {
        SelfieSegmenterOptions options =
                new SelfieSegmenterOptions.Builder()
                        .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
                        .build();
        segmenter = Segmentation.getClient(options);
        return this;
    }
}
