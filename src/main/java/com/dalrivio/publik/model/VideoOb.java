package com.dalrivio.publik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.MediaObject;
import com.dalrivio.publik.utils.IMediaParamImp;

/**
 * The editor's tag on a clip (MediaObject.setTag): its trim windows in seconds, whether it is a
 * text picture (and what it was drawn from), its crop mode, and the editing state that rides
 * along (filter parameters, animation frames, the reversed counterpart).
 * <p>
 * nStart/nEnd: the window on the clip at normal speed; rStart/rEnd: the same window on the
 * source, speed applied; TStart/TEnd: the window on the source file including the offset of
 * earlier cuts.
 */
public class VideoOb implements Parcelable {
    public float nStart;
    public float nEnd;
    public float TStart;
    public float TEnd;
    public float rStart;
    public float rEnd;
    /**
     * 1 for a text picture made in ExtPhotoActivity, 0 otherwise.
     */
    public int isExtPic;
    private ExtPicInfo extpic;
    private int cropMode;
    private MediaAnimParam animParam;
    private VideoObjectPack videoObjectPack;
    /**
     * Editing state only: not written to the parcel.
     */
    private IMediaParamImp mediaParamImp;

    public VideoOb(float nStart, float nEnd, float TStart, float TEnd, float rStart, float rEnd,
                   int isExtPic, ExtPicInfo extpic, int cropMode) {
        this.nStart = nStart;
        this.nEnd = nEnd;
        this.TStart = TStart;
        this.TEnd = TEnd;
        this.rStart = rStart;
        this.rEnd = rEnd;
        this.isExtPic = isExtPic;
        this.extpic = extpic;
        this.cropMode = cropMode;
    }

    /**
     * All three windows start from the media's trim range.
     */
    public VideoOb(MediaObject media) {
        this(media.getTrimStart(), media.getTrimEnd(), media.getTrimStart(), media.getTrimEnd(),
                media.getTrimStart(), media.getTrimEnd(), 0, null, 0);
    }

    /**
     * A copy of the windows, the picture flag, the crop mode and the editing state.
     */
    public VideoOb(VideoOb other) {
        this(other.nStart, other.nEnd, other.TStart, other.TEnd, other.rStart, other.rEnd,
                other.isExtPic, other.extpic, other.cropMode);
        animParam = other.animParam;
        videoObjectPack = other.videoObjectPack;
        mediaParamImp = other.mediaParamImp != null ? other.mediaParamImp.copy() : null;
    }

    /**
     * A tag for the media at path; an unreadable path gives empty windows.
     */
    public static VideoOb createVideoOb(String path) {
        try {
            return new VideoOb(new MediaObject(path));
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            return new VideoOb(0, 0, 0, 0, 0, 0, 0, null, 0);
        }
    }

    protected VideoOb(Parcel in) {
        nStart = in.readFloat();
        nEnd = in.readFloat();
        TStart = in.readFloat();
        TEnd = in.readFloat();
        rStart = in.readFloat();
        rEnd = in.readFloat();
        isExtPic = in.readInt();
        extpic = in.readParcelable(ExtPicInfo.class.getClassLoader());
        cropMode = in.readInt();
        animParam = in.readParcelable(MediaAnimParam.class.getClassLoader());
        videoObjectPack = in.readParcelable(VideoObjectPack.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(nStart);
        dest.writeFloat(nEnd);
        dest.writeFloat(TStart);
        dest.writeFloat(TEnd);
        dest.writeFloat(rStart);
        dest.writeFloat(rEnd);
        dest.writeInt(isExtPic);
        dest.writeParcelable(extpic, flags);
        dest.writeInt(cropMode);
        dest.writeParcelable(animParam, flags);
        dest.writeParcelable(videoObjectPack, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoOb> CREATOR = new Creator<VideoOb>() {
        @Override
        public VideoOb createFromParcel(Parcel in) {
            return new VideoOb(in);
        }

        @Override
        public VideoOb[] newArray(int size) {
            return new VideoOb[size];
        }
    };

    public ExtPicInfo getExtpic() {
        return extpic;
    }

    public int getCropMode() {
        return cropMode;
    }

    public void setCropMode(int cropMode) {
        this.cropMode = cropMode;
    }

    public MediaAnimParam getAnimParam() {
        return animParam;
    }

    public VideoObjectPack getVideoObjectPack() {
        return videoObjectPack;
    }

    public void setVideoObjectPack(VideoObjectPack videoObjectPack) {
        this.videoObjectPack = videoObjectPack;
    }

    public IMediaParamImp getMediaParamImp() {
        return mediaParamImp;
    }

    public void setMediaParamImp(IMediaParamImp mediaParamImp) {
        this.mediaParamImp = mediaParamImp;
    }
}
