/*
 * A video clip built on ImageObject that keeps most of its state in native keyed slots, often
 * packing two values into the high and low 32 bits of one long. Speed is set either as a constant
 * factor in slot 19 or as a Java-held curve. updateSpeedCurve converts that curve against the
 * clip's base duration and stores the returned long in speedCurveHandle, which getDuration(false)
 * then reports. Range and type changes re-run that conversion, and speed changes notify channels 1
 * and 3. Clip points live in native arrays 0 (packed bounds) and 1 (time) and are parceled after
 * the base-class fields.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.utils.curve.SpeedCurveConverter;
import com.alvaza.models.SpeedCurvePoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoObject extends ImageObject {
    /**
     * Builds through the private no-arg constructor and then readFromParcel, so the read order
     * must mirror writeToParcel exactly.
     */
    public static final Creator<VideoObject> CREATOR = new Creator<VideoObject>() {
        @Override
        public VideoObject createFromParcel(Parcel parcel) {
            final VideoObject object = new VideoObject();
            object.readFromParcel(parcel);
            return object;
        }

        @Override
        public VideoObject[] newArray(int i) {
            return new VideoObject[i];
        }
    };

    /**
     * Null or empty means no curve; setSpeedCurve stores its own copy, so later edits to the
     * caller's list have no effect.
     */
    private List<SpeedCurvePoint> speedCurvePoints;
    /**
     * Filled from result[0] of SpeedCurveConverter.convert and returned as the total duration
     * while a curve exists; 0 when there is none.
     */
    private long speedCurveHandle;

    private VideoObject() {
    }

    /**
     * setType already runs updateSpeedCurve here; with no points the handle stays 0, so nothing is
     * notified.
     */
    public VideoObject(final int type, final int width, final int height) {
        setType(type);
        setWidth(width);
        setHeight(height);
        setFactor(100);
        setScaleMode(0);
    }

    public VideoObject(final VideoObject video) {
        super(video);
        // A new list is made, but the SpeedCurvePoint elements themselves are shared with the
        // source.
        speedCurvePoints = video.speedCurvePoints != null ? new ArrayList<>(video.speedCurvePoints) : null;
        speedCurveHandle = video.speedCurveHandle;
    }

    public VideoObject(final String path, final int type, final int width, final int height, final boolean keep) {
        this(type, width, height);
        setMediaSource(path);
        // noAudio is inherited; when it is set, keep-pitch is forced off whatever keep says.
        if (noAudio) {
            setKeepPitch(false);
        } else {
            setKeepPitch(keep);
        }
    }

    @Override
    public Clip copy() {
        return new VideoObject(this);
    }

    @Override
    public boolean setRange(int begin, int end) {
        // The curve depends on the duration, so the finally block recomputes it even if the base
        // setRange throws.
        try {
            return super.setRange(begin, end);
        } finally {
            updateSpeedCurve();
        }
    }

    /**
     * 不支持通过内存数据设置源，调用时抛出 IllegalAccessError
     */
    public final VideoObject setSourceBytes(byte[] src, int w, int h) {
        // setSource routes here, so every byte-array source fails for video clips.
        throw new IllegalAccessError("Unsupport method `setMediaSourceBytes`");
    }


    @Override
    public void setType(int type) {
        super.setType(type);
        updateSpeedCurve();
    }

    /**
     * The old handle is snapshotted so notifications fire only when the converted result actually
     * changes. getDuration(true) skips the curve branch, so the conversion always uses the base
     * duration rather than the previous curve result.
     */
    private void updateSpeedCurve() {
        final long handle = speedCurveHandle;
        if (speedCurvePoints != null && speedCurvePoints.size() > 0) {
            final long[] result = {0};
            final int duration = getDuration(true);
            // The converted curve goes to native slot 65544, and the converter writes the new
            // handle into result[0].
            native_setData(65544, SpeedCurveConverter.convert(speedCurvePoints, duration, result, false));
            speedCurveHandle = result[0];
        } else {
            speedCurveHandle = 0;
        }
        if (handle != speedCurveHandle) {
            changeNotifier.notifyChanged(1L);
            changeNotifier.notifyChanged(3L);
        }
    }

    /**
     * 获取裁剪点数
     * @return 裁剪点数
     */
    public int getClipPointCount() {
        return native_getArrayDataSize(0);
    }

    /**
     * 获取裁剪点
     *
     * @param index 点索引
     * @return 裁剪点
     */
    public VideoObject.ClipPoint getClipPoint(int index) {
        // Array 0 holds each point's bounds packed into one long, and array 1 holds its time at
        // the same index.
        final Rect bounds = unpackRect(native_getArrayData(0, index));
        return new ClipPoint(new RectF(bounds), (int) native_getArrayData(1, index));
    }

    @Override
    protected Rect getClipBounds() {
        final Rect bounds = getRawClipBounds();
        // Only when the raw bounds are empty does it fall back to the first clip point, rounding
        // its RectF into the same Rect.
        if (bounds.isEmpty() && getClipPointCount() > 0) {
            final ClipPoint clipPoint = getClipPoint(0);
            clipPoint.bounds.round(bounds);
        }
        return bounds;
    }

    /**
     * 是否开启变速不变调
     *
     * @return 是否开启变速不变调
     */
    public boolean isKeepPitch() {
        return hasFlag(32768L);
    }

    public void setReversed(final boolean is) {
        if (is) {
            setFlag(16L);
        } else {
            clearFlag(16L);
        }
    }

    public void setLoopEnabled(final boolean is) {
        if (is) {
            setFlag(32L);
        } else {
            clearFlag(32L);
        }
    }

    public void setMuted(final boolean is) {
        if (is) {
            setFlag(4L);
        } else {
            clearFlag(4L);
        }
    }

    /**
     * 获取滤镜索引
     *
     * @return 滤镜索引
     */
    public int getFilterIndex() {
        // Slot 4 keeps the filter index in bits 40 and up, the type in bits 32–39, and other data
        // in the low 32 bits.
        return (int) (native_getLong(4) >> 40);
    }

    /**
     * 设置定制滤镜
     */
    public void setFilter(final int index, final AudioObject.FilterParams params) {
        AudioObject.applyFilterParams(this, params);
        final long value = native_getLong(4);
        // The low word is kept and the current type is reused. For example, index 3 and type 2
        // give a high word of 3<<8|2 = 770, shifted into bits 32 and up.
        final long packed = value & 0xffffffffL | (long) (index << 8 | getFilterType()) << 32;
        native_setData(4, packed);
    }

    public void setFilterIndex(final int index) {
        setFilter(index, null);
    }

    public byte getFilterType() {
        final long value = native_getLong(4);
        return (byte) ((value >> 32) & 0xFF);
    }

    public boolean setFilterType(final byte type) {
        // Only types 0 to 4 are accepted. The index is re-read and re-packed above the new type.
        if (type < 0 || type > 4) {
            return false;
        }
        final long value = native_getLong(4);
        final long packed = value & 0xffffffffL | (long) ((getFilterIndex() << 8) | type) << 32;
        native_setData(4, packed);
        return true;
    }

    public VideoObject setKeepPitch(final boolean is) {
        if (is) {
            setFlag(32768L);
        } else {
            clearFlag(32768L);
        }
        return this;
    }

    @Override
    public boolean setSpeed(float speed) {
        return setSpeed(speed, false);
    }

    /**
     * 设置视频速率
     *
     * @param speed    浮点值[0.1-100]
     * @param pitchless 是否开启变速不变调
     * @return 是否修改成功
     */
    public boolean setSpeed(float speed, boolean pitchless) {
        // The negated form also rejects NaN, because both comparisons are false for it.
        if (!(speed >= 0.1 && speed <= 100.0F)) {
            return false;
        }
        final float oldSpeedFactor = getSpeed();
        final long oldPitchValue = native_getLong(19);
        // Bit 16 of slot 19 holds the pitchless flag; the low 16 bits hold the speed.
        final boolean oldPitchless = ((oldPitchValue >> 16) & 0x01L) == 1L;
        // 速率按百分之一精度存入低16位
        final int speedFactor = (int) (speed * 100.0F) & 0xFFFF;

        // For example, speed 1.5 with pitchless gives a factor of 150 and a value of (1<<16)|150 =
        // 65686.
        long pitchValue = pitchless ? 1L : 0L;
        pitchValue <<= 16;
        pitchValue |= speedFactor;
        native_setData(19, pitchValue);
        // A constant speed discards any curve. The handle is reset directly, without calling
        // updateSpeedCurve.
        speedCurvePoints = null;
        speedCurveHandle = 0;
        if (oldSpeedFactor != speed || oldPitchless != pitchless) {
            changeNotifier.notifyChanged(1L);
            changeNotifier.notifyChanged(3L);
        }
        return true;
    }

    public boolean setSpeedCurve(final List<SpeedCurvePoint> points) {
        // 任一点超出[0,1]时清除变速曲线
        List<SpeedCurvePoint> curvePoints = null;
        // A null or empty list clears the curve and returns true.
        if (points != null && points.size() > 0) {
            for (final SpeedCurvePoint point : points) {
                if (point.timeFactor < 0 || point.timeFactor > 1) {
                    speedCurvePoints = null;
                    updateSpeedCurve();
                    return false;
                }
            }
            curvePoints = new ArrayList<>(points);
        }
        speedCurvePoints = curvePoints;
        updateSpeedCurve();
        return true;
    }

    /**
     * 设置视频缩放因子<br>
     *
     * @param factor 因子<br>
     */
    public void setFactor(final int factor) {
        native_setData(18, factor);
    }

    /**
     * 获取缩放因子<br>
     *
     * @return 因子<br>
     */
    public int getFactor() {
        return native_getInteger(18);
    }

    /**
     * 设置缩放模式<br>
     *
     * @param mode 模式[0-2]
     * @return 是否修改成功
     */
    public boolean setScaleMode(final int mode) {
        if (mode < 0 || mode > 2) {
            return false;
        }
        long value = native_getLong(20);
        // The mode goes into the high word of slot 20, and the low 32 bits are preserved.
        native_setData(20, value & 0xffffffffL | ((long) mode << 32));
        return true;
    }

    public VideoObject setOffset(final int x, final int y) {
        // Each coordinate goes into the high word of its own slot (9 or 10). An out-of-range value
        // is skipped silently, yet the notification still fires.
        if (x >= 0 && x < 0xffff) {
            long value = native_getLong(9);
            native_setData(9, value & 0xffffffffL | ((long) x << 32));
        }
        if (y >= 0 && y < 0xffff) {
            long value = native_getLong(10);
            native_setData(10, value & 0xffffffffL | ((long) y << 32));
        }
        changeNotifier.notifyChanged(1L);
        return this;
    }

    /**
     * 获取宽<br>
     */
    public int getWidth() {
        return (int) native_getLong(widthKey);
    }

    @Override
    public int getDuration(boolean onlyOne) {
        // Only the whole-duration query (onlyOne false) reports the curve result; onlyOne true
        // always falls through to the base duration.
        if (!onlyOne && speedCurvePoints != null && speedCurvePoints.size() > 0) {
            return (int) speedCurveHandle;
        }
        return super.getDuration(onlyOne);
    }

    @Override
    public ImageObject setSource(byte[] data, int w, int h) {
        return setSourceBytes(data, w, h);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to the copy constructor instead of Object.clone, so the curve list is copied.
        return copy();
    }

    /**
     * Pairs a crop rectangle with a time value; bounds and then time are parceled in that order.
     */
    public static class ClipPoint implements Parcelable {
        public static final Creator<ClipPoint> CREATOR = new Creator<ClipPoint>() {
            @Override
            public ClipPoint createFromParcel(Parcel parcel) {
                return new ClipPoint(parcel);
            }

            @Override
            public ClipPoint[] newArray(int i) {
                return new ClipPoint[i];
            }
        };

        public final RectF bounds;
        public final int time;

        public ClipPoint(RectF bounds, int time) {
            this.bounds = bounds;
            this.time = time;
        }

        protected ClipPoint(Parcel parcel) {
            bounds = parcel.readParcelable(Rect.class.getClassLoader());
            time = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeParcelable(bounds, i);
            parcel.writeInt(time);
        }
    }

    @Override
    protected int getType() {
        // Fixed type code 3 for video clips.
        return 3;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%s,speed(%.3f),factor(%d)", super.toString(),
                getSpeed(), getFactor());
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // Layout: base fields, point count, two longs per point, curve list, then handle.
        // readFromParcel must consume them in the same sequence.
        super.writeToParcel(dest, flags);
        final int size = getClipPointCount();
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            dest.writeLong(native_getArrayData(0, i));
            dest.writeLong(native_getArrayData(1, i));
        }
        dest.writeTypedList(speedCurvePoints);
        dest.writeLong(speedCurveHandle);
    }

    @Override
    protected void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        final int size = source.readInt();
        for (int i = 0; i < size; i++) {
            // Bounds and time are appended in alternating order, so entries at the same position
            // in arrays 0 and 1 stay paired.
            native_setArrayData(0, -1, source.readLong());
            native_setArrayData(1, -1, source.readLong());
        }
        // createTypedArrayList returns null when writeTypedList was given null, so a missing curve
        // round-trips as null.
        speedCurvePoints = source.createTypedArrayList(SpeedCurvePoint.CREATOR);
        // The handle is restored as written, not recomputed from the points.
        speedCurveHandle = source.readLong();
    }

}
