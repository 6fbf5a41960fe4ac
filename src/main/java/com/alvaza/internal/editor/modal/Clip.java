package com.alvaza.internal.editor.modal;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.alvaza.internal.editor.EnhanceVideoEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A media source on the timeline (image, video or audio) with its source range, speed and flags.
 * The values live in a keyed store that the engine reads when it builds the timeline; subclasses
 * reach it through the native_* accessors.
 */
public abstract class Clip extends TimelineM implements Parcelable, Cloneable {
    // Keys of the store.
    protected static final int KEY_FLAGS = 1;
    protected static final int KEY_DURATION = 2;
    protected static final int KEY_RANGE_BEGIN = 3;
    protected static final int KEY_RANGE_END = 5;
    protected static final int KEY_ANGLE = 6;
    protected static final int KEY_HEIGHT = 8;
    protected static final int KEY_VOLUME = 11;
    protected static final int KEY_MIX_FACTOR = 12;
    protected static final int KEY_CLIP_LT = 13;
    protected static final int KEY_CLIP_RB = 14;
    protected static final int KEY_SPEED = 19;
    /**
     * Key of the width, read back directly by subclasses.
     */
    protected final int widthKey = 7;

    private final SparseArray<Long> values = new SparseArray<>();
    private final SparseArray<List<Long>> arrays = new SparseArray<>();

    /**
     * Tells the owner which part changed: 1 duration, 2 bounds, 3 timeline, 4 audio.
     */
    protected final ChangeNotifier changeNotifier = new ChangeNotifier();
    /**
     * Set when the source has no audio track.
     */
    protected boolean noAudio;
    private String mediaSource;
    private String mime = "";

    protected Clip() {
        native_setData(KEY_SPEED, 100);
        native_setData(KEY_VOLUME, 100);
        native_setData(KEY_MIX_FACTOR, 100);
    }

    protected Clip(Clip other) {
        for (int i = 0; i < other.values.size(); i++) {
            values.put(other.values.keyAt(i), other.values.valueAt(i));
        }
        for (int i = 0; i < other.arrays.size(); i++) {
            arrays.put(other.arrays.keyAt(i), new ArrayList<>(other.arrays.valueAt(i)));
        }
        noAudio = other.noAudio;
        mediaSource = other.mediaSource;
        mime = other.mime;
        setTimelineRange(other.getTimelineStart(), other.getTimelineEnd());
        setZOrder(other.getZOrder());
    }

    public abstract Clip copy();

    /**
     * Kind of the clip: 1 audio, 2 image, 3 video.
     */
    protected abstract int getType();

    protected void native_setData(int key, long value) {
        synchronized (values) {
            values.put(key, value);
        }
    }

    protected long native_getLong(int key) {
        synchronized (values) {
            final Long value = values.get(key);
            return value == null ? 0 : value;
        }
    }

    protected int native_getInteger(int key) {
        return (int) native_getLong(key);
    }

    protected int native_getArrayDataSize(int key) {
        synchronized (arrays) {
            final List<Long> list = arrays.get(key);
            return list == null ? 0 : list.size();
        }
    }

    protected long native_getArrayData(int key, int index) {
        synchronized (arrays) {
            final List<Long> list = arrays.get(key);
            return list == null || index < 0 || index >= list.size() ? 0 : list.get(index);
        }
    }

    /**
     * An index of -1 appends.
     */
    protected void native_setArrayData(int key, int index, long value) {
        synchronized (arrays) {
            List<Long> list = arrays.get(key);
            if (list == null) {
                list = new ArrayList<>();
                arrays.put(key, list);
            }
            if (index < 0 || index >= list.size()) {
                list.add(value);
            } else {
                list.set(index, value);
            }
        }
    }

    /**
     * A rectangle packed as four 16-bit values: left, top, right, bottom from the high word down.
     */
    protected static long packRect(Rect rect) {
        return ((long) (rect.left & 0xffff) << 48) | ((long) (rect.top & 0xffff) << 32)
                | ((long) (rect.right & 0xffff) << 16) | (rect.bottom & 0xffff);
    }

    protected static Rect unpackRect(long value) {
        return new Rect((int) ((value >> 48) & 0xffff), (int) ((value >> 32) & 0xffff),
                (int) ((value >> 16) & 0xffff), (int) (value & 0xffff));
    }

    public boolean hasFlag(long flag) {
        return (native_getLong(KEY_FLAGS) & flag) == flag;
    }

    public void setFlag(long flag) {
        native_setData(KEY_FLAGS, native_getLong(KEY_FLAGS) | flag);
    }

    public void clearFlag(long flag) {
        native_setData(KEY_FLAGS, native_getLong(KEY_FLAGS) & ~flag);
    }

    /**
     * Sets the source and takes its facts (length, size, rotation, audio track, mime type) from
     * the file.
     */
    public void setMediaSource(String path) {
        mediaSource = path;
        final EnhanceVideoEditor.MediaFacts facts = EnhanceVideoEditor.readMediaFacts(path);
        if (facts != null) {
            mime = facts.mime;
            noAudio = !facts.hasAudio;
            if (native_getLong(KEY_DURATION) <= 0 && facts.duration > 0) {
                native_setData(KEY_DURATION, facts.duration);
            }
            if (facts.width > 0 && facts.height > 0 && native_getLong(widthKey) <= 0) {
                setWidth(facts.width);
                setHeight(facts.height);
            }
            native_setData(KEY_ANGLE, facts.rotation);
        }
    }

    public String getPath() {
        return mediaSource;
    }

    public String getMime() {
        return mime;
    }

    /**
     * The value is the source length in ms.
     */
    public void setType(int duration) {
        native_setData(KEY_DURATION, duration);
    }

    /**
     * Source length in ms.
     */
    public int getIntrinsicDuration() {
        return native_getInteger(KEY_DURATION);
    }

    public void setWidth(int width) {
        native_setData(widthKey, width);
    }

    public void setHeight(int height) {
        native_setData(KEY_HEIGHT, height);
    }

    public int getWidth() {
        return native_getInteger(widthKey);
    }

    public int getHeight() {
        return native_getInteger(KEY_HEIGHT);
    }

    /**
     * Source range in ms. An end of 0 means the end of the source. Returns false for a range that
     * ends before it begins.
     */
    public boolean setRange(int begin, int end) {
        if (begin < 0 || (end > 0 && end < begin)) {
            return false;
        }
        native_setData(KEY_RANGE_BEGIN, begin);
        native_setData(KEY_RANGE_END, end);
        changeNotifier.notifyChanged(1L);
        return true;
    }

    public boolean setTrimRange(int begin, int end) {
        return setRange(begin, end);
    }

    public boolean setTrim(int begin, int end) {
        return setRange(begin, end);
    }

    public int getRangeStart() {
        return native_getInteger(KEY_RANGE_BEGIN);
    }

    /**
     * The end of the range, or the source length when no end was set.
     */
    public int getRangeEnd() {
        final int end = native_getInteger(KEY_RANGE_END);
        return end > 0 ? end : getIntrinsicDuration();
    }

    public int getTrimStart() {
        return getRangeStart();
    }

    public int getTrimEnd() {
        return getRangeEnd();
    }

    public float getSpeed() {
        final long value = native_getLong(KEY_SPEED) & 0xFFFF;
        return value == 0 ? 1f : value / 100f;
    }

    public boolean setSpeed(float speed) {
        if (!(speed >= 0.1 && speed <= 100.0F)) {
            return false;
        }
        native_setData(KEY_SPEED, ((int) (speed * 100.0F)) & 0xFFFF);
        changeNotifier.notifyChanged(1L);
        return true;
    }

    /**
     * Played length in ms: the source range divided by the speed. onlyOne is the length of one
     * pass, without anything that repeats or reshapes it.
     */
    public int getDuration(boolean onlyOne) {
        final int length = Math.max(0, getRangeEnd() - getRangeStart());
        return (int) (length / getSpeed());
    }

    public int getDuration() {
        return getDuration(false);
    }

    protected Rect getRawClipBounds() {
        final long lt = native_getLong(KEY_CLIP_LT);
        if (lt == 0 && native_getLong(KEY_CLIP_RB) == 0) {
            return new Rect();
        }
        return unpackRect(lt);
    }

    protected void setRawClipBounds(Rect bounds) {
        if (bounds == null || bounds.isEmpty()) {
            native_setData(KEY_CLIP_LT, 0);
            native_setData(KEY_CLIP_RB, 0);
        } else {
            native_setData(KEY_CLIP_LT, packRect(bounds));
            native_setData(KEY_CLIP_RB, 1);
        }
        changeNotifier.notifyChanged(2L);
    }

    protected Rect getClipBounds() {
        return getRawClipBounds();
    }

    /**
     * Fits a frame of the given aspect ratio inside width x height, centred.
     */
    public static void scaleFit(int width, int height, float aspectRatio, Rect out) {
        int w = width;
        int h = (int) (width / aspectRatio);
        if (h > height) {
            h = height;
            w = (int) (height * aspectRatio);
        }
        out.set((width - w) / 2, (height - h) / 2, (width - w) / 2 + w, (height - h) / 2 + h);
    }

    /**
     * Fills width x height with a frame of the given aspect ratio, centred; the overflow is cut.
     */
    public static void scaleFill(float aspectRatio, int width, int height, Rect out) {
        int w = width;
        int h = (int) (width / aspectRatio);
        if (h < height) {
            h = height;
            w = (int) (height * aspectRatio);
        }
        out.set((width - w) / 2, (height - h) / 2, (width - w) / 2 + w, (height - h) / 2 + h);
    }

    /**
     * The largest centred part of a width x height source with the aspect ratio aspWh, in source
     * pixels. A ratio of 0 or less keeps the whole source.
     */
    public static void getClipSrcRect(int width, int height, float aspWh, Rect out) {
        if (aspWh <= 0 || width <= 0 || height <= 0) {
            out.set(0, 0, Math.max(0, width), Math.max(0, height));
            return;
        }
        int w = width;
        int h = (int) (width / aspWh);
        if (h > height) {
            h = height;
            w = (int) (height * aspWh);
        }
        final int left = (width - w) / 2;
        final int top = (height - h) / 2;
        out.set(left, top, left + w, top + h);
    }

    /**
     * The largest centred rectangle of the target's aspect ratio inside a source of aspect ratio
     * scale, in a unit space of 10000 for the longer source side.
     */
    public static void computeCropRect(float scale, int targetWidth, int targetHeight, Rect out) {
        final int srcW = scale >= 1 ? 10000 : (int) (10000 * scale);
        final int srcH = scale >= 1 ? (int) (10000 / scale) : 10000;
        if (targetWidth <= 0 || targetHeight <= 0) {
            out.set(0, 0, srcW, srcH);
            return;
        }
        final float target = (float) targetWidth / targetHeight;
        int w = srcW;
        int h = (int) (srcW / target);
        if (h > srcH) {
            h = srcH;
            w = (int) (srcH * target);
        }
        out.set((srcW - w) / 2, (srcH - h) / 2, (srcW - w) / 2 + w, (srcH - h) / 2 + h);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the id, the timeline, the source, then every keyed value and array.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getId());
        dest.writeInt(getTimelineStart());
        dest.writeInt(getTimelineEnd());
        dest.writeInt(getZOrder());
        dest.writeString(mediaSource);
        dest.writeString(mime);
        dest.writeByte((byte) (noAudio ? 1 : 0));
        synchronized (values) {
            dest.writeInt(values.size());
            for (int i = 0; i < values.size(); i++) {
                dest.writeInt(values.keyAt(i));
                dest.writeLong(values.valueAt(i));
            }
        }
    }

    protected void readFromParcel(Parcel source) {
        setId(source.readInt());
        final int start = source.readInt();
        final int end = source.readInt();
        setTimelineRange(start, end);
        setZOrder(source.readInt());
        mediaSource = source.readString();
        mime = source.readString();
        noAudio = source.readByte() != 0;
        final int size = source.readInt();
        for (int i = 0; i < size; i++) {
            final int key = source.readInt();
            native_setData(key, source.readLong());
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s(%d),src(%s),range(%d-%d),timeline(%d-%d)",
                getClass().getSimpleName(), getId(), mediaSource, getRangeStart(), getRangeEnd(),
                getTimelineStart(), getTimelineEnd());
    }

    /**
     * Passes change notices to the listener that the editor sets.
     */
    public static class ChangeNotifier {
        private ChangeListener listener;

        public void setListener(ChangeListener listener) {
            this.listener = listener;
        }

        public void notifyChanged(long what) {
            final ChangeListener l = listener;
            if (l != null) {
                l.onChanged(what);
            }
        }
    }

    public interface ChangeListener {
        void onChanged(long what);
    }
}
