/*
 * Holds one keyframe for an animated shape: time relative to the start, center, size ratio, angle,
 * corner radius, feather, invert flag, a distance value and a name. build pairs this frame with a
 * later one into VisualM.Builder entries that each carry a from value and a to value. Setters turn
 * NaN into neutral defaults, wrap the angle into -360..360, and return this so calls can be
 * chained. Frames are written to a Parcel behind a version tag. The reader skips the version
 * number and reads every field unconditionally.
 */
package com.alvaza.models;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.VirtualVideo;
import com.alvaza.internal.editor.modal.VisualM;

/**
 * 关键帧数据
 */
public class KeyFrame implements Parcelable {
    public static final Creator<KeyFrame> CREATOR = new Creator<KeyFrame>() {
        @Override
        public KeyFrame createFromParcel(final Parcel source) {
            return new KeyFrame(source);
        }

        @Override
        public KeyFrame[] newArray(final int size) {
            return new KeyFrame[size];
        }
    };
    private static final String VER_TAG = "210121keyFrame";
    /**
     * The reader reads this number and discards it.
     */
    private static final int VER = 1;
    private float atTime;//相对开始时间
    private PointF center = new PointF(0, 0);//中心点坐标
    /**
     * A ratio of 1 by 1 is the default, and setSize restores it when given NaN.
     */
    private VirtualVideo.SizeF size = new VirtualVideo.SizeF(1, 1);//size比例
    private float angle;//角度
    private float cornerRadius;//圆角
    private float feather;//边缘羽化
    private boolean invert;//反向
    private float disf = 0;//距离
    private String name;

    public KeyFrame() {

    }

    public KeyFrame(final float t) {
        setAtTime(t);
    }

    protected KeyFrame(final Parcel src) {
        final int tag_pos = src.dataPosition();
        if (VER_TAG.equals(src.readString())) {
            // The version is skipped, so every field below is read in every case.
            src.readInt();
        } else {
            src.setDataPosition(tag_pos);
        }
        atTime = src.readFloat();
        center = src.readParcelable(PointF.class.getClassLoader());
        size = src.readParcelable(VirtualVideo.SizeF.class.getClassLoader());
        angle = src.readFloat();
        cornerRadius = src.readFloat();
        feather = src.readFloat();
        invert = src.readByte() != 0;
        disf = src.readFloat();
        name = src.readString();
    }

    /**
     * Each key gets this frame's value and then to's value. to must not be null. "distance" is the
     * larger side of the size ratio, not disf: 0.4 by 0.7 gives 0.7. invert is sent as 1.0 or 0.0.
     */
    public VisualM.Builder build(final KeyFrame to) {
        final VisualM.Builder builder = new VisualM.Builder();
        builder.put(
                "center", this.center, to.center
        );
        builder.put(
                "size",
                new PointF(size.getWidth(), size.getHeight()),
                new PointF(to.size.getWidth(), to.size.getHeight())
        );
        builder.put(
                "distance",
                Math.max(size.getWidth(), size.getHeight()),
                Math.max(to.size.getWidth(), to.size.getHeight())
        );
        builder.put(
                "cornerRadius",
                this.cornerRadius,
                to.cornerRadius
        );
        builder.put(
                "degrees",
                this.angle,
                to.angle
        );
        builder.put(
                "featherStep",
                this.feather,
                to.feather
        );
        builder.put(
                "invert",
                this.invert ? 1.0f : 0.0f,
                to.invert ? 1.0f : 0.0f
        );
        return builder;
    }

    /**
     * Goes through setKeyFrame, which does not copy disf, so the copy's disf is 0.
     */
    public KeyFrame copy() {
        KeyFrame ret = new KeyFrame();
        ret.setKeyFrame(this);
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 获取关键帧角度
     *
     * @return
     * @see #setAngle(float)
     */
    public float getAngle() {
        return angle;
    }

    /**
     * 获取相对时间
     *
     * @return
     * @see #setAtTime(float)
     */
    public float getAtTime() {
        return atTime;
    }

    /**
     * 获取关键帧中心点坐标
     *
     * @return
     * @see #setCenter(float, float)
     * @see #setCenter(PointF)
     */
    public PointF getCenter() {
        // The internal PointF is returned, so a caller's edits change this frame directly, unlike
        // getSize.
        return center;
    }

    /**
     * 获取关键帧圆角角度
     *
     * @return
     * @see #setCornerRadius(float)
     */
    public float getCornerRadius() {
        return cornerRadius;
    }

    public float getDisf() {
        return disf;
    }

    /**
     * 获取关键帧边缘羽化属性
     *
     * @return
     * @see #setFeather(float)
     */
    public float getFeather() {
        return feather;
    }

    public String getName() {
        return name;
    }

    /**
     * 获取关键帧size
     *
     * @return
     * @see #setSize(float, float)
     */
    public VirtualVideo.SizeF getSize() {
        // A new SizeF is returned, so editing it does not change this frame.
        return new VirtualVideo.SizeF(size);
    }

    /**
     * 获取关键帧是否反序
     *
     * @return
     * @see #setInvert(boolean)
     */
    public boolean isInvert() {
        return invert;
    }

    /**
     * 设置关键帧角度
     *
     * @param angle 0 - 360
     * @return
     * @see #getAngle()
     */
    public KeyFrame setAngle(final float angle) {
        // Adding 360 before % maps -90 to 270 and 450 to 90. Java's % keeps the sign, so -450
        // becomes -90.
        this.angle = (angle + 360) % 360;
        return this;
    }

    /**
     * 设置关键帧相对时间
     *
     * @param atTime
     * @return
     * @see #getAtTime()
     */
    public KeyFrame setAtTime(final float atTime) {
        this.atTime = atTime;
        return this;
    }

    /**
     * 设置中心点坐标，NaN 时重置为 (0, 0)
     *
     * @param cx 中心点x
     * @param cy 中心点y。
     * @return
     * @see #getCenter()
     */
    public KeyFrame setCenter(final float cx, final float cy) {
        center.set(cx, cy);
        // NaN in either coordinate resets both to 0.
        if (Float.isNaN(center.x) || Float.isNaN(center.y)) {
            center.set(0, 0);
        }
        return this;
    }

    public KeyFrame setCenter(final PointF center) {
        this.center.set(center);
        if (Float.isNaN(this.center.x) || Float.isNaN(this.center.y)) {
            this.center.set(0, 0);
        }
        return this;
    }

    /**
     * 设置圆角角度
     *
     * @param cornerRadius
     * @return
     * @see #getCornerRadius()
     */
    public KeyFrame setCornerRadius(final float cornerRadius) {
        this.cornerRadius = cornerRadius;
        if (Float.isNaN(this.cornerRadius)) {
            this.cornerRadius = 0;
        }
        return this;
    }

    public KeyFrame setDisf(float disf) {
        this.disf = disf;
        return this;
    }

    /**
     * 边缘羽化像素值
     *
     * @param feather 羽化像素值
     * @return
     */
    public KeyFrame setFeather(final float feather) {
        this.feather = feather;
        if (Float.isNaN(this.feather)) {
            this.feather = 0;
        }
        return this;
    }


    /**
     * 是否反序
     *
     * @param invert true or false
     * @return
     * @see #isInvert()
     */
    public KeyFrame setInvert(final boolean invert) {
        this.invert = invert;
        return this;
    }

    public void setKeyFrame(KeyFrame keyFrame) {
        // A null source is ignored. disf is not copied. Values pass through the setters, so the
        // angle is wrapped again and NaN is replaced.
        if (keyFrame != null) {
            setName(keyFrame.getName());
            setAtTime(keyFrame.getAtTime());
            setAngle(keyFrame.getAngle());
            setCenter(keyFrame.getCenter());
            setCornerRadius(keyFrame.getCornerRadius());
            setFeather(keyFrame.getFeather());
            setInvert(keyFrame.isInvert());
            setSize(keyFrame.getSize());
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 设置当前物体size 比例
     *
     * @param ratioWidth  宽比例
     * @param ratioHeight 高比例
     * @return
     * @see #getSize()
     */
    public KeyFrame setSize(final float ratioWidth, final float ratioHeight) {
        size.set(ratioWidth, ratioHeight);
        // NaN in either side resets both to 1.
        if (Float.isNaN(size.getWidth()) || Float.isNaN(size.getHeight())) {
            size.set(1, 1);
        }
        return this;
    }

    public KeyFrame setSize(final VirtualVideo.SizeF size) {
        // Copied so the frame does not share the caller's SizeF.
        this.size = new VirtualVideo.SizeF(size);
        if (Float.isNaN(this.size.getWidth()) || Float.isNaN(this.size.getHeight())) {
            this.size.set(1, 1);
        }
        return this;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the Parcel constructor field for field.
        dest.writeString(VER_TAG);
        dest.writeInt(VER);
        dest.writeFloat(atTime);
        dest.writeParcelable(center, flags);
        dest.writeParcelable(size, flags);
        dest.writeFloat(angle);
        dest.writeFloat(cornerRadius);
        dest.writeFloat(feather);
        dest.writeByte((byte) (invert ? 1 : 0));
        dest.writeFloat(disf);
        dest.writeString(name);
    }


}
