// Stand-in for Huawei HMS ML Kit image segmentation (com.huawei.hms:ml-computer-vision-segmentation,
// not served here): one segmentation result; the stand-in analyzer makes none.
package com.huawei.hms.mlsdk.imgseg;

import android.graphics.Bitmap;

public class MLImageSegmentation {
    private Bitmap foreground;

    public Bitmap getForeground() {
        return foreground;
    }
}
