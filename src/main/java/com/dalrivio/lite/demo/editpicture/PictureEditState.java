/*
 * Holds one picture-editing state: offsets, scales, tilt, opacity, shadow, text settings,
 * rotation, zoom, pivot, bounds, size and lists of stickers, doodle layers and subtitles. The list
 * fields are never shared with callers: setters fill them with per-element copies, and getters
 * return new lists of copies. copy() and copyFrom() move every field through the setters, so their
 * rules (the textAlign fallback, rotation modulo 360) also apply to copies. release() recycles the
 * layers and leaves the object unusable for the layer and subtitle calls.
 */
package com.dalrivio.lite.demo.editpicture;

import android.graphics.Color;
import android.graphics.RectF;

import com.dalrivio.publik.picture.model.DoodleInfo;
import com.dalrivio.lite.demo.editpicture.model.StickerItem;
import com.dalrivio.publik.picture.model.SubtitleInfo;

import java.util.ArrayList;

/**
 * 图片状态信息类
 * Edit photo state information class
 */
public class PictureEditState {
    /**
     * This field and the plain values after it, down to shadowBlur, each have a getter and setter;
     * copy and copyFrom move each one.
     */
    private int layerIndex;
    private float offsetX = 0;
    private int styleIndex;
    private float offsetY = 0;
    // clamped to 0..2
    private int textAlign = 0;
    private String text;
    private float scale = 1;

    private float tiltX = 0;
    private float scaleX = 1;
    private float scaleY = 1;
    private float opacity = 1;
    private float shadowX = 0;
    private float shadowY = 0;
    private float shadowBlur = 0;
    /**
     * The three lists are only filled through setters and only read through getters, and both pass
     * each element through copy() or a copy constructor.
     */
    private ArrayList<StickerItem> stickers = new ArrayList<>();
    private ArrayList<DoodleInfo> layers = new ArrayList<>();

    private ArrayList<SubtitleInfo> subtitles = new ArrayList<>();

    /**
     * Can stay null until getBounds is first called; setBounds keeps the given object, not a copy.
     */
    private RectF bounds;
    private float rotation = 0;
    private float zoom = 1;
    private float pivotX = 0.5f;
    private float pivotY = 0.5f;

    private int textColor = Color.BLACK;

    private boolean locked = false;
    private boolean enabled = false;
    /**
     * Set only through setSize, and 0 until then.
     */
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Recycles every doodle layer, then clears and nulls layers and subtitles. After this,
     * setLayers, getLayers, setSubtitles and getSubtitles would hit a null list, so the object
     * must not be used again. Stickers are left as they are.
     */
    public void release() {
        for (int i = 0; i < layers.size(); i++) {
            layers.get(i).recycle();
        }
        layers.clear();
        layers = null;
        subtitles.clear();
        subtitles = null;
        bounds = null;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    /**
     * Overwrites every field from target through its getters, so lists arrive as new element
     * copies, and a null target bounds arrives as the (0, 0, 1, 1) default. The setters then apply
     * their own rules; for example, textAlign falls back to 0.
     */
    public void copyFrom(PictureEditState target) {
        setLayerIndex(target.getLayerIndex());
        setOffsetX(target.getOffsetX());
        setStyleIndex(target.getStyleIndex());
        setOffsetY(target.getOffsetY());
        setTextAlign(target.getTextAlign());
        setText(target.getText());
        setScale(target.getScale());
        setTiltX(target.getTiltX());
        setScaleX(target.getScaleX());
        setScaleY(target.getScaleY());
        setOpacity(target.getOpacity());
        setShadowX(target.getShadowX());
        setShadowY(target.getShadowY());
        setShadowBlur(target.getShadowBlur());
        setStickers(target.getStickers());
        setLayers(target.getLayers());
        setSubtitles(target.getSubtitles());
        setBounds(new RectF(target.getBounds()));
        setRotation(target.getRotation());
        setZoom(target.getZoom());
        setPivotX(target.getPivotX());
        setPivotY(target.getPivotY());
        setTextColor(target.getTextColor());
        setLocked(target.isLocked());
        setEnabled(target.isEnabled());
        setSize(target.getWidth(), target.getHeight());
    }

    public void setText(String val) {
        text = val;
    }

    /**
     * Clears first, so null leaves an empty list rather than the old stickers; each item is added
     * as item.copy().
     */
    public void setStickers(ArrayList<StickerItem> list) {
        stickers.clear();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                stickers.add(list.get(i).copy());
            }
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Builds a new state with this one's values. Unlike copyFrom, it reads the fields directly, so
     * bounds goes into a new RectF without passing through the getBounds default.
     */
    public PictureEditState copy() {
        PictureEditState result = new PictureEditState();
        result.setLayerIndex(layerIndex);
        result.setOffsetX(offsetX);
        result.setStyleIndex(styleIndex);
        result.setOffsetY(offsetY);
        result.setTextAlign(textAlign);
        result.setText(text);
        result.setScale(scale);
        result.setTiltX(tiltX);
        result.setScaleX(scaleX);
        result.setScaleY(scaleY);
        result.setOpacity(opacity);
        result.setShadowX(shadowX);
        result.setShadowY(shadowY);
        result.setShadowBlur(shadowBlur);
        result.setStickers(stickers);
        result.setLayers(layers);
        result.setSubtitles(subtitles);
        result.setBounds(new RectF(bounds));
        result.setRotation(rotation);
        result.setZoom(zoom);
        result.setPivotX(pivotX);
        result.setPivotY(pivotY);
        result.setTextColor(textColor);
        result.setLocked(locked);
        result.setEnabled(enabled);
        result.setSize(width, height);
        return result;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setStyleIndex(int styleIndex) {
        this.styleIndex = styleIndex;
    }

    /**
     * Same clear-then-fill rule as setStickers, using the DoodleInfo copy constructor; the layers
     * cleared here are not recycled, unlike in release.
     */
    public void setLayers(ArrayList<DoodleInfo> list) {
        layers.clear();
        if (list != null)
            for (int i = 0; i < list.size(); i++) {
                layers.add(new DoodleInfo(list.get(i)));
            }
    }

    public void setEnabled(boolean ena) {
        enabled = ena;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    /**
     * Null or empty input leaves the list empty; each entry goes in through the SubtitleInfo copy
     * constructor.
     */
    public void setSubtitles(ArrayList<SubtitleInfo> list) {

        subtitles.clear();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                subtitles.add(new SubtitleInfo(list.get(i)));
            }
        }
    }

    public void setScale(float scl) {
        scale = scl;
    }

    /**
     * Values outside 0..2 fall back to 0 rather than to the nearest end, so 5 becomes 0 and -1
     * becomes 0.
     */
    public void setTextAlign(int align) {
        if (align > 2 || align < 0) {
            align = 0;
        }
        textAlign = align;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setTiltX(float tx) {
        tiltX = tx;
    }

    public void setTextColor(int col) {
        textColor = col;
    }

    public int getStyleIndex() {
        return styleIndex;
    }

    public void setScaleX(float scx) {
        scaleX = scx;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setScaleY(float scy) {
        scaleY = scy;
    }

    public int getTextAlign() {
        return textAlign;
    }

    public void setOpacity(float op) {
        opacity = op;
    }

    public String getText() {
        return text;
    }

    public void setShadowX(float sx) {
        shadowX = sx;
    }

    public float getScale() {
        return scale;
    }

    public void setShadowY(float sy) {
        shadowY = sy;
    }

    public float getTiltX() {
        return tiltX;
    }

    public void setShadowBlur(float blur) {
        shadowBlur = blur;
    }

    public float getScaleX() {
        return scaleX;
    }

    /**
     * Java's % keeps the sign of r, so 450 gives 90, 720 gives 0 and -390 gives -30; the stored
     * angle lies in (-360, 360), not 0..360.
     */
    public void setRotation(float r) {
        rotation = r % 360;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setZoom(float z) {
        zoom = z;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public float getShadowX() {
        return shadowX;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public float getShadowY() {
        return shadowY;
    }

    public float getShadowBlur() {
        return shadowBlur;
    }

    /**
     * Returns a fresh list of copies on each call, so editing it does not change this state;
     * setStickers must be used to store changes. getLayers and getSubtitles below work the same
     * way.
     */
    public ArrayList<StickerItem> getStickers() {
        ArrayList<StickerItem> list = new ArrayList<>();

        for (int i = 0; i < stickers.size(); i++) {
            list.add(stickers.get(i).copy());
        }
        return list;
    }


    public ArrayList<DoodleInfo> getLayers() {
        ArrayList<DoodleInfo> list = new ArrayList<>();

        for (int i = 0; i < layers.size(); i++) {
            list.add(new DoodleInfo(layers.get(i)));
        }
        return list;
    }

    public ArrayList<SubtitleInfo> getSubtitles() {
        ArrayList<SubtitleInfo> list = new ArrayList<>();

        for (int i = 0; i < subtitles.size(); i++) {
            list.add(new SubtitleInfo(subtitles.get(i)));
        }
        return list;
    }

    /**
     * Creates a (0, 0, 1, 1) rectangle when none is set and returns the stored object itself, so
     * changes to the result change this state.
     */
    public RectF getBounds() {
        if (bounds == null) {
            bounds = new RectF(0, 0, 1, 1);
        }
        return bounds;
    }

    public float getRotation() {
        return rotation;
    }

    public float getZoom() {
        return zoom;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public int getTextColor() {
        return textColor;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isEnabled() {
        return enabled;
    }


}
