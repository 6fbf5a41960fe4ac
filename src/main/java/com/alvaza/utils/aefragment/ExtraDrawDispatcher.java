/*
 * Keeps one process-wide map from clip to draw listener: register adds or drops an entry, and
 * dispatch looks the clip up under the same lock, then writes the listener's answer into the
 * intent.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.internal.editor.modal.TimelineM;
import com.alvaza.listener.ExtraDrawFrameListener;
import com.alvaza.models.internal.ExtraDrawIntent;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes an extra-draw request of the engine to the listener set for its clip. A clip without a
 * listener answers 0 (not handled).
 */
public class ExtraDrawDispatcher {
    private static ExtraDrawDispatcher instance;

    private final Map<TimelineM, ExtraDrawFrameListener> listeners = new HashMap<>();

    public static synchronized ExtraDrawDispatcher getInstance() {
        if (instance == null) {
            instance = new ExtraDrawDispatcher();
        }
        return instance;
    }

    public synchronized void register(TimelineM clip, ExtraDrawFrameListener listener) {
        // A null listener clears the clip's entry, so later dispatches for that clip answer 0.
        if (listener == null) {
            listeners.remove(clip);
        } else {
            listeners.put(clip, listener);
        }
    }

    void dispatch(ExtraDrawIntent intent) {
        ExtraDrawFrameListener listener;
        synchronized (this) {
            listener = listeners.get(intent.clip);
        }
        if (listener != null) {
            // The listener runs outside the lock, so other threads can register while a frame is
            // drawn.
            intent.result = listener.onDrawFrame(intent.frame, intent.time, intent.clip);
        } else {
            intent.result = 0;
        }
    }
}
