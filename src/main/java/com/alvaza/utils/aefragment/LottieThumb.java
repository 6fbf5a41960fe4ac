/*
 * Holds a start and end time and a key, plus layer info and either a media object or a fragment
 * key. Each constructor fills one of those two and leaves the other null, so callers must check
 * which one is set.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.MediaObject;

public class LottieThumb {
    private float startTime;
    private float endTime;
    private String key;
    private MediaObject mediaObject;
    private String fragmentKey;
    private AEFragmentInfo.LayerInfo layerInfo;

    /**
     * Leaves fragmentKey null.
     */
    public LottieThumb(float startTime, float endTime, String lottieKey, MediaObject mediaObject, AEFragmentInfo.LayerInfo layerInfo) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.key = lottieKey;
        this.mediaObject = mediaObject;
        this.layerInfo = layerInfo;
    }

    /**
     * Leaves mediaObject null, so getMediaObject returns null for thumbs built this way.
     */
    public LottieThumb(float startTime, float endTime, String lottieKey, String fragKey, AEFragmentInfo.LayerInfo layerInfo) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.key = lottieKey;
        this.fragmentKey = fragKey;
        this.layerInfo = layerInfo;
    }

    public MediaObject getMediaObject() {
        return mediaObject;
    }

    public float getStartTime() {
        return startTime;
    }

    public String getFragmentKey() {
        return fragmentKey;
    }

    public String getKey() {
        return key;
    }

    public float getEndTime() {
        return endTime;
    }

    /**
     * Leaves out the fragment key and layer info, so thumbs that differ only in those print
     * identically.
     */
    @Override
    public String toString() {
        return "LottieThumb{" +
                "mStart=" + startTime +
                ", mEnd=" + endTime +
                ", mLottieKey='" + key + '\'' +
                ", mMediaObject=" + mediaObject +
                '}';
    }
}
