// Stand-in for Huawei HMS ML Kit (com.huawei.hms:ml-computer-vision-segmentation, not served
// here): the frame handed to an analyzer; it only holds the bitmap.
package com.huawei.hms.mlsdk.common;

import android.graphics.Bitmap;

public class MLFrame {
    private final Bitmap bitmap;

    private MLFrame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static MLFrame fromBitmap(Bitmap bitmap) {
        return new MLFrame(bitmap);
    }
}
