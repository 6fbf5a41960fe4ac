package com.alvaza.utils.aefragment;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Marks the engine core as ready. A folder passed in is the one the library zip was unpacked
 * into, and its libraries are loaded from there; without one the libraries are the app's own.
 */
public class StorageInitializer {
    private static final String TAG = "StorageInitializer";

    public static volatile boolean initialized = false;

    public static void initialize(Context context, File dir) {
        init(context, dir);
    }

    public static synchronized void init(Context context, File dir) {
        if (dir != null && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().endsWith(".so")) {
                        try {
                            System.load(file.getAbsolutePath());
                        } catch (UnsatisfiedLinkError e) {
                            Log.e(TAG, "init: can not load " + file.getName(), e);
                            return;
                        }
                    }
                }
            }
        }
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
