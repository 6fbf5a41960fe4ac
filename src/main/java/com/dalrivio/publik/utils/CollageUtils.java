package com.dalrivio.publik.utils;

import com.alvaza.VirtualVideo;
import com.dalrivio.publik.model.CollageInfo;

import java.util.List;

/**
 * Puts the collages (picture-in-picture media) into the video being previewed. The video is the
 * one the collages were last attached to.
 */
public class CollageUtils {

    private static VirtualVideo sVideo;

    /**
     * Adds every collage's media to the video, which becomes the one the other calls change.
     */
    public static void attachCollages(VirtualVideo video, List<CollageInfo> collages) {
        sVideo = video;
        if (video == null || collages == null) {
            return;
        }
        for (CollageInfo info : collages) {
            if (info != null && info.getMediaObject() != null) {
                video.addPIPMediaObject(info.getMediaObject());
            }
        }
    }

    /**
     * Adds the collage to the video, or updates it there.
     */
    public static void insertCollage(CollageInfo info) {
        if (sVideo != null && info != null && info.getMediaObject() != null) {
            sVideo.updatePIPMediaObject(info.getMediaObject());
        }
    }

    public static void removeCollage(CollageInfo info) {
        if (sVideo != null && info != null && info.getMediaObject() != null) {
            sVideo.deletePIPMediaObject(info.getMediaObject());
        }
    }

    /**
     * Forgets the video.
     */
    public static void reset() {
        sVideo = null;
    }
}
