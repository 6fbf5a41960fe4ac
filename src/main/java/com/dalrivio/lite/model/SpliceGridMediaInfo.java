/*
 * Mutable holder for one cell of a splice grid. It keeps the cell's GridInfo, the chosen
 * MediaObject, a thumbnail as both a file path and a Bitmap, two clip rectangles, a pixel size, an
 * opacity and a raw clip value array. Setters store references as given, and recycleThumb releases
 * the held Bitmap.
 */
package com.dalrivio.lite.model;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.models.MediaObject;
import com.dalrivio.publik.model.GridInfo;

import java.util.Arrays;

public class SpliceGridMediaInfo {
    private GridInfo gridInfo;
    private MediaObject mediaObject;
    private String thumbPath;
    private Bitmap thumbBitmap;
    private RectF clipRect; // 裁切区域比例
    private RectF clipBounds; // 裁切固定比例
    private Rect size = null;
    private float[] clipValue = null;

    public GridInfo getGridInfo() {
        return gridInfo;
    }

    /**
     * Starts at 100 until setOpacity changes it.
     */
    private int opacity=100;

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public void setSize(Rect size) {
        this.size = size;
    }

    public void setClipRects(RectF clipRect, RectF clipBounds) {
        this.clipRect = clipRect;
        this.clipBounds = clipBounds;
    }

    /**
     * Replaces the media and its thumbnail together; a Bitmap held before is not recycled here.
     */
    public void setThumb(MediaObject mediaObject, Bitmap bitmap, String thumbPath) {
        this.mediaObject = mediaObject;
        this.thumbBitmap = bitmap;
        this.thumbPath = thumbPath;
    }

    public void setGridInfo(GridInfo gridInfo) {
        this.gridInfo = gridInfo;
    }

    public void setClipValue(float[] clipValue) {
        this.clipValue = clipValue;
    }

    public MediaObject getMediaObject() {
        return mediaObject;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public Bitmap getThumbBitmap() {
        return thumbBitmap;
    }

    /**
     * Recycles only a live Bitmap and then clears the field, so getThumbBitmap returns null
     * afterwards and a second call does nothing.
     */
    public void recycleThumb() {
        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            thumbBitmap.recycle();
        }
        this.thumbBitmap = null;
    }

    public RectF getClipBounds() {
        return clipBounds;
    }

    public RectF getClipRect() {
        return clipRect;
    }

    public Rect getSize() {
        return size;
    }

    public int getOpacity() {
        return opacity;
    }

    @Override
    public String toString() {
        return "SpliceGridMediaInfo{" +
                "mGridInfo=" + gridInfo +
                ", mMediaObject=" + mediaObject +
                ", thumbPath='" + thumbPath + '\'' +
                ", thumbBmp=" + thumbBitmap +
                ", clipRectF=" + clipRect +
                ", mSize=" + size +
                ", mClipValue=" + Arrays.toString(clipValue) +
                '}';
    }
}
