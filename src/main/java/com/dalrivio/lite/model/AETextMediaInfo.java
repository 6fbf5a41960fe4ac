/*
 * Holds what a text slot needs: the text, its AETextLayerInfo, the AEFragmentInfo.LayerInfo it
 * belongs to, a tag with an index, and a MediaObject. It is Parcelable: writeToParcel writes text,
 * textLayer, tag, index and mediaObject, and the Parcel constructor reads them back in that same
 * order.
 */
package com.dalrivio.lite.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.MediaObject;
import com.dalrivio.lite.ae.model.AETextLayerInfo;

public class AETextMediaInfo implements Parcelable {
    private AEFragmentInfo.LayerInfo layerInfo;
    private String text;
    private MediaObject mediaObject;
    private AETextLayerInfo textLayer;
    private String tag;
    private int index;

    public String getText() {
        return text;
    }


    /**
     * Leaves all fields null and index 0 until the setters run.
     */
    public AETextMediaInfo(){}

    public void setMediaObject(MediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    protected AETextMediaInfo(Parcel in) {
        text = in.readString();
        textLayer = in.readParcelable(AETextLayerInfo.class.getClassLoader());
        tag = in.readString();
        index = in.readInt();
        mediaObject = in.readParcelable(MediaObject.class.getClassLoader());
    }



    public static final Creator<AETextMediaInfo> CREATOR = new Creator<AETextMediaInfo>() {
        @Override
        public AETextMediaInfo createFromParcel(Parcel in) {
            return new AETextMediaInfo(in);
        }

        @Override
        public AETextMediaInfo[] newArray(int size) {
            return new AETextMediaInfo[size];
        }
    };

    /**
     * Sets both layer descriptions together.
     */
    public void setLayer(AETextLayerInfo layer,AEFragmentInfo.LayerInfo layerInfo) {
        this.textLayer = layer;
        this.layerInfo=layerInfo;
    }

    public void setText(String text) {
        this.text = text;
    }


    /**
     * Sets tag and index together.
     */
    public void setTag(String tag, int index) {
        this.tag = tag;
        this.index = index;
    }

    public AETextLayerInfo getTextLayer() {
        return textLayer;
    }

    public AEFragmentInfo.LayerInfo getLayerInfo() {
        return layerInfo;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getIndex() {
        return index;
    }

    public MediaObject getMediaObject() {
        return mediaObject;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order or to a field's type must be mirrored in the Parcel
        // constructor, or the fields after it are read wrongly.
        dest.writeString(text);
        dest.writeParcelable(textLayer, flags);
        dest.writeString(tag);
        dest.writeInt(index);
        dest.writeParcelable(mediaObject,flags);
    }
}
