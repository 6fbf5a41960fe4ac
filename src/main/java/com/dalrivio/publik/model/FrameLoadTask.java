package com.dalrivio.publik.model;

import com.dalrivio.publik.listener.ToggleListener;

/**
 * A queued thumbnail extraction: the frame at time (ms) is fetched by the listener when the task
 * runs. Tasks with a lower priority value run first; the priority may change while the task waits.
 */
public class FrameLoadTask implements Runnable, Comparable<FrameLoadTask> {
    private volatile int priority;
    private final int time;
    private final ToggleListener listener;

    public FrameLoadTask(int priority, int time, ToggleListener listener) {
        this.priority = priority;
        this.time = time;
        this.listener = listener;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onToggle();
        }
    }

    @Override
    public int compareTo(FrameLoadTask o) {
        return Integer.compare(priority, o.priority);
    }
}
