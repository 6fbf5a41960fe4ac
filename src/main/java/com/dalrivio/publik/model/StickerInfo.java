package com.dalrivio.publik.model;

import com.alvaza.models.caption.CaptionLiteObject;

import java.util.ArrayList;

/**
 * A sticker on the timeline: the style it shows (styleId, icon) and the engine objects drawing it,
 * which show over the sticker's range. Times in ms.
 */
public class StickerInfo extends EditItem {
    private int styleId;
    private String icon;
    private ArrayList<CaptionLiteObject> list = new ArrayList<>();

    public StickerInfo() {
    }

    public StickerInfo(StickerInfo info) {
        id = info.id;
        start = info.start;
        end = info.end;
        styleId = info.styleId;
        icon = info.icon;
        if (info.list != null) {
            for (CaptionLiteObject object : info.list) {
                list.add(object.copy());
            }
        }
    }

    public int getStyleId() {
        return styleId;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public ArrayList<CaptionLiteObject> getList() {
        return list;
    }

    public void setList(ArrayList<CaptionLiteObject> list) {
        this.list = list;
    }

    @Override
    public void setStart(int start) {
        setTimelineRange(start, end);
    }

    @Override
    public void setEnd(int end) {
        setTimelineRange(start, end);
    }

    /**
     * The engine objects show over the same range, in seconds.
     */
    @Override
    public void setTimelineRange(int start, int end) {
        this.start = start;
        this.end = end;
        if (list != null) {
            for (CaptionLiteObject object : list) {
                object.setTimelineRange(start / 1000f, end / 1000f);
            }
        }
    }

    public void recycle() {
        if (list != null) {
            list.clear();
        }
    }
}
