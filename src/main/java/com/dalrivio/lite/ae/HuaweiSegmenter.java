/*
 * Cuts the foreground out of a media item's image on the device with the ML Kit image-segmentation
 * analyzer and wraps the saved PNG in a new MediaObject. segmentForeground decodes and crops the
 * image with the same clip rules as the remote path and runs one shared static analyzer, creating
 * it on first use. The result is kept only if the saved file is larger than 10 KB. The analyzer
 * lives between calls until release stops it and clears the field, after which the next call
 * builds a new one.
 */
package com.dalrivio.lite.ae;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import androidx.annotation.WorkerThread;

import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationAnalyzer;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationSetting;
import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.models.MediaObject;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.utils.MiscUtils;
import com.dalrivio.publik.utils.MediaUtils;
import com.dalrivio.publik.utils.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 分割、然后抠出前景
 */
public class HuaweiSegmenter {
    /**
     * Created lazily in segmentForeground and set back to null by release.
     */
    private static MLImageSegmentationAnalyzer analyzer;

    /**
     * Returns null when decoding fails, the analyzer finds nothing, saving fails, or the saved
     * file is 10 KB or smaller. It never returns the input object itself.
     */
    @WorkerThread
    public static MediaObject segmentForeground(Context context, MediaObject media, float ratio, String key) {
        String path = media.getMediaPath();
        MediaObject media2 = null;
        Bitmap bitmapSrc = MediaUtils.decodeBitmap(context, path, null);

        if (bitmapSrc != null) {
            Rect clipRect = media.getClipRect();
            Rect rect = new Rect();
            // With no stored clip, fixClipRect picks a region that matches ratio; otherwise a copy
            // of the stored clip is used.
            if (clipRect.isEmpty()) {
                MiscUtils.fixClipRect(ratio, bitmapSrc.getWidth(), bitmapSrc.getHeight(),
                        rect);
            } else {
                rect = new Rect(clipRect);
            }


            Bitmap b = Bitmap.createBitmap(bitmapSrc, rect.left, rect.top,
                    rect.width(), rect.height());
            // The original is recycled only when createBitmap made a distinct bitmap.
            if (b != null && b != bitmapSrc) {
                bitmapSrc.recycle();
                bitmapSrc = b;
            }


            // 创建分析帧对象。
            MLFrame frame = MLFrame.fromBitmap(bitmapSrc);
            if (analyzer == null) {
                // 通过自定义参数配置创建一个图像分割分析器。
                analyzer = createAnalyzer();
            }

            // analyseFrame runs synchronously, and only the first entry of the returned array is
            // used.
            SparseArray<MLImageSegmentation> image = analyzer.analyseFrame(frame);
            if (image != null && image.size() > 0) {
                MLImageSegmentation results = image.valueAt(0);
                if (results != null) {
                    Bitmap foreground = results.getForeground();
                    if (foreground != null) {
                        // The name is derived from the media object's hash and the key, and always
                        // ends in png.
                        String ppath = StoragePaths.newTempFilePath("temp_hw_" + (media.hashCode()) + "_" + key, "png");
                        try {
                            BitmapUtils.saveBitmapToFile(foreground, true, 100, ppath);
                            File file = new File(ppath);
                            long length = file.length();
                            // Files of 10 KB or less are deleted and produce no result.
                            if (length > 10 * 1024) {
                                media2 = new MediaObject(ppath);
                                // The clip starts at the origin and spans the foreground's width
                                // and the cropped source's height.
                                Rect rect1 = new Rect(0, 0, foreground.getWidth(), bitmapSrc.getHeight());
                                media2.setClipRect(rect1);
                                media2.setAngle(media.getAngle());

                                List<VisualFilterConfig> list = media.getFilterList();
                                if (list != null && list.size() > 0) {
                                    media2.changeFilterList(list);
                                }
                            } else {
                                file.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The foreground bitmap is recycled after saving, whether the file was
                        // kept, deleted, or saving threw.
                        foreground.recycle();
                    }

                }
            }
        }

        // The cropped source is recycled on every path where it was decoded.
        if (bitmapSrc != null) {
            bitmapSrc.recycle();
        }
        return media2;
    }

    /**
     * Errors from stop are ignored and the field is cleared either way, so a later call always
     * rebuilds the analyzer.
     */
    public static void release() {
        if (analyzer != null) {
            try {
                // 调用stop方法，释放检测服务资源。
                analyzer.stop();
            } catch (IOException e) {
            }
            analyzer = null;
        }
    }

    /**
     * Builds the analyzer from fixed settings: exact segmentation off, plus the analyzer type and
     * scene values passed here.
     */
    private static MLImageSegmentationAnalyzer createAnalyzer() {
        // 使用自定义参数配置创建一个人像分割分析器。
        MLImageSegmentationSetting setting =
                new MLImageSegmentationSetting.Factory()
                        // 设置为true，进行精细分割。
                        .setExact(false)
                        // 设置分割类型
                        .setAnalyzerType(0)
                        // 设置返回的数据格式
                        .setScene(2)
                        .create();
        return MLAnalyzerFactory.getInstance().getImageSegmentationAnalyzer(setting);
    }
}
