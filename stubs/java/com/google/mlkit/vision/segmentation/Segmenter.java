// Stand-in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie, not served
// here): finds no person; each image gives a completed task with an empty mask of its size.
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

public class Segmenter {
    Segmenter() {
    }

    public Task<SegmentationMask> process(InputImage image) {
        return Tasks.forResult(new SegmentationMask(image.getWidth(), image.getHeight()));
    }

    public void close() {
    }
}
