package com.dalrivio.publik.utils;

import com.dalrivio.publik.model.FrameLoadTask;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the thumbnail extractions on one background thread, lowest priority value first.
 */
public class FrameLoadQueue {

    private static FrameLoadQueue instance;

    public static synchronized FrameLoadQueue getInstance() {
        if (instance == null) {
            instance = new FrameLoadQueue();
        }
        return instance;
    }

    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>());

    private FrameLoadQueue() {
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public void enqueue(FrameLoadTask task) {
        mExecutor.execute(task);
    }

    public void addTask(FrameLoadTask task) {
        enqueue(task);
    }

    public void submit(FrameLoadTask task) {
        enqueue(task);
    }
}
