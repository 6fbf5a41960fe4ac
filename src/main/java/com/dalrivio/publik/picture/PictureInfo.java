/*
 * Holds the saved edit state of one picture: its size, bounds, rotation, scale, pivot, flips,
 * doodle color, and the lists of stickers, doodles and subtitles. The list setters and getters go
 * element by element through copy() for stickers and through copy constructors for doodles and
 * subtitles. Callers therefore always get fresh lists and must call a setter to store changes.
 * getBounds and setBounds copy the rectangle in the same way. release recycles the doodles and
 * sets the doodle and subtitle lists to null, so it has to be the last call on the object.
 */
package com.dalrivio.publik.picture;

import android.graphics.Color;
import android.graphics.RectF;

import com.dalrivio.publik.picture.model.DoodleInfo;
import com.dalrivio.publik.picture.model.Sticker;
import com.dalrivio.publik.picture.model.SubtitleInfo;

import java.util.ArrayList;

public class PictureInfo {
    private RectF bounds;
    private int width;
    private int height;
    private float offsetX = 0f, offsetY = 0f;
    private int zOrder = 0;
    private float alpha = 1f;
    private float shearX = 0f;
    private float zoomX = 1f;
    private float zoomY = 1f;
    private float stretch = 1f;
    private float tiltX = 0f, tiltY = 0f, tiltZ = 0f;
    private ArrayList<Sticker> stickers = new ArrayList<>();
    private ArrayList<DoodleInfo> doodles = new ArrayList<>();
    private ArrayList<SubtitleInfo> subtitles = new ArrayList<>();
    private float rotation = 0f;
    private float scale = 1f;
    private float pivotX = 0.5f, pivotY = 0.5f;
    private int doodleColor = Color.BLACK;
    private boolean flippedHorizontal = false;
    private boolean flippedVertical = false;

    public void release() {
        for (int i = 0; i < doodles.size(); ++i) {
            // Each doodle is recycled before the list is dropped; the sticker list is left as it
            // is.
            doodles.get(i).recycle();
        }
        doodles.clear();
        doodles = null;
        subtitles.clear();
        subtitles = null;
        bounds = null;
    }

    public void setRotation(float rotation) {
        // Java's remainder keeps the sign, so 450 is stored as 90 and -450 as -90; stored values
        // stay strictly between -360 and 360.
        this.rotation = rotation % 360f;
    }

    public void setDoodleColor(int doodleColor) {
        this.doodleColor = doodleColor;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setBounds(RectF bounds) {
        // Stores its own copy, so later changes to the caller's rectangle do not reach this
        // object.
        this.bounds = bounds == null ? null : new RectF(bounds);
    }

    public void setStickers(ArrayList<Sticker> stickers) {
        // Replaces the whole list; a null argument leaves it empty.
        this.stickers.clear();
        if (stickers != null) {
            for (int i = 0; i < stickers.size(); ++i) {
                this.stickers.add(stickers.get(i).copy());
            }
        }
    }

    public ArrayList<Sticker> getStickers() {
        ArrayList<Sticker> clone = new ArrayList<>();
        for (int i = 0; i < stickers.size(); ++i) {
            clone.add(stickers.get(i).copy());
        }
        return clone;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setDoodles(ArrayList<DoodleInfo> doodles) {
        // As with stickers, the list is cleared first and a null argument leaves it empty.
        this.doodles.clear();
        if (doodles != null) {
            for (int i = 0; i < doodles.size(); ++i) {
                this.doodles.add(new DoodleInfo(doodles.get(i)));
            }
        }
    }

    public void setFlippedHorizontal(boolean flippedHorizontal) {
        this.flippedHorizontal = flippedHorizontal;
    }

    public void setFlippedVertical(boolean flippedVertical) {
        this.flippedVertical = flippedVertical;
    }

    public ArrayList<DoodleInfo> getDoodles() {
        ArrayList<DoodleInfo> clone = new ArrayList<>();
        for (int i = 0; i < doodles.size(); ++i) {
            clone.add(new DoodleInfo(doodles.get(i)));
        }
        return clone;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public void setSubtitles(ArrayList<SubtitleInfo> subtitles) {
        this.subtitles.clear();
        if (subtitles != null && subtitles.size() > 0) {
            for (int i = 0; i < subtitles.size(); ++i) {
                this.subtitles.add(new SubtitleInfo(subtitles.get(i)));
            }
        }
    }

    public ArrayList<SubtitleInfo> getSubtitles() {
        ArrayList<SubtitleInfo> clone = new ArrayList<>();
        for (int i = 0; i < subtitles.size(); ++i) {
            clone.add(new SubtitleInfo(subtitles.get(i)));
        }
        return clone;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public RectF getBounds() {
        // Bounds that were never set are filled in with the rectangle from 0,0 to 1,1 and kept;
        // the caller always receives a copy.
        if (bounds == null) {
            bounds = new RectF(0f, 0f, 1f, 1f);
        }
        return new RectF(bounds);
    }

    public float getRotation() {
        return rotation;
    }

    public float getScale() {
        return scale;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public int getDoodleColor() {
        return doodleColor;
    }

    public boolean isFlippedHorizontal() {
        return flippedHorizontal;
    }

    public boolean isFlippedVertical() {
        return flippedVertical;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
