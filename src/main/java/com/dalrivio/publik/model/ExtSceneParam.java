/*
 * Keeps a scene's background choice and the media's angle and placement over it, and passes them
 * between components as a Parcelable. Setters store each value as given, with no checks between
 * fields.
 */
package com.dalrivio.publik.model;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.models.Scene;

/**
 * The background of a scene, kept as the scene's tag: a blurred copy of the media (bgBlur, -1 for
 * none), a solid colour (Scene.UNKNOWN_COLOR for none) or a picture (bgPath), and the angle and
 * place of the media over it.
 */
public class ExtSceneParam implements Parcelable {
    private int angle;
    private String bgPath;
    private float bgBlur = -1;
    private int color = Scene.UNKNOWN_COLOR;
    private RectF mediaShowRectF;

    public ExtSceneParam() {
    }

    /**
     * Fields are read back in the exact order that writeToParcel writes them: int angle, string
     * bgPath, float bgBlur, int color, then the RectF. Reordering either side shifts every later
     * value.
     */
    protected ExtSceneParam(Parcel in) {
        angle = in.readInt();
        bgPath = in.readString();
        bgBlur = in.readFloat();
        color = in.readInt();
        // A null mediaShowRectF survives the round trip, because writeParcelable writes a null
        // marker that readParcelable turns back into null.
        mediaShowRectF = in.readParcelable(RectF.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(angle);
        dest.writeString(bgPath);
        dest.writeFloat(bgBlur);
        dest.writeInt(color);
        dest.writeParcelable(mediaShowRectF, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExtSceneParam> CREATOR = new Creator<ExtSceneParam>() {
        @Override
        public ExtSceneParam createFromParcel(Parcel in) {
            return new ExtSceneParam(in);
        }

        @Override
        public ExtSceneParam[] newArray(int size) {
            return new ExtSceneParam[size];
        }
    };

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public String getBgPath() {
        return bgPath;
    }

    public void setBgPath(String bgPath) {
        this.bgPath = bgPath;
    }

    public float getBgBlur() {
        return bgBlur;
    }

    public void setBgBlur(float bgBlur) {
        this.bgBlur = bgBlur;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public RectF getMediaShowRectF() {
        return mediaShowRectF;
    }

    /**
     * Stores the given RectF itself rather than a copy, so later changes made by the caller show
     * up here.
     */
    public void setMediaShowRectF(RectF mediaShowRectF) {
        this.mediaShowRectF = mediaShowRectF;
    }
}
