package com.ve.media;

/**
 * One draft as the drafts list shows it: its cover image and its duration in seconds.
 */
public class MediaInfo {
    private final int mId;
    private final String mCover;
    private final float mDuration;

    public MediaInfo(int id, String cover, float duration) {
        mId = id;
        mCover = cover;
        mDuration = duration;
    }

    public int getId() {
        return mId;
    }

    public String getCover() {
        return mCover;
    }

    public float getDuration() {
        return mDuration;
    }
}
