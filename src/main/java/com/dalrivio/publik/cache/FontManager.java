package com.dalrivio.publik.cache;

import android.content.Context;
import android.text.TextUtils;

import com.dalrivio.publik.utils.StoragePaths;

import java.io.File;

/**
 * The downloaded fonts (in the font folder), found by their code: the file named after it.
 */
public class FontManager {

    private static FontManager instance;

    public static synchronized FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    private Context mContext;

    private FontManager() {
    }

    public synchronized void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Path of the font with this code, or null when it is not downloaded.
     */
    public String getFontPath(String code) {
        String dir = StoragePaths.getTtfDir();
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(dir)) {
            return null;
        }
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                if (file.isFile() && code.equals(dot > 0 ? name.substring(0, dot) : name)) {
                    return file.getPath();
                }
            }
        }
        return null;
    }

    public synchronized void recycle() {
        mContext = null;
    }

    public synchronized void release() {
        mContext = null;
    }
}
