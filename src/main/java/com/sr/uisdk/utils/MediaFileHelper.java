/*
 * Builds timestamped file paths for recordings and screenshots inside the directory stored by
 * setCustomPath, and creates that directory when needed. createFilePath also maintains a .nomedia
 * marker in the directory: visible=true deletes it, and false creates it. Both path getters pass
 * true. On API 29 and above, the path getters return null instead of a path.
 */
package com.sr.uisdk.utils;

import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class MediaFileHelper {

    /**
     * Set only by setCustomPath. The path getters pass it to new File, so they expect it to have
     * been set first.
     */
    private static String customPath;

    public static String getCustomPath() {
        return customPath;
    }

    /**
     * Builds a file name of the form prefix_yyyyMMdd_kkmmss.suffix.
     */
    public static String generateFileName(String prefix, String suffix) {
        // Timestamps have one-second resolution, so two names with the same prefix and suffix made
        // in the same second are identical.
        return String.format("%s_%s.%s", prefix,
                DateFormat.format("yyyyMMdd_kkmmss", new Date()), suffix);
    }

    private static String createFilePath(String path, String prefix,
                                         String suffix, boolean visible) {
        File dirFile = new File(path);
        updateNoMediaFile(dirFile, visible);

        File videoFile = new File(dirFile,
                generateFileName(prefix, suffix));
        return videoFile.toString();
    }

    /**
     * Creates the directory first so the marker can be made inside it. An IOException from
     * createNewFile is ignored, which leaves the directory without the marker.
     */
    private static void updateNoMediaFile(File dirFile, boolean onOff) {
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File nomediaFile = new File(dirFile, ".nomedia");
        if (onOff) {
            if (nomediaFile.exists()) {
                nomediaFile.delete();
            }
        } else {
            if (!nomediaFile.exists()) {
                try {
                    nomediaFile.createNewFile();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void setCustomPath(String dir) {
        customPath = dir;
        // A null or empty dir is still stored, but no directory is created for it.
        if (!TextUtils.isEmpty(dir)) {
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

    public static String getVideoPath() {
        // Below API 29 this returns a path such as customPath/Video_yyyyMMdd_kkmmss.mp4 and
        // removes any .nomedia marker so the file can be listed by media apps.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return createFilePath(customPath, "Video", "mp4", true);
        }
        return null;
    }

    public static String getImagePath() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return createFilePath(customPath, "IMG", "jpg", true);
        }
        return null;
    }

    //对外的方法
    public static String generateVideoFileName(){
        // Returns a bare file name with no directory and touches no files.
        return generateFileName("Video", "mp4");
    }
}
