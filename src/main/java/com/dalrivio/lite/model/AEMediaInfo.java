/*
 * Describes one media slot: its type, its scale, its duration, the MediaObject it holds and, for
 * text, an AETextLayerInfo, plus its name, path, the index of the path within its layer, and a
 * label. It is Parcelable: writeToParcel and the Parcel constructor must list the fields in
 * exactly the same order and with the same types.
 */
package com.dalrivio.lite.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.models.MediaObject;
import com.dalrivio.lite.ae.model.AETextLayerInfo;

public class AEMediaInfo implements Parcelable {
    private MediaObject mediaObject;
    /**
     * IMAGE is the default, but every public constructor overwrites it.
     */
    private MediaType type = MediaType.IMAGE;
    private float scaleX = 1f, scaleY = 1f;
    private float duration;
    private String name, path; //path 素材路径 pathIndex 当前图层第几个素材
    /**
     * The position of this material within its layer; it is set only together with path through
     * setPath.
     */
    private int pathIndex;
    private String label;

    public MediaObject getMediaObject() {
        return mediaObject;
    }

    public void setMediaObject(MediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /**
     * 设置名字
     *
     * @param names 名字
     */
    public void setName(String names) {
        this.name = names;
    }

    /**
     * 设置路径
     *
     * @param paths 路径
     */
    public void setPath(String paths, int pathIndex) {
        this.path = paths;
        this.pathIndex = pathIndex;
    }


    /**
     * Parcels store the ordinal, so reordering or inserting constants changes how existing parcels
     * are read.
     */
    public enum MediaType {
        IMAGE, VIDEO, TEXT
    }

    private AETextLayerInfo textLayer;


    public MediaType getType() {
        return type;
    }


    public void setLabel(String label) {
        this.label = label;
    }

    protected AEMediaInfo(Parcel in) {
        duration = in.readFloat();
        // Reads the ordinal back, e.g. VIDEO is written as 1 and restored as values()[1]; a value
        // outside 0–2 throws ArrayIndexOutOfBoundsException.
        type = MediaType.values()[in.readInt()];
        textLayer = in.readParcelable(AETextLayerInfo.class.getClassLoader());
        scaleX = in.readFloat();
        scaleY = in.readFloat();
        mediaObject = in.readParcelable(MediaObject.class.getClassLoader());
        name = in.readString();
        path = in.readString();
        pathIndex = in.readInt();
        label = in.readString();
    }

    public float getDuration() {
        return duration;
    }

    public AEMediaInfo(MediaType type, float scaleX, float scaleY,
                       MediaObject mediaObject, float duration) {
        this.type = type;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.mediaObject = mediaObject;
        this.duration = duration;
    }

    /**
     * Same as the five-argument constructor but also attaches the text layer, which stays null
     * otherwise.
     */
    public AEMediaInfo(AETextLayerInfo layerInfo, MediaType type, float scaleX, float scaleY,
                       MediaObject mediaObject, float duration) {
        this(type, scaleX, scaleY, mediaObject, duration);
        textLayer = layerInfo;
    }

    public static final Creator<AEMediaInfo> CREATOR = new Creator<AEMediaInfo>() {
        @Override
        public AEMediaInfo createFromParcel(Parcel in) {
            return new AEMediaInfo(in);
        }

        @Override
        public AEMediaInfo[] newArray(int size) {
            return new AEMediaInfo[size];
        }
    };

    public AETextLayerInfo getTextLayer() {
        return textLayer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public String getName() {
        return name;
    }

    /**
     * 获取路径
     */
    public String getPath() {
        return path;
    }

    public int getPathIndex() {
        return pathIndex;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(duration);
        // Must stay second and an int, matching the read order in the Parcel constructor.
        dest.writeInt(type.ordinal());
        dest.writeParcelable(textLayer, flags);
        dest.writeFloat(scaleX);
        dest.writeFloat(scaleY);
        dest.writeParcelable(mediaObject, flags);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeInt(pathIndex);
        dest.writeString(label);
    }
}
