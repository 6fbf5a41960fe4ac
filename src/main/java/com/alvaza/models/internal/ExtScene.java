package com.alvaza.models.internal;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.PermutationMode;
import com.alvaza.utils.MiscUtils;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The engine side of a {@link com.alvaza.models.Scene}: its background (a media or a colour), the
 * rectangle it is built into and the group it was built as.
 */
public class ExtScene implements Parcelable {
    public static final Creator<ExtScene> CREATOR = new Creator<ExtScene>() {
        @Override
        public ExtScene createFromParcel(Parcel in) {
            return new ExtScene(in);
        }

        @Override
        public ExtScene[] newArray(int size) {
            return new ExtScene[size];
        }
    };
    /**
     * Type of an ImageObject made from raw ARGB pixels.
     */
    private static final int TYPE_PIXELS = 1004;
    /**
     * Side of the plain colour picture; the engine stretches it over the scene.
     */
    private static final int COLOR_SIZE = 16;

    private MediaObject mBackground;
    private int mBgColor;
    private boolean mHasBgColor;
    private Rect mSceneRect;
    private transient MGroup mGroup;
    private boolean mSeparate;

    public ExtScene() {
    }

    protected ExtScene(Parcel in) {
        mBackground = in.readParcelable(MediaObject.class.getClassLoader());
        mBgColor = in.readInt();
        mHasBgColor = in.readByte() != 0;
        mSceneRect = in.readParcelable(Rect.class.getClassLoader());
    }

    /**
     * The copy has the same background and rectangle, but no built group.
     */
    public ExtScene copy() {
        ExtScene scene = new ExtScene();
        scene.mBackground = mBackground != null ? mBackground.copy() : null;
        scene.mBgColor = mBgColor;
        scene.mHasBgColor = mHasBgColor;
        scene.mSceneRect = mSceneRect != null ? new Rect(mSceneRect) : null;
        return scene;
    }

    /**
     * A background media replaces a background colour.
     */
    public void setBackground(MediaObject background) {
        mBackground = background;
        mHasBgColor = false;
    }

    /**
     * A background colour replaces a background media; Integer.MIN_VALUE is no colour.
     */
    public void setBackground(int color) {
        mBgColor = color;
        mHasBgColor = color != Integer.MIN_VALUE;
        mBackground = null;
    }

    public MediaObject getBackground() {
        return mBackground;
    }

    /**
     * The background colour, Integer.MIN_VALUE when none is set (what the editor's callers test).
     */
    public int getBgColor() {
        return mHasBgColor ? mBgColor : Integer.MIN_VALUE;
    }

    public void setSceneRect(Rect sceneRect) {
        mSceneRect = sceneRect;
    }

    public Rect getSceneRect() {
        return mSceneRect;
    }

    /**
     * Keeps the group the scene was built as.
     *
     * @param separate true when the scene's media follow each other (linear mode)
     */
    public void setMGroup(boolean separate, MGroup group) {
        mSeparate = separate;
        mGroup = group;
    }

    /**
     * A new object showing the background media over the whole scene, or null without one. The
     * caller releases it.
     */
    public ImageObject getBindImageObject() {
        if (mBackground == null) {
            return null;
        }
        ImageObject image = createMediaImage(mBackground);
        if (mSceneRect != null) {
            image.setShowRect(new Rect(mSceneRect));
        }
        return image;
    }

    /**
     * The scene's background over [start, end] ms: the background media, else a plain picture of
     * the background colour, else null. A video background is added to videoObjects, unless this
     * is a preview build.
     */
    public ImageObject createBGColorImageObject(boolean isPreview, int start, int end, Rect sceneRect,
                                                PermutationMode mode, List<VideoObject> videoObjects,
                                                MusicReverbConfig reverbConfig) {
        ImageObject image;
        if (mBackground != null) {
            image = createMediaImage(mBackground);
            if (image instanceof VideoObject && !isPreview && videoObjects != null) {
                videoObjects.add((VideoObject) image);
            }
        } else if (mHasBgColor) {
            Bitmap bitmap = Bitmap.createBitmap(COLOR_SIZE, COLOR_SIZE, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(mBgColor);
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(buffer);
            bitmap.recycle();
            image = new ImageObject(TYPE_PIXELS, buffer.array(), COLOR_SIZE, COLOR_SIZE);
        } else {
            return null;
        }
        if (sceneRect != null) {
            image.setShowRect(new Rect(sceneRect));
        }
        image.setTimeline(start, end);
        return image;
    }

    private static ImageObject createMediaImage(MediaObject media) {
        int duration = MiscUtils.s2ms(media.getIntrinsicDuration());
        if (media.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            return new VideoObject(media.getMediaPath(), duration, media.getWidthInternal(),
                    media.getHeightInternal(), false);
        }
        return new ImageObject(media.getMediaPath(), duration, media.getWidthInternal(),
                media.getHeightInternal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mBackground, flags);
        dest.writeInt(mBgColor);
        dest.writeByte((byte) (mHasBgColor ? 1 : 0));
        dest.writeParcelable(mSceneRect, flags);
    }

    @Override
    public String toString() {
        return "ExtScene{" +
                "background=" + mBackground +
                ", bgColor=" + (mHasBgColor ? Integer.toHexString(mBgColor) : "none") +
                ", sceneRect=" + mSceneRect +
                ", separate=" + mSeparate +
                '}';
    }
}
