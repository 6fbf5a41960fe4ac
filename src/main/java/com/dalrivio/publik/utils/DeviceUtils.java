package com.dalrivio.publik.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.alvaza.VirtualVideo;

/**
 * Device-dependent settings: the recording size and bitrate, the one-time audio tip, and the
 * editor's shared drag state (enabled, offset) that screens reset when they start.
 */
public class DeviceUtils {

    private static boolean sAudioTipShown;

    private static DeviceUtils instance;

    public static synchronized DeviceUtils getInstance() {
        if (instance == null) {
            instance = new DeviceUtils();
        }
        return instance;
    }

    private boolean mEnabled = true;
    private int mOffset;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    /**
     * Back to the start state: enabled, no offset.
     */
    public static void reset() {
        DeviceUtils utils = getInstance();
        utils.mEnabled = true;
        utils.mOffset = 0;
    }

    /**
     * Recording size: 720 px on the short edge, in the screen's aspect (full screen) or 16:9,
     * portrait; both edges even.
     */
    public static VirtualVideo.Size getRecordSize(boolean fixedAspect) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int shortEdge = Math.min(metrics.widthPixels, metrics.heightPixels);
        int longEdge = Math.max(metrics.widthPixels, metrics.heightPixels);
        int width = 720;
        int height = fixedAspect || shortEdge <= 0 ? 1280 : (int) (720f * longEdge / shortEdge);
        return new VirtualVideo.Size(width, height - height % 2);
    }

    /**
     * Recording bitrate, kbps.
     */
    public static int getVideoBitrate() {
        return 4000;
    }

    /**
     * The tip over the audio button is shown until the user has added audio once (in this run).
     */
    public static boolean needShowAudioTip() {
        return !sAudioTipShown;
    }

    public static void onAudioTipShown() {
        sAudioTipShown = true;
    }
}
