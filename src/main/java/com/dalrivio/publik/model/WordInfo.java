/*
 * Keeps one caption's editor state next to the engine CaptionObject that draws it. Some setters
 * only store a field (style, font, scale, angle, centre, corner points), some only forward to the
 * caption object (bold, shadow, stroke colour, background), and some do both (typed text, picked
 * colour, alphas, stroke width), so the caption's look lives partly here and partly in the engine
 * object. Timeline changes in ms all pass through setTimelineRange, which hands the caption object
 * seconds. The copy constructor calls copy() on the caption object instead of sharing its
 * reference.
 */
package com.dalrivio.publik.model;

import android.graphics.PointF;

import com.alvaza.models.caption.CaptionAnimation;
import com.alvaza.models.caption.CaptionObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A caption (subtitle) on the timeline: the engine's caption object with what the caption panel
 * keeps about it - the style it uses, the text typed for it (horizontal and vertical forms), its
 * look, its animation and the corner points of its frame. Times in ms.
 */
public class WordInfo extends EditItem {
    /**
     * Set only by the two constructors and never reassigned, so every method calls it without a
     * null check; copying needs a source whose caption object is set.
     */
    private CaptionObject captionObject;
    private int styleId;
    private String sortId;
    private String icon;
    private String inputText;
    /**
     * Filled only by the two-argument setInputText, which leaves inputText and the caption
     * object's text as they are.
     */
    private String inputTextHor;
    private String inputTextVer;
    private String inputTTF;
    private String ttfLocalPath;
    private String fontName;
    /**
     * Colour the user picked, -1 for the style's own
     */
    private int inputTextColor = -1;
    private float inputTextColorAlpha;
    private float inputTextStrokeAlpha;
    private float inputTextStrokeWidth;
    /**
     * Default 1.0 means unscaled. This value, rotateAngle and centerxy are only stored here; their
     * setters never reach the caption object.
     */
    private float disf = 1.0f;
    private float rotateAngle;
    private float[] centerxy;
    private List<PointF> listPointF;
    /**
     * Starts empty, but becomes null after setAnimList(null) or after copying an info whose list
     * is null, so readers should check for null.
     */
    private List<IAnim> animList = new ArrayList<>();
    private CaptionAnimation captionAnimation;
    private int inID;
    private int outID;
    /**
     * Nothing in this class sets this flag; callers raise it with setCaptionChanged and clear it
     * with resetChanged or setCaptionChanged(false).
     */
    private boolean captionChanged;
    /**
     * Made by speech recognition
     */
    private boolean tencentAI;

    public WordInfo() {
        captionObject = new CaptionObject();
    }

    /**
     * Arrays and lists get new containers, so adding to or removing from one copy's lists leaves
     * the other's alone; the PointF and IAnim elements and captionAnimation are the same objects
     * in both copies.
     */
    public WordInfo(WordInfo info) {
        id = info.id;
        start = info.start;
        end = info.end;
        captionObject = info.captionObject.copy();
        styleId = info.styleId;
        sortId = info.sortId;
        icon = info.icon;
        inputText = info.inputText;
        inputTextHor = info.inputTextHor;
        inputTextVer = info.inputTextVer;
        inputTTF = info.inputTTF;
        ttfLocalPath = info.ttfLocalPath;
        fontName = info.fontName;
        inputTextColor = info.inputTextColor;
        inputTextColorAlpha = info.inputTextColorAlpha;
        inputTextStrokeAlpha = info.inputTextStrokeAlpha;
        inputTextStrokeWidth = info.inputTextStrokeWidth;
        disf = info.disf;
        rotateAngle = info.rotateAngle;
        centerxy = info.centerxy == null ? null : Arrays.copyOf(info.centerxy, info.centerxy.length);
        listPointF = info.listPointF == null ? null : new ArrayList<>(info.listPointF);
        animList = info.animList == null ? null : new ArrayList<>(info.animList);
        captionAnimation = info.captionAnimation;
        inID = info.inID;
        outID = info.outID;
        captionChanged = info.captionChanged;
        tencentAI = info.tencentAI;
    }

    public WordInfo copy() {
        return new WordInfo(this);
    }

    public CaptionObject getCaptionObject() {
        return captionObject;
    }

    /**
     * The caption object shows over the same range, in seconds.
     */
    @Override
    public void setTimelineRange(int start, int end) {
        // start and end stay in ms in this item; the caption object takes seconds, so 1500..4000
        // ms becomes 1.5..4.0 s.
        this.start = start;
        this.end = end;
        captionObject.setTimelineRange(start / 1000f, end / 1000f);
    }

    @Override
    public void setStart(int start) {
        // Both single-end setters go through setTimelineRange so the caption object gets the new
        // range too; the other end keeps its current value.
        setTimelineRange(start, end);
    }

    @Override
    public void setEnd(int end) {
        setTimelineRange(start, end);
    }

    public void setParent(int width, int height) {
        captionObject.setParentSize(width, height);
    }

    public boolean isEditCaptionMode() {
        return captionObject.isEditing();
    }

    public void quitEditCaption(boolean isApply, boolean needUpdate) {
        captionObject.quitEditCaptionMode(isApply, needUpdate);
    }

    /**
     * Only the caption object's own recycle() runs; the field is not cleared and no other state
     * here is reset.
     */
    public void recycle() {
        captionObject.recycle();
    }

    public int getStyleId() {
        return styleId;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    public String getSortId() {
        return sortId;
    }

    public void setSortId(String sortId) {
        this.sortId = sortId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Reads the caption object, which both setText and setInputText(String) write; after setText
     * alone this can differ from inputText.
     */
    public String getText() {
        return captionObject.getText();
    }

    public void setText(String text) {
        captionObject.setText(text);
    }

    public String getInputText() {
        return inputText;
    }

    /**
     * The text as it is shown.
     */
    public void setInputText(String inputText) {
        this.inputText = inputText;
        // Keeps inputText and the shown text in step; setText changes only the shown text.
        captionObject.setText(inputText);
    }

    /**
     * The typed text in its horizontal and vertical forms.
     */
    public void setInputText(String hor, String ver) {
        inputTextHor = hor;
        inputTextVer = ver;
    }

    public String getInputTextHor() {
        return inputTextHor;
    }

    public String getInputTextVer() {
        return inputTextVer;
    }

    public String getInputTTF() {
        return inputTTF;
    }

    public void setInputTTF(String inputTTF) {
        this.inputTTF = inputTTF;
    }

    public String getTtfLocalPath() {
        return ttfLocalPath;
    }

    public void setTtfLocalPath(String ttfLocalPath) {
        this.ttfLocalPath = ttfLocalPath;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /**
     * The colour the caption object really uses, which stays the style's own while inputTextColor
     * is -1.
     */
    public int getTextColor() {
        return captionObject.getTextColor();
    }

    public void setTextColor(int textColor) {
        captionObject.setTextColor(textColor);
    }

    public int getInputTextColor() {
        return inputTextColor;
    }

    public void setInputTextColor(int inputTextColor) {
        this.inputTextColor = inputTextColor;
        // -1 leaves the caption object's colour untouched, so the style's colour keeps showing;
        // any other value replaces it.
        if (inputTextColor != -1) {
            captionObject.setTextColor(inputTextColor);
        }
    }

    /**
     * Opacity of the text, 0..1.
     */
    public float getInputTextColorAlpha() {
        return inputTextColorAlpha;
    }

    public void setInputTextColorAlpha(float alpha) {
        inputTextColorAlpha = alpha;
        // Stored as 0..1 here but passed as 0..255; the cast truncates, so 0.5 gives (int) 127.5 =
        // 127.
        captionObject.setTextColorAlpha((int) (alpha * 255));
    }

    public float getInputTextStrokeAlpha() {
        return inputTextStrokeAlpha;
    }

    public void setInputTextStrokeAlpha(float alpha) {
        inputTextStrokeAlpha = alpha;
        // Same conversion as the text alpha: 0.25 gives (int) 63.75 = 63, 1.0 gives 255.
        captionObject.setTextStrokeAlpha((int) (alpha * 255));
    }

    public float getInputTextStrokeWidth() {
        return inputTextStrokeWidth;
    }

    public void setInputTextStrokeWidth(float width) {
        inputTextStrokeWidth = width;
        captionObject.setTextStrokeWidth(width);
    }

    /**
     * Reads the caption object, not inputTextStrokeWidth; the two agree only while the width was
     * last set through setInputTextStrokeWidth.
     */
    public float getTextStrokeWidth() {
        return captionObject.getTextStrokeWidth();
    }

    public int getStrokeColor() {
        return captionObject.getStrokeColor();
    }

    public void setStrokeColor(int color) {
        captionObject.setStrokeColor(color);
    }

    public boolean isBold() {
        return captionObject.getBold();
    }

    public void setBold(boolean bold) {
        captionObject.setBold(bold);
    }

    public boolean isItalic() {
        return captionObject.getItalic();
    }

    public void setItalic(boolean italic) {
        captionObject.setItalic(italic);
    }

    public boolean isShadow() {
        return captionObject.getShadow();
    }

    public void setShadow(boolean shadow) {
        captionObject.setShadow(shadow);
    }

    public int getShadowColor() {
        return captionObject.getShadowColor();
    }

    public void setShadowColor(int color) {
        captionObject.setShadowColor(color);
    }

    public float getShadowWidth() {
        return captionObject.getShadowWidth();
    }

    public void setShadowWidth(float width) {
        captionObject.setShadowWidth(width);
    }

    public int getBackground() {
        return captionObject.getBackground();
    }

    public void setBackground(int color) {
        captionObject.setBackground(color);
    }

    /**
     * Scale of the caption against its style
     */
    public float getDisf() {
        return disf;
    }

    public void setDisf(float disf) {
        this.disf = disf;
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public float[] getCenterxy() {
        return centerxy;
    }

    public void setCenterxy(float[] centerxy) {
        // Keeps the caller's array itself, so later changes to that array show here; only the copy
        // constructor makes a separate array.
        this.centerxy = centerxy;
    }

    /**
     * The four corners of the caption's frame.
     */
    public List<PointF> getListPointF() {
        return listPointF;
    }

    public void setList(List<PointF> list) {
        // Stores the caller's list as given, with no copy.
        listPointF = list;
    }

    public List<IAnim> getAnimList() {
        return animList;
    }

    public void setAnimList(List<IAnim> animList) {
        this.animList = animList;
    }

    public CaptionAnimation getCaptionAnimation() {
        return captionAnimation;
    }

    /**
     * The in/out animation and the positions of its in and out entries in the animation panel.
     */
    public void setAnimType(CaptionAnimation animation, int inID, int outID) {
        // inID and outID are only stored for the panel; only the animation reaches the caption
        // object, and a null animation is passed on unchanged.
        captionAnimation = animation;
        this.inID = inID;
        this.outID = outID;
        captionObject.setTextAnim(animation);
    }

    public int getInID() {
        return inID;
    }

    public int getOutID() {
        return outID;
    }

    public boolean isCaptionChanged() {
        return captionChanged;
    }

    public void setCaptionChanged(boolean changed) {
        captionChanged = changed;
    }

    public void resetChanged() {
        captionChanged = false;
    }

    public boolean isTencentAI() {
        return tencentAI;
    }

    public void setTencentAI(boolean tencentAI) {
        this.tencentAI = tencentAI;
    }
}
