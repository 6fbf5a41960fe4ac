/*
 * Describes one rectangular region of the video, active over a timeline range, that is covered by
 * blur, mosaic or a watermark-type effect of a given strength. setVirtualVideo must run before
 * apply, or apply throws; it stores the player and VirtualVideo and takes the parent size from the
 * player's layout. For blur and mosaic, apply renders a plain white bitmap sized to the region,
 * saves it as a PNG and wraps it in a CaptionLiteObject. Later edits reach the engine through
 * updateImp, which calls VirtualVideo.updateDewatermark only after apply has run and while the
 * player is paused. The object is written to a Parcel with a leading version tag so that untagged
 * data can still be read.
 */
package com.alvaza.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.annotation.Keep;
import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.caption.CaptionAnimation;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.internal.ExtMosaic;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.aefragment.SettingKeys;

/**
 * 视频去水印
 */
@Keep
public class DewatermarkObject implements Parcelable {
    /**
     * Written first by writeToParcel. When a reader finds this string, the parcel uses the
     * versioned layout; when it does not, the data has no version and no value field.
     */
    private static final String VER_TAG = "191030" + DewatermarkObject.class.getSimpleName();
    /**
     * Version 1 adds mValue right after the version number.
     */
    private static final int VER = 1;
    public static final Creator<DewatermarkObject> CREATOR = new Creator<DewatermarkObject>() {
        @Override
        public DewatermarkObject createFromParcel(final Parcel source) {
            return new DewatermarkObject(source);
        }

        @Override
        public DewatermarkObject[] newArray(final int size) {
            return new DewatermarkObject[size];
        }
    };
    private static final String TAG = "DewatermarkObject";
    private Type mType = Type.mosaic;
    /**
     * Effect strength. setValue clamps it to 0..1; the 0.5 default is already inside that range.
     */
    private float mValue = 0.5f;
    private float mStartTimeline;
    private float mEndTimeline;
    @Deprecated
    private transient CaptionAnimation mImageAnim;
    /**
     * Replaced from the player layout in setVirtualVideo. apply multiplies the display rect by it
     * to get bitmap pixels, so the rect is a fraction of this size: 0.25 of a 1080 wide parent is
     * 270 px.
     */
    private Point parentSize = new Point(1, 1);
    private RectF mDisplayRectF = new RectF();
    private CaptionLiteObject mLiteObject;
    /**
     * Gates updateImp: nothing is pushed to the VirtualVideo until apply has run once.
     */
    private boolean isApplyEd = false;
    //绑定的内部对象
    private transient Object mBindInternalObject;

    /**
     * Neither reference is written to the parcel, so an object read from a Parcel needs
     * setVirtualVideo again before apply.
     */
    private transient VirtualVideo mVirtualVideo;
    private transient VirtualVideoView mPlayer;
    /**
     * Pixel size of the last generated bitmap. apply compares it with the new size to decide
     * whether a new bitmap is needed.
     */
    private int lastBmpWidth;
    private int lastBmpHeight;

    public DewatermarkObject() {
        isApplyEd = false;
    }

    protected DewatermarkObject(final Parcel src) {
        isApplyEd = false;
        // The position is saved so that an untagged parcel can be read again from its start.
        final int tag_pos = src.dataPosition();
        if (VER_TAG.equals(src.readString())) {
            int ver = src.readInt();
            // Lower versions keep the 0.5 default.
            if (ver >= 1)
                mValue = src.readFloat();
        } else {
            src.setDataPosition(tag_pos);
        }
        mStartTimeline = src.readFloat();
        mEndTimeline = src.readFloat();
        mImageAnim = src.readParcelable(CaptionAnimation.class.getClassLoader());
        parentSize = src.readParcelable(Point.class.getClassLoader());
        mDisplayRectF = src.readParcelable(RectF.class.getClassLoader());
        mLiteObject = src.readParcelable(CaptionLiteObject.class.getClassLoader());
        isApplyEd = src.readByte() != 0;
        // The type is stored as an ordinal, so stored data depends on the declaration order of
        // Type.
        mType = Type.values()[src.readInt()];

    }

    /**
     * Shares the player, VirtualVideo and bound internal object by reference. It copies the lite
     * object and rect. It resets isApplyEd and leaves mImageAnim and the last bitmap size at their
     * defaults. copy() does the reverse: it keeps isApplyEd and mImageAnim and leaves the three
     * references unset.
     */
    public DewatermarkObject(final DewatermarkObject other) {
        this.isApplyEd = false;
        if (other != null) {
            mVirtualVideo = other.mVirtualVideo;
            mPlayer = other.mPlayer;
            mStartTimeline = other.mStartTimeline;
            mEndTimeline = other.mEndTimeline;
            mType = Type.values()[other.mType.ordinal()];
            if (other.mLiteObject != null) {
                mLiteObject = other.mLiteObject.copy();

            }
            if (other.mDisplayRectF != null) {
                mDisplayRectF.set(other.mDisplayRectF);
            }
            mBindInternalObject = other.mBindInternalObject;

            parentSize.set(other.parentSize.x, other.parentSize.y);
            mValue = other.mValue;
        }
    }


    /**
     * The declared size comes from the player's video size, not from parentSize, which apply used
     * for the bitmap file. For example, a 0.5 by 0.5 rect over 1920x1080 video declares 960x540.
     */
    private CaptionLiteObject createSubObject(String bmpPath, RectF rectF) {
        int viewWidth = mPlayer.getVideoWidth();
        int viewHeight = mPlayer.getVideoHeight();

        int bmpWidth = (int) (viewWidth * rectF.width());
        int bmpHeight = (int) (viewHeight * rectF.height());
        CaptionLiteObject o = new CaptionLiteObject(bmpPath, bmpWidth, bmpHeight);
        o.setTimelineRange(getTimelineStart(), getTimelineEnd());
        o.setShowRectF(new RectF(mDisplayRectF));

        // If changeFilter throws, the exception is dropped and the object is returned without the
        // applied-by-mask flag.
        try {
            o.changeFilter(new VisualFilterConfig(65554));
            o.setAppliedByMask(true);
        } catch (InvalidArgumentException e) {
        }
        return o;
    }

    /**
     * Identity-based hash, used only to build unique bitmap file names.
     */
    private int getId() {
        return hashCode();
    }

    /**
     * The engine is updated only when all four hold: applied, VirtualVideo set, player set and
     * player paused. Otherwise the change waits for a later call.
     */
    private void updateImp() {
        if (isApplyEd) {
            if (mVirtualVideo != null) {
                //暂停的时候进行更新
                if (mPlayer != null && !mPlayer.isPlaying()) {
                    mVirtualVideo.updateDewatermark(mPlayer, this);
                }
            }
        }


    }

    public void apply() throws InvalidArgumentException {
        apply(true);
    }

    public void apply(boolean needUpdateImp) throws InvalidArgumentException {
        if (mPlayer == null || mVirtualVideo == null) {
            throw new InvalidArgumentException("apply   invalid  player. .");
        }
        if (mType == Type.mosaic || mType == Type.blur) {
            int viewWidth = parentSize.x;
            int viewHeight = parentSize.y;

            int bmpWidth = (int) (viewWidth * mDisplayRectF.width());
            int bmpHeight = (int) (viewHeight * mDisplayRectF.height());
            // A new bitmap is made when there is no lite object or either side moved by 5 px or
            // more. From 270x150, a new size of 273x152 reuses the object and only updates its
            // range and rect, while 276x150 makes a new bitmap.
            if (mLiteObject == null || Math.abs(lastBmpWidth - bmpWidth) >= 5 || Math.abs(lastBmpHeight - bmpHeight) >= 5) {
                Bitmap bmp =
                        Bitmap.createBitmap(bmpWidth, bmpHeight,
                                Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                canvas.drawColor(Color.WHITE);
                canvas.save();
                // The hash plus nanoTime gives each new bitmap its own file, so an earlier file is
                // never overwritten.
                String bmpPath = SettingKeys.createPath("watermark_" + getId() + "_" + System.nanoTime(), "png");
                // A failed save ends apply with an exception. The bitmap is recycled either way.
                try {
                    BitmapUtils.saveBitmapToFile(bmp, true, 100, bmpPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new InvalidArgumentException("apply   save bitmap failed: " + bmpPath);
                } finally {
                    bmp.recycle();
                }
                mLiteObject = createSubObject(bmpPath, mDisplayRectF);
                lastBmpWidth = bmpWidth;
                lastBmpHeight = bmpHeight;
            } else {
                mLiteObject.setTimelineRange(getTimelineStart(), getTimelineEnd());
                mLiteObject.setShowRectF(new RectF(mDisplayRectF));
            }
        }
        // The watermark type skips the bitmap step and is only marked applied.
        isApplyEd = true;
        if (needUpdateImp) {
            updateImp();
        }
    }

    public void bindInternalObject(final Object obj) {
        mBindInternalObject = obj;
    }

    /**
     * Deep-copies the rect, parent size and lite object, but leaves the player, VirtualVideo and
     * bound object unset, so the copy must be bound again before apply.
     */
    public DewatermarkObject copy() {
        DewatermarkObject obj = new DewatermarkObject();
        obj.mStartTimeline = mStartTimeline;
        obj.mEndTimeline = mEndTimeline;
        obj.mImageAnim = mImageAnim;
        obj.parentSize = new Point(parentSize);
        obj.mDisplayRectF = new RectF(mDisplayRectF);
        if (mLiteObject != null)
            obj.mLiteObject = mLiteObject.copy();

        obj.isApplyEd = isApplyEd;
        obj.mType = mType;
        obj.mValue = mValue;
        return obj;
    }

    /**
     * Only the watermark type yields an effect. It uses the display rect and the timeline range
     * converted by s2ms. Blur and mosaic return null.
     */
    public AnimationEffects createEffect() {
        switch (mType) {
            case watermark:
                VisualM.Builder builder = new VisualM.Builder(mDisplayRectF);
                builder.setTimeRange(MiscUtils.s2ms(getTimelineStart()), MiscUtils.s2ms(
                        getTimelineEnd()));
                return new AnimationEffects(65558, builder, 0, 0);
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Object getBindInternalObject() {
        return mBindInternalObject;
    }

    public CaptionLiteObject getLiteObject() {
        return mLiteObject;
    }

    public float getTimelineEnd() {
        return mEndTimeline;
    }

    public float getTimelineStart() {
        return mStartTimeline;
    }

    public Type getType() {
        return mType;
    }

    public float getValue() {
        return mValue;
    }

    /**
     * The write order must match the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(VER_TAG);
        dest.writeInt(VER);
        dest.writeFloat(mValue);
        dest.writeFloat(mStartTimeline);
        dest.writeFloat(mEndTimeline);
        dest.writeParcelable(mImageAnim, flags);
        dest.writeParcelable(parentSize, flags);
        dest.writeParcelable(mDisplayRectF, flags);
        dest.writeParcelable(mLiteObject, flags);
        dest.writeByte((byte) (isApplyEd ? 1 : 0));
        dest.writeInt(mType.ordinal());

    }

    public void moveToDraft(final String folder) {
        // The lite object is replaced by the one that moveToDraft returns.
        if (mLiteObject != null)
            mLiteObject = mLiteObject.moveToDraft(folder);
    }

    //退出编辑模式  ,不apply更新 . 直接调用内部接口
    public void quitEditCaptionMode(boolean apply) {
        // Errors from apply are printed and dropped, and the player is refreshed in every case.
        if (apply) {
            try {
                apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            updateImp();
        }
        if (mPlayer != null) {
            mPlayer.refresh();
        }
    }

    /**
     * After release, the binding is cleared so a second call does nothing.
     */
    public void recycle() {
        final Object obj = getBindInternalObject();
        if (obj instanceof AnimationEffects) {
            final AnimationEffects e = (AnimationEffects) obj;
            e.release();
        } else if (obj instanceof ExtMosaic) {
            final ExtMosaic m = (ExtMosaic) obj;
            m.release();
        }
        bindInternalObject(null);
    }

    public void remove() {

        // Without a player or VirtualVideo, nothing is removed and only a log line is written.
        if (mVirtualVideo == null || mPlayer == null) {
            Log.e(TAG, "remove: mVirtualVideo is null | mPlayer is null");
        } else {
            mVirtualVideo.deleteDewatermark(mPlayer, this);
        }
    }


    public void setMORectF(Type type, RectF showRectF) throws InvalidArgumentException {
        // Validation happens before any field changes, so an invalid call leaves the type and rect
        // as they were. Nothing is applied or pushed here.
        if (type == null || showRectF == null || showRectF.isEmpty()) {
            throw new InvalidArgumentException("showRectF is  " + null + " , type is " + type);
        }
        mType = type;
        setShowRectF(showRectF);
    }

    //设置类型
    public void setMOType(Type type) throws InvalidArgumentException {
        if (type == null) {
            throw new InvalidArgumentException("type is null");
        }
        mType = type;
    }

    public void setParentSize(int width, int height) {
        parentSize.set(width, height);

    }

    /**
     * 设置显示区域
     *
     * @param showRectF
     */
    public void setShowRectF(RectF showRectF) {
        // Copied so that later edits to the caller's rect do not change this object.
        this.mDisplayRectF = new RectF(showRectF);
    }

    /**
     * 设置时间 range
     *
     * @param startTime
     * @param endTime
     */
    public void setTimelineRange(final float startTime, final float endTime) {
        setTimelineRange(startTime, endTime, true);
    }

    /**
     * 设置时间 range
     *
     * @param startTime
     * @param endTime
     */
    public void setTimelineRange(final float startTime, final float endTime, boolean updateImp) {
        // For blur and mosaic with updateImp false, only these fields change. The lite object
        // keeps its old range until apply.
        if (mStartTimeline == startTime && mEndTimeline == endTime)
            return;
        mStartTimeline = startTime;
        mEndTimeline = endTime;
        // For blur and mosaic, the engine is updated only when a lite object exists. The watermark
        // type updates whenever updateImp is true.
        switch (mType) {
            case blur:
            case mosaic:
                if (mLiteObject != null) {
                    if (updateImp) {
                        mLiteObject.setTimelineRange(mStartTimeline, mEndTimeline);
                        updateImp();
                    }
                }
                break;
            case watermark:
                if (updateImp) {
                    updateImp();
                }
                break;
        }
    }

    public void setValue(final float value) {
        if (value != mValue) {
            // The check uses the unclamped input: 1.4 is stored as 1.0 and -0.2 as 0. Passing 1.4
            // again when the value is already 1.0 still triggers another update.
            mValue = Math.max(0, Math.min(1.0f, value));
            updateImp();
        }

    }

    public void setVirtualVideo(VirtualVideo mVirtualVideo, VirtualVideoView mPlayer) throws InvalidArgumentException {
        // Both fields are assigned before the null check, so a failing call still overwrites them.
        this.mVirtualVideo = mVirtualVideo;
        this.mPlayer = mPlayer;
        if (mVirtualVideo == null || mPlayer == null) {
            throw new InvalidArgumentException("setVirtualVideo mVirtualVideo is null | mPlayer is null ");
        }
        setParentSize(mPlayer.getWordLayout().getWidth(), mPlayer.getWordLayout().getHeight());
    }

    @Override
    public String toString() {
        return "DewatermarkObject{" +
                "hashCode =" + this.hashCode() + "，" +
                "mType=" + mType +
                ", mValue=" + mValue +
                ", mStartTimeline=" + mStartTimeline +
                ", mEndTimeline=" + mEndTimeline +
                ", parentSize=" + parentSize +
                ", mDisplayRectF=" + mDisplayRectF +
                ", isApplyEd=" + isApplyEd +
                '}';
    }

    /**
     * Replaces only the VirtualVideo, keeps the player, and pushes the current state if
     * updateImp's conditions hold.
     */
    public void updateCaption(VirtualVideo virtualVideo) {
        mVirtualVideo = virtualVideo;
        updateImp();
    }

    /**
     * Written to parcels by ordinal, so new constants must go at the end.
     */
    public enum Type {
        blur,//毛玻璃
        mosaic,//马赛克
        watermark,//水印
    }

}
