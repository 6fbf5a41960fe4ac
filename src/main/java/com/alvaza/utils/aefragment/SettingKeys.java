package com.alvaza.utils.aefragment;

import android.content.Context;

import java.io.File;

/**
 * The engine's working folder and the keys of its stored settings. Temporary files (watermark
 * and caption bitmaps) go into its "temp" sub folder.
 */
public class SettingKeys {
    private static final String TEMP_FOLDER = "temp";
    private static final String PRIMARY_TAG = "core_load_time";
    private static final String SECONDARY_TAG = "core_check_time";
    private static final String TERTIARY_TAG = "core_update_time";

    private static File directory;

    /**
     * Uses workPath as the working folder; it must be a folder that can be created and written.
     */
    public static void setup(Context context, File workPath) throws IllegalAccessException {
        if (workPath == null) {
            throw new IllegalAccessException("work path is null");
        }
        init(context, workPath);
    }

    /**
     * A null path means the app's own files folder.
     */
    public static void init(Context context, File path) throws IllegalAccessException {
        File dir = path;
        if (dir == null) {
            if (context == null) {
                throw new IllegalAccessException("context is null");
            }
            dir = new File(context.getFilesDir(), "alvaza");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalAccessException("can not create " + dir.getAbsolutePath());
        }
        if (!dir.isDirectory() || !dir.canWrite()) {
            throw new IllegalAccessException("can not write " + dir.getAbsolutePath());
        }
        directory = dir;
        File temp = new File(dir, TEMP_FOLDER);
        if (!temp.exists()) {
            temp.mkdirs();
        }
    }

    public static File getDirectory() {
        return directory;
    }

    /**
     * Path of the temp folder, or null before init.
     */
    public static String getPath() {
        if (directory == null) {
            return null;
        }
        return new File(directory, TEMP_FOLDER).getAbsolutePath();
    }

    /**
     * A file path in the temp folder, which is created when missing.
     */
    public static String createPath(String name, String extension) {
        String path = getPath();
        if (path == null) {
            return null;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name + "." + extension).getAbsolutePath();
    }

    public static String withExtension(String name, String extension) {
        String path = getPath();
        if (path == null) {
            return null;
        }
        return new File(path, name + "." + extension).getAbsolutePath();
    }

    /**
     * Deletes the temp files whose names start with prefix.
     */
    public static void clear(String prefix) {
        String path = getPath();
        if (path == null) {
            return;
        }
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith(prefix)) {
                file.delete();
            }
        }
    }

    public static String getPrimaryTag() {
        return PRIMARY_TAG;
    }

    public static String getSecondaryTag() {
        return SECONDARY_TAG;
    }

    public static String getTertiaryTag() {
        return TERTIARY_TAG;
    }
}
