// Stand-in for Huawei HMS ML Kit image segmentation (com.huawei.hms:ml-computer-vision-segmentation,
// not served here): the analyzer segments nothing, so every frame gives an empty result.
package com.huawei.hms.mlsdk.imgseg;

import android.util.SparseArray;

import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.IOException;

public class MLImageSegmentationAnalyzer {
    private final MLImageSegmentationSetting setting;

    public MLImageSegmentationAnalyzer(MLImageSegmentationSetting setting) {
        this.setting = setting;
    }

    public SparseArray<MLImageSegmentation> analyseFrame(MLFrame frame) {
        return new SparseArray<>();
    }

    public void stop() throws IOException {
    }
}
