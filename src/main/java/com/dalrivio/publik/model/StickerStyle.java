package com.dalrivio.publik.model;

import android.graphics.RectF;
import android.util.SparseArray;

import com.dalrivio.publik.utils.CommonStyleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker or caption style of the catalogue ({name, file, cover, updatetime}) and, once its
 * package is downloaded and unpacked into localPath, what its configuration says: the frames and
 * their time segments, the areas the caption uses, its sample text and colour.
 */
public class StickerStyle {
    /**
     * Listed by the catalogue (else built in)
     */
    public boolean online;
    /**
     * A caption (subtitle) style, else a sticker
     */
    public boolean subtitle;

    public int id;
    public int key;
    public String sortId;
    public String name;
    public String file;
    public String cover;
    public long updateTime;
    public CommonStyleUtils.STYPE styleType;

    public boolean downloaded;
    public String localPath;
    public String icon;
    public String iconPath;
    public String zipUrl;

    /**
     * Frame animation type, 0 = a still picture
     */
    public int type;
    public String code;
    public String fontCode;
    public boolean vertical;
    public boolean singleLine;
    public boolean stretch;
    public float disf = 1.0f;
    public float rotateAngle;
    /**
     * Where the style shows (normalized)
     */
    public RectF textRect;
    /**
     * Where the text is laid out inside the style
     */
    public RectF textArea;
    /**
     * The stretchable (nine-patch) area, used when stretch is set
     */
    public RectF ninePitch;
    public SparseArray<StickerFrame> frames = new SparseArray<>();
    public List<StickerSegment> segments = new ArrayList<>();
    public String text;
    /**
     * Shown while the caption has no text of its own
     */
    private String hint;
    public int textColor;

    public StickerStyle(boolean online, boolean subtitle) {
        this.online = online;
        this.subtitle = subtitle;
    }

    public int getType() {
        return type;
    }

    public RectF getTextArea() {
        return textArea;
    }

    /**
     * The sample text the style shows
     */
    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
