package com.dalrivio.publik.model;

import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.MediaObject;
import com.alvaza.models.VisualFilterConfig;
import com.dalrivio.publik.ui.SubInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A picture-in-picture media (collage) or the watermark: the media drawn over the video, the
 * picture shown for it in the panels, its scale and its bar on the thumbnail line (subInfo, whose
 * id is the collage's id). Its range is the media's timeline range, given here in ms.
 */
public class CollageInfo extends EditItem {
    private MediaObject mediaObject;
    private String thumbPath;
    private SubInfo subInfo;
    private float disf = 1.0f;

    public CollageInfo(MediaObject mediaObject, String thumbPath, SubInfo subInfo) {
        this.mediaObject = mediaObject;
        this.thumbPath = thumbPath;
        setSubInfo(subInfo);
    }

    public CollageInfo(CollageInfo info) {
        mediaObject = info.mediaObject == null ? null : info.mediaObject.copy();
        thumbPath = info.thumbPath;
        subInfo = info.subInfo == null ? null : info.subInfo.copy();
        id = info.id;
        disf = info.disf;
    }

    public MediaObject getMediaObject() {
        return mediaObject;
    }

    public void setMedia(MediaObject mediaObject, String thumbPath) {
        this.mediaObject = mediaObject;
        this.thumbPath = thumbPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public SubInfo getSubInfo() {
        return subInfo;
    }

    public void setSubInfo(SubInfo subInfo) {
        this.subInfo = subInfo;
        if (subInfo != null) {
            id = subInfo.getId();
        }
    }

    @Override
    public int getStart() {
        return mediaObject == null ? start : (int) (mediaObject.getTimelineFrom() * 1000);
    }

    @Override
    public int getEnd() {
        return mediaObject == null ? end : (int) (mediaObject.getTimelineTo() * 1000);
    }

    /**
     * A new range, ms: the media and its bar move with it (offTimeLine comes here too).
     */
    @Override
    public void setTimelineRange(int start, int end) {
        super.setTimelineRange(start, end);
        updateMixInfo(start, end);
    }

    /**
     * Puts the media on the timeline from start to end, seconds.
     */
    public void fixMediaLine(float start, float end) {
        if (mediaObject != null) {
            mediaObject.setTimelineRange(start, end);
        }
        if (subInfo != null) {
            subInfo.setTimeLine((int) (start * 1000), (int) (end * 1000));
        }
    }

    /**
     * A new range from the thumbnail line, ms.
     */
    public void updateMixInfo(int start, int end) {
        fixMediaLine(start / 1000f, end / 1000f);
    }

    public float getDisf() {
        return disf;
    }

    public void setDisf(float disf) {
        this.disf = disf;
    }

    /**
     * Applies config (e.g. a chroma key) in place of the media's cutout, keeping its other filters.
     */
    public void changeFilter(VisualFilterConfig config) {
        if (mediaObject == null) {
            return;
        }
        List<VisualFilterConfig> filters = withoutCutout();
        if (config != null) {
            filters.add(config);
        }
        try {
            mediaObject.changeFilterList(filters);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the chroma-key cutout off the media.
     */
    public void removeCutout() {
        changeFilter(null);
    }

    private List<VisualFilterConfig> withoutCutout() {
        List<VisualFilterConfig> filters = new ArrayList<>();
        List<VisualFilterConfig> list = mediaObject.getFilterList();
        if (list != null) {
            for (VisualFilterConfig config : list) {
                if (!(config instanceof VisualFilterConfig.ChromaKey)) {
                    filters.add(config);
                }
            }
        }
        return filters;
    }
}
