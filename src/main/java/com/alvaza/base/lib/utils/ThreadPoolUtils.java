package com.alvaza.base.lib.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Two shared pools: execute for short jobs on a fixed pool, executeEx for jobs that may block
 * (files, gallery queries, network) on a growing pool.
 */
public class ThreadPoolUtils {

    private static final ExecutorService mPool = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()));
    private static final ExecutorService mPoolEx = Executors.newCachedThreadPool();
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * onBackground runs on the pool thread, then onEnd on the main thread.
     */
    public static abstract class ThreadPoolRunnable implements Runnable {

        public abstract void onBackground();

        public void onEnd() {
        }

        @Override
        public final void run() {
            onBackground();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onEnd();
                }
            });
        }
    }

    public static void execute(Runnable runnable) {
        mPool.execute(runnable);
    }

    public static void executeEx(Runnable runnable) {
        mPoolEx.execute(runnable);
    }
}
