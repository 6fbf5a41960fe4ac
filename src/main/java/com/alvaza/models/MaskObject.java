/*
 * Describes one mask shape (center, size, angle, corner radius, feather and invert) plus optional
 * key frames, a name and a media path. build() turns the shape into a VisualM.Params map. Setters
 * return this so calls can chain, and copy() relies on that. Parcels start with a marker string
 * and a version number ahead of the newer fields. readFromParcel reads those newer fields only
 * when the marker matches, then reads the common tail that unmarked data also holds.
 */
package com.alvaza.models;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.VirtualVideo;
import com.alvaza.internal.editor.modal.VisualM;

import java.util.List;

public class MaskObject implements Parcelable {
    private int maskId;
    private float angle; // 角度，保存为 0-360
    private PointF center = new PointF(0.0f, 0.0f); // 中心点
    private float cornerRadius; // 圆角
    /**
     * disf is carried through copies and parcels but is not put into the build() parameters.
     */
    private float disf = 0.0f;
    private float feather; // 羽化
    private boolean invert; // 是否反转
    private String name;
    private String mediaPath;
    private List<KeyFrame> frameList;   // 关键帧
    /**
     * Defaults to 1 by 1. getSize hands out copies, so only the setters change it.
     */
    private VirtualVideo.SizeF size = new VirtualVideo.SizeF(1.0f, 1.0f);

    public MaskObject() {
    }

    public MaskObject(int id) {
        setMaskId(id);
    }

    public MaskObject(String path) {
        setMediaPath(path);
    }

    /**
     * Distance is the larger side, so a 0.5 by 0.8 size gives 0.8. Invert is sent as the float 1.0
     * or 0.0 rather than as a boolean.
     */
    public VisualM.Params build() {
        VisualM.Params visualM = new VisualM.Params();
        visualM.put("center", center);
        visualM.put("size", new PointF(size.getWidth(), size.getHeight()));
        visualM.put("distance", Math.max(size.getWidth(), size.getHeight()));
        visualM.put("cornerRadius", cornerRadius);
        visualM.put("degrees", angle);
        visualM.put("featherStep", feather);
        visualM.put("invert", invert ? 1.0f : 0.0f);
        return visualM;
    }

    /**
     * Goes through the chained setters, so the angle passes through setAngle's normalising again
     * and size and center are copied by value. The fields carried are disf, name, size, center,
     * angle, corner radius, feather and invert.
     */
    public MaskObject copy() {
        MaskObject maskObject = new MaskObject();
        maskObject.setDisf(disf);
        maskObject.setName(name);
        maskObject.setSize(size.getWidth(), size.getHeight())
                .setCenter(center.x, center.y)
                .setAngle(angle)
                .setCornerRadius(cornerRadius)
                .setFeather(feather)
                .setInvert(invert);
        return maskObject;
    }

    private MaskObject(Parcel in) {
        readFromParcel(in);
    }

    public MaskObject(MaskObject maskObject) {
        if (maskObject != null) {
            maskId = maskObject.getMaskId();
            invert = maskObject.isInvert();
            angle = maskObject.getAngle();
            center.set(maskObject.getCenter().x, maskObject.getCenter().y);
            cornerRadius = maskObject.getCornerRadius();
            disf = maskObject.getDisf();
            // getSize returns a fresh SizeF, so the two objects never share a size instance. The
            // center was already copied by value into this object's own PointF.
            size = maskObject.getSize();
            feather = maskObject.getFeather();
            mediaPath = maskObject.getMediaPath();
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match readFromParcel: marker and version, then frame list, name, size
        // and disf, then the unversioned tail.
        dest.writeString("200911maskobj");
        dest.writeInt(4);
        dest.writeTypedList(frameList);
        dest.writeString(name);
        dest.writeParcelable(size, 0);
        dest.writeFloat(disf);
        dest.writeString(mediaPath);
        dest.writeInt(maskId);
        dest.writeParcelable(center, flags);
        dest.writeFloat(angle);
        dest.writeFloat(cornerRadius);
        dest.writeFloat(feather);
        dest.writeByte((byte) (invert ? 1 : 0));
    }

    protected void readFromParcel(Parcel in) {
        // Remembers the start so that data written without the marker can be re-read from the
        // beginning after the marker check has consumed a string.
        int pos = in.dataPosition();
        int ver = 1;
        if ("200911maskobj".equals(in.readString())) {
            ver = in.readInt();
            // Version 4 data carries key frames, name, size and disf before the tail, while
            // version 1 data carries only disf.
            if (ver >= 4) {
                frameList = in.createTypedArrayList(KeyFrame.CREATOR);
            }
            if (ver >= 3) {
                name = in.readString();
            }
            if (ver >= 2) {
                size = in.readParcelable(VirtualVideo.SizeF.class.getClassLoader());
            }
            if (ver >= 1) {
                disf = in.readFloat();
            }
        } else {
            // 无版本标记的旧数据，回到起始位置读取
            in.setDataPosition(pos);
        }

        mediaPath = in.readString();
        maskId = in.readInt();
        // The center is replaced by the parcel's PointF instance rather than copied into the
        // existing one.
        center = in.readParcelable(PointF.class.getClassLoader());
        angle = in.readFloat();
        cornerRadius = in.readFloat();
        feather = in.readFloat();
        invert = in.readByte() != 0;
    }

    public int getMaskId() {
        return maskId;
    }

    public MaskObject setMaskId(int maskId) {
        this.maskId = maskId;
        return this;
    }

    public float getAngle() {
        return angle;
    }

    public MaskObject setAngle(float angle) {
        // Keeps any angle of at least -360 within 0 to 360 exclusive: -90 becomes 270, and 450
        // becomes 90.
        this.angle = (angle + 360) % 360;
        return this;
    }

    /**
     * Returns the live PointF, so changing it moves this mask's center.
     */
    public PointF getCenter() {
        return center;
    }

    public MaskObject setCenter(PointF center) {
        // Copies the coordinates into the existing PointF, so the caller's point object is not
        // held.
        this.center.set(center);
        return this;
    }

    public MaskObject setCenter(float x, float y) {
        this.center.set(x, y);
        return this;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public MaskObject setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    public void setDisf(float disf) {
        this.disf = disf;
    }

    public float getDisf() {
        return disf;
    }

    public float getFeather() {
        return feather;
    }

    public MaskObject setFeather(float feather) {
        this.feather = feather;
        return this;
    }

    public List<KeyFrame> getFrameList() {
        return frameList;
    }

    public MaskObject setFrameList(List<KeyFrame> frameList) {
        this.frameList = frameList;
        return this;
    }

    public boolean isInvert() {
        return invert;
    }

    public MaskObject setInvert(boolean invert) {
        this.invert = invert;
        return this;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public VirtualVideo.SizeF getSize() {
        return new VirtualVideo.SizeF(size);
    }

    public MaskObject setSize(float width, float height) {
        // Changes the held SizeF in place. setSize(SizeF) instead replaces it with a copy of the
        // argument.
        this.size.set(width, height);
        return this;
    }

    public MaskObject setSize(VirtualVideo.SizeF size) {
        this.size = new VirtualVideo.SizeF(size);
        return this;
    }

    /**
     * Restores through the private Parcel constructor, which calls readFromParcel.
     */
    public static final Parcelable.Creator<MaskObject> CREATOR = new Parcelable.Creator<MaskObject>() {
        @Override
        public MaskObject createFromParcel(Parcel source) {
            return new MaskObject(source);
        }

        @Override
        public MaskObject[] newArray(int size) {
            return new MaskObject[size];
        }
    };


}
