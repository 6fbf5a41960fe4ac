package com.alvaza.internal.editor.modal;

import android.os.Parcel;

/**
 * A picture (or, through {@link VideoObject}, a video) on the timeline with how it is shown:
 * angle, flip, scale, layer, blending.
 */
public class ImageObject extends VisualM {
    public static final Creator<ImageObject> CREATOR = new Creator<ImageObject>() {
        @Override
        public ImageObject createFromParcel(Parcel parcel) {
            final ImageObject object = new ImageObject();
            object.readFromParcel(parcel);
            return object;
        }

        @Override
        public ImageObject[] newArray(int i) {
            return new ImageObject[i];
        }
    };

    private static final int KEY_NS_LEVEL = 23;
    private static final int KEY_MIX_MODE = 28;
    private static final int KEY_AUDIO_FADE = 29;
    private static final long FLAG_NO_VIDEO = 128L;
    private static final long FLAG_SW_DECODER = 256L;

    private byte[] sourceBytes;
    private int currentPosition;
    private int rotation;
    private int originalAngle;
    private int showMode;
    private int scaleType;
    private int alignment;
    private int action;
    private int layer;
    private boolean alphaBlend;
    private boolean blendEnabled;
    private boolean premultipliedAlpha;
    private boolean showByRect;
    private boolean staticImage;
    private boolean dirty;
    private ScaleMode scaleMode = ScaleMode.DYNAMIC;

    protected ImageObject() {
    }

    public ImageObject(int type, int width, int height) {
        setType(type);
        setWidth(width);
        setHeight(height);
    }

    public ImageObject(int type, byte[] data, int width, int height) {
        this(type, width, height);
        setSource(data, width, height);
    }

    /**
     * @param duration source length in ms
     */
    public ImageObject(String path, int duration, int width, int height) {
        this(duration, width, height);
        setMediaSource(path);
    }

    public ImageObject(ImageObject other) {
        super(other);
        sourceBytes = other.sourceBytes;
        rotation = other.rotation;
        originalAngle = other.originalAngle;
        showMode = other.showMode;
        scaleType = other.scaleType;
        alignment = other.alignment;
        action = other.action;
        layer = other.layer;
        alphaBlend = other.alphaBlend;
        blendEnabled = other.blendEnabled;
        premultipliedAlpha = other.premultipliedAlpha;
        showByRect = other.showByRect;
        staticImage = other.staticImage;
        scaleMode = other.scaleMode;
    }

    @Override
    public Clip copy() {
        return new ImageObject(this);
    }

    @Override
    protected int getType() {
        return 2;
    }

    /**
     * Pixels (RGBA) in memory instead of a file.
     */
    public ImageObject setSource(byte[] data, int width, int height) {
        sourceBytes = data;
        setWidth(width);
        setHeight(height);
        changeNotifier.notifyChanged(2L);
        return this;
    }

    /**
     * The file path, or the pixels when the source is in memory.
     */
    public Object getSource() {
        return sourceBytes != null ? sourceBytes : getPath();
    }

    /**
     * Rotation of the source as stored in the file, in degrees.
     */
    public int getAngle() {
        return native_getInteger(KEY_ANGLE);
    }

    public void setAngle(int angle) {
        native_setData(KEY_ANGLE, ((angle % 360) + 360) % 360);
        changeNotifier.notifyChanged(2L);
    }

    public void setOriginalAngle(int angle) {
        originalAngle = angle;
    }

    public int getOriginalAngle() {
        return originalAngle;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public void setShowMode(int showMode) {
        this.showMode = showMode;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    public void setScaleMode(ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getLayer() {
        return layer;
    }

    public void setAlphaBlend(boolean alphaBlend) {
        this.alphaBlend = alphaBlend;
    }

    public void setBlendEnabled(boolean blendEnabled) {
        this.blendEnabled = blendEnabled;
    }

    public boolean isBlendEnabled() {
        return blendEnabled;
    }

    public void setPremultipliedAlpha(boolean premultipliedAlpha) {
        this.premultipliedAlpha = premultipliedAlpha;
    }

    public void setShowByRect(boolean showByRect) {
        this.showByRect = showByRect;
    }

    public void setStaticImage(boolean staticImage) {
        this.staticImage = staticImage;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (dirty) {
            changeNotifier.notifyChanged(2L);
        }
    }

    /**
     * Timeline range relative to the group the object is in.
     */
    public void setTimeRange(int start, int end) {
        setTimelineRange(start, end);
    }

    public int getStartTime() {
        return getTimelineStart();
    }

    public int getEndTime() {
        return getTimelineEnd();
    }


    /**
     * Sound filter of the source's audio: the index goes to the high word of key 4, next to the
     * filter type.
     */
    public void setFilter(int index, AudioObject.FilterParams params) {
        AudioObject.applyFilterParams(this, params);
        final long value = native_getLong(4);
        native_setData(4, value & 0xffffffffL | (long) (index << 8) << 32);
    }

    public void setMusicFilter(int index, AudioObject.FilterParams params) {
        setFilter(index, params);
    }

    /**
     * Noise suppression level of the source's audio, 0 (off) to 4.
     */
    public void setMusicNsLevel(byte level) {
        native_setData(KEY_NS_LEVEL, level);
    }

    public void setMixFactor(int factor) {
        native_setData(KEY_MIX_FACTOR, factor);
        changeNotifier.notifyChanged(4L);
    }

    public int getMixFactor() {
        return native_getInteger(KEY_MIX_FACTOR);
    }

    /**
     * 0 mixes with the other sounds by the shared factor, 2 by the clip's own factor.
     */
    public void setMixMode(int mode) {
        native_setData(KEY_MIX_MODE, mode);
    }

    public void setAudioMute(boolean mute) {
        if (mute) {
            setFlag(4L);
        } else {
            clearFlag(4L);
        }
        changeNotifier.notifyChanged(4L);
    }

    public boolean isAudioMute() {
        return hasFlag(4L);
    }

    /**
     * Audio fade-in and fade-out in ms.
     */
    public void setAudioFade(int fadeIn, int fadeOut) {
        native_setData(KEY_AUDIO_FADE, ((long) Math.max(0, fadeIn) << 32) | (Math.max(0, fadeOut) & 0xffffffffL));
    }

    public void setVideoEnabled(boolean enabled) {
        if (enabled) {
            clearFlag(FLAG_NO_VIDEO);
        } else {
            setFlag(FLAG_NO_VIDEO);
        }
    }

    public void setForceSWDecoder(boolean force) {
        if (force) {
            setFlag(FLAG_SW_DECODER);
        } else {
            clearFlag(FLAG_SW_DECODER);
        }
    }

    public void setForceSoftwareDecoder(boolean force) {
        setForceSWDecoder(force);
    }

    /**
     * Plays the source range again and again while the timeline slot lasts.
     */
    public void setLoop(boolean loop) {
        if (loop) {
            setFlag(32L);
        } else {
            clearFlag(32L);
        }
    }

    /**
     * Position of playback inside this clip in ms, kept up by the editor while it plays.
     */
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Source time where playback of the range begins.
     */
    public int getInPoint() {
        return getRangeStart();
    }

    public int getOutPoint() {
        return getRangeEnd();
    }

    public int getStartPoint() {
        return getRangeStart();
    }

    @Override
    public void release() {
        sourceBytes = null;
        super.release();
    }
}
