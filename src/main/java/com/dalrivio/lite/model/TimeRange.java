package com.dalrivio.lite.model;

/**
 * Where one media sits on the preview timeline of the MV and music-album screens, in seconds:
 * its duration, the time to seek to when it is picked in the list, and the time from which the
 * playhead counts as being on it.
 */
public class TimeRange {
    private float duration;
    private float seekTime;
    private float beginTime;

    public TimeRange(float duration, float seekTime, float beginTime) {
        this.duration = duration;
        this.seekTime = seekTime;
        this.beginTime = beginTime;
    }

    public float getDuration() {
        return duration;
    }

    /**
     * The time to seek to when the media is picked (the music-album screen's name).
     */
    public float getSeekTime() {
        return seekTime;
    }

    /**
     * The same time under the MV screen's name.
     */
    public float getSelectTime() {
        return seekTime;
    }

    /**
     * The time from which the playhead is on this media (the MV screen's name).
     */
    public float getBeginTime() {
        return beginTime;
    }

    /**
     * The same time under the music-album screen's name.
     */
    public float getActiveTime() {
        return beginTime;
    }
}
