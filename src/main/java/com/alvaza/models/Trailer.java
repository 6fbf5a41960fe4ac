package com.alvaza.models;

/**
 * 片尾: a picture or video added after the project's end, fading in. Times are in seconds.
 */
public class Trailer {
    private final String mPath;
    private final float mDuration;
    private final float mFadeDuration;

    /**
     * @param path         片尾图片或视频路径
     * @param duration     片尾时长(秒)
     * @param fadeDuration 淡入时长(秒)
     */
    public Trailer(String path, float duration, float fadeDuration) {
        mPath = path;
        mDuration = duration;
        mFadeDuration = fadeDuration;
    }

    public String getPath() {
        return mPath;
    }

    public float getDuration() {
        return mDuration;
    }
}
