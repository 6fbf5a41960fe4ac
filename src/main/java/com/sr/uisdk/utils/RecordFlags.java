/*
 * Lazily created shared holder for two flags, enabled and paused, both false until set; the class
 * reads or writes nothing else, so their meaning lies with its callers.
 */
package com.sr.uisdk.utils;

public class RecordFlags {
    private boolean enabled = false;
    private boolean paused = false;
    private static RecordFlags instance;

    public static RecordFlags getInstance() {
        if (instance == null) {
            instance = new RecordFlags();
        }
        return instance;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPaused() {
        return paused;
    }

}
