/*
 * Lazily starts one background HandlerThread on the first getInstance call and hands out a Handler
 * on its looper, so every posted callback runs one at a time on that single thread.
 */
package com.alvaza.internal.editor;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One shared background thread for texture frame callbacks.
 */
final class HandlerProvider {
    private static HandlerProvider instance;
    private final Handler handler;

    private HandlerProvider() {
        final HandlerThread thread = new HandlerThread("AlvaZa-TextureFrames");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Synchronized so that concurrent first calls create only one thread.
     */
    static synchronized HandlerProvider getInstance() {
        if (instance == null) {
            instance = new HandlerProvider();
        }
        return instance;
    }

    Handler getHandler() {
        return handler;
    }
}
