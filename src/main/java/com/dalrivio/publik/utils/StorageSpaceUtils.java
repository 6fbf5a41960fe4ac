package com.dalrivio.publik.utils;

import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

/**
 * Free space checks before recording.
 */
public class StorageSpaceUtils {

    /**
     * Space a recording needs at least, bytes.
     */
    private static final long MIN_FREE = 100L * 1024 * 1024;

    /**
     * Whether the volume of dir (or of its nearest existing parent) has room for a recording.
     */
    public static boolean hasEnoughSpace(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return false;
        }
        File file = new File(dir);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return false;
        }
        try {
            return new StatFs(file.getPath()).getAvailableBytes() >= MIN_FREE;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
