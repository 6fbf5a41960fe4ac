package com.alvaza.base.lib.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * What the device's codecs can do.
 */
public class DeviceSupportUtils {

    private static Boolean mSupportAllKeyFrame;

    /**
     * An all-key-frame recording (key frame interval 0) is encoded in hardware, so it needs a
     * hardware H.264 encoder. Software codecs are those named OMX.google.* or c2.android.*.
     */
    public static synchronized boolean checkSupportAllKeyFrame() {
        if (mSupportAllKeyFrame == null) {
            boolean found = false;
            MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            for (MediaCodecInfo info : infos) {
                if (!info.isEncoder() || isSoftware(info)) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if ("video/avc".equalsIgnoreCase(type)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            mSupportAllKeyFrame = found;
        }
        return mSupportAllKeyFrame;
    }

    private static boolean isSoftware(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isSoftwareOnly();
        }
        String name = info.getName().toLowerCase();
        return name.startsWith("omx.google.") || name.startsWith("c2.android.");
    }
}
