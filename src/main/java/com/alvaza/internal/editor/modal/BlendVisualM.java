package com.alvaza.internal.editor.modal;

/**
 * A layer blended over the picture below it: a colour, a picture or video with a blend mode
 * (screen, chroma key, curve), or a group whose result is blended.
 */
public class BlendVisualM extends VisualM {
    /**
     * Blend mode of a plain picture or video (screen).
     */
    public static final int MODE_SCREEN = 0;

    private final int mode;
    private int color;
    private MGroup group;
    private String maskPath;
    private int chromaColor;
    private int blendWidth;
    private int blendHeight;
    private int duration;
    private boolean repeat;

    /**
     * A plain colour blended over the layers below.
     */
    public BlendVisualM(int mode, int color) {
        this.mode = mode;
        this.color = color;
    }

    /**
     * The result of a group blended over the layers below.
     */
    public BlendVisualM(int mode, MGroup group) {
        this.mode = mode;
        this.group = group;
    }

    public BlendVisualM(String path, int duration, int width, int height) {
        this(path, duration, width, height, MODE_SCREEN, null);
    }

    public BlendVisualM(String path, int duration, int width, int height, int mode) {
        this(path, duration, width, height, mode, null);
    }

    /**
     * @param maskPath picture that masks the blend, or null
     */
    public BlendVisualM(String path, int duration, int width, int height, int mode, String maskPath) {
        this.mode = mode;
        this.maskPath = maskPath;
        setType(duration);
        setWidth(width);
        setHeight(height);
        setMediaSource(path);
    }

    public BlendVisualM(BlendVisualM other) {
        super(other);
        mode = other.mode;
        color = other.color;
        group = other.group;
        maskPath = other.maskPath;
        chromaColor = other.chromaColor;
        blendWidth = other.blendWidth;
        blendHeight = other.blendHeight;
        duration = other.duration;
        repeat = other.repeat;
    }

    @Override
    public Clip copy() {
        return new BlendVisualM(this);
    }

    @Override
    protected int getType() {
        return 4;
    }

    public MGroup getGroup() {
        return group;
    }

    public void setChromaColor(int color) {
        chromaColor = color;
    }

    public void setBlendWidth(int width) {
        blendWidth = width;
    }

    public void setBlendHeight(int height) {
        blendHeight = height;
    }

    /**
     * How long the blend lasts on the timeline, in ms.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public int getDuration(boolean onlyOne) {
        return duration > 0 ? duration : super.getDuration(onlyOne);
    }

    /**
     * Repeats the source while the blend lasts.
     */
    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * Replaces the filters with this one and applies it.
     */
    public void setFilter(int id, EffectParams params) {
        setFilter(id, params, true);
    }

    @Override
    public void release() {
        group = null;
        super.release();
    }
}
