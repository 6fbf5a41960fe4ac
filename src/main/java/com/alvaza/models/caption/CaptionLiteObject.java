/*
 * Holds the settings for one caption overlay made from an image or media file. These are its
 * source path and size, the display time range, and where it shows, given either as a rectangle or
 * as four corner points. It also keeps fades, a rotation angle, flip, visual filters, a
 * frame-by-frame image sequence and two kinds of animation. Fluent setters fill it in, while
 * copy(), the copy constructor and moveToDraft produce new instances, and moveToDraft also copies
 * the source file into a draft folder. Parcel output starts with a tag and a version, so the
 * reading constructor can tell the versioned layout from a legacy one and skip fields that a
 * stored version lacks.
 */
package com.alvaza.models.caption;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.alvaza.annotation.AnimationType;
import com.alvaza.annotation.Keep;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.TimelineM;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.FlipType;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.VisualFilterInterface;
import com.alvaza.models.internal.IFrame;
import com.alvaza.models.internal.SimpleAnimation;
import com.alvaza.models.internal.animation.AnimationInterface;
import com.alvaza.utils.MiscUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 特效字幕对象
 *
 */
@Keep
public class CaptionLiteObject implements Parcelable, VisualFilterInterface, AnimationInterface<CaptionLiteObject> {

    /**
     * 字幕动画
     */
    private CaptionAnimation mCaptionAnimation;
    /**
     * Source path of the caption material. Constructors set it, moveToDraft replaces it in the
     * returned copy, and it is parcelled as a plain string.
     */
    protected String mPath;
    /**
     * Size given by the caller or read from the loaded media in the Context constructor; no
     * constructor checks it for positive values.
     */
    private int width;
    private int height;
    /**
     * Display range set by setTimelineRange; setAnimation uses end minus start, as it stands at
     * call time, to cap an animation's duration.
     */
    private float mStartTimeline;
    private float mEndTimeline;
    private static final String TAG = "CaptionLiteObject";
    /**
     * 在视频中显示的区域
     */
    private RectF showRectF;
    /**
     * 字幕的淡入时长
     */
    private float mFadeIn;
    /**
     * 字幕的淡出时长
     */
    private float mFadeOut;
    /**
     * 滤镜特效列表
     */
    private List<VisualFilterConfig> mFilterList;
    /**
     * Engine-side object attached through bindInternalObject. It is not written to a parcel and
     * not carried over by the copy constructor, so every copy starts unbound.
     */
    private transient Object mBindInternalObject = null;
    /**
     * 遮罩应用
     */
    private boolean mAppliedByMask;
    /**
     * 逐帧帧集合
     */
    private List<IFrame> mFrameList = new ArrayList<>();
    /**
     * 各个简单动画具体信息放置
     */
    private HashMap<Integer, SimpleAnimation> mSimpleAnimationHashMap = new HashMap<>();
    /**
     * 是否按矩形区域显示,默认是true
     */
    private boolean mShowByRectF = true;
    /**
     * Corner points used when mShowByRectF is false. setShowPointFs stores the caller's objects as
     * they are, while the copy constructor builds new PointF instances for each non-null corner.
     */
    private PointF mLt, mRt, mLb, mRb;
    /**
     * 默认采用CaptionAnimation模式，此类型可选
     */
    private boolean bAnimTypeByAnimationList = false;
    /**
     * Animation list used when bAnimTypeByAnimationList is true; getAnimationList hands out a new
     * ArrayList, so callers cannot change this one through it.
     */
    private List<AnimationObject> mAnimationObjectList = new ArrayList<>();
    private int angle = 0;


    /**
     * Parcelled by enum ordinal, with -1 for null, so reordering the FlipType constants changes
     * how stored parcels decode.
     */
    private FlipType mFlipType = FlipType.FLIP_TYPE_NONE;


    public CaptionLiteObject setFlipType(FlipType flipType) {
        mFlipType = flipType;
        return this;
    }


    public FlipType getFlipType() {
        return mFlipType;
    }

    /**
     * Caller-owned tag that, like mBindInternalObject, lives only in memory: it is neither
     * parcelled nor copied.
     */
    private transient Object mTagObject = null;

    public Object getTag() {
        return mTagObject;
    }

    public void setTag(Object tag) {
        mTagObject = tag;
    }

    /**
     * 通过静态图片创建字幕,并设置遮罩与滤镜
     *
     * @param filePath      文件路径
     * @param width         宽
     * @param height        高
     * @param appliedByMask 是否遮罩应用
     * @param filterType    滤镜类型
     */
    public CaptionLiteObject(String filePath, int width, int height, boolean appliedByMask, int filterType) throws InvalidArgumentException {
        // Path check and size come from the three-argument constructor. Then a single filter
        // config is built from filterType with one parameter, 0.2, replacing any filter list.
        this(filePath, width, height);
        mAppliedByMask = appliedByMask;
        //此处赋值字幕滤镜
        changeFilter(filterType, 0.2f);

    }

    /**
     * 为逐帧序列添加素材
     *
     * @param time     Times
     * @param filePath File path
     */
    public void addMediaFilePath(float time, String filePath) {
        // The time is converted with MiscUtils.s2ms before it is stored in the IFrame; frames are
        // appended in call order, with no sorting and no duplicate check.
        mFrameList.add(new IFrame(MiscUtils.s2ms(time), filePath));
    }

    /**
     * 设置简单动画，仅支持类型1和2
     *
     * @param type           动画类型
     * @param animationValue 动画参数值，{@code <=0} 则移除该类型动画
     * @param maxDuration    动画显示的最长时长，不超过字幕显示时长
     */
    public CaptionLiteObject setAnimation(@AnimationType int type, int animationValue, float maxDuration) {
        // Only types 1 and 2 are handled; any other type is logged and ignored, and a value of
        // zero or less removes that type. Otherwise a positive maxDuration is capped by the
        // current display length: a range of 2 to 5 with maxDuration 4 gives min(3, 4) = 3. A
        // maxDuration of zero or less only logs a warning, so set the timeline range before
        // calling this.
        if (type == 1 || type == 2) {
            if (animationValue <= 0) {
                mSimpleAnimationHashMap.remove(type);
            } else {
                if (maxDuration > 0) {
                    float duration = Math.min(getTimelineEnd() - getTimelineStart(), maxDuration);
                    (mSimpleAnimationHashMap).put(type, new SimpleAnimation(animationValue, duration, false));
                } else {
                    Log.w(TAG, "Set invalid animation ");
                }
            }
        } else {
            Log.w(TAG, "Set invalid animation, unsupport type:" + type);
        }
        return this;
    }

    /**
     * 获取指定类型的动画
     *
     * @param type 动画类型
     * @return {@link SimpleAnimation}, null if not exist
     */
    @Override
    public SimpleAnimation getAnimation(@AnimationType int type) {
        // Returns null when no animation of that type was stored, or when it was removed by a
        // value of zero or less.
        return mSimpleAnimationHashMap.get(type);
    }


    /**
     * 导入草稿,将素材文件复制到草稿目录
     */
    public CaptionLiteObject moveToDraft(String dstDir) {
        // Returns null when dstDir does not exist. If the path already contains dstDir as a
        // substring, a plain copy is returned without touching files. Otherwise the file is copied
        // into dstDir under its own name and the copy's mPath points there, so path /a/b.png with
        // dstDir /d gives /d/b.png.
        if (FileUtils.isExist(dstDir)) {
            if (getPath().contains(dstDir)) {
                return new CaptionLiteObject(this);
            }
            File dFile = new File(getPath());
            File nFile = new File(dstDir, dFile.getName());
            FileUtils.syncCopyFile(dFile, nFile, null);
            CaptionLiteObject newObj = new CaptionLiteObject(this);
            newObj.mPath = nFile.getAbsolutePath();
            return newObj;
        }
        return null;
    }


    @Override
    public void changeFilter(int filterType, float... filterParams) throws InvalidArgumentException {
        // Replaces all filters with one config built from filterType and filterParams. It reuses
        // the existing list instance, so a list already obtained from getFilterList sees the
        // change.
        if (mFilterList == null) {
            mFilterList = new ArrayList<>();
        } else {
            mFilterList.clear();
        }
        mFilterList.add(new VisualFilterConfig(filterType, filterParams));
    }


    /**
     * 该图片/字幕 设置一个滤镜
     */
    @Override
    public void changeFilter(VisualFilterConfig config) throws InvalidArgumentException {
        // A null config leaves the filter list empty rather than null.
        if (mFilterList == null) {
            mFilterList = new ArrayList<>();
        } else {
            mFilterList.clear();
        }
        if (null != config) {
            mFilterList.add(config);
        }
    }

    @Override
    public List<VisualFilterConfig> getFilterList() {
        // Returns the live internal list, which is null until one of the filter methods has run.
        return mFilterList;
    }

    /**
     * 該图片/字幕 设置一个滤镜组
     */
    @Override
    public void changeFilterList(List<VisualFilterConfig> filterConfigs) throws InvalidArgumentException {
        // Copies the given configs into this object's own list, and a null or empty argument just
        // clears it. The copy constructor relies on this to give each copy a separate filter list.
        if (mFilterList == null) {
            mFilterList = new ArrayList<>();
        } else {
            mFilterList.clear();
        }
        if (null != filterConfigs && filterConfigs.size() > 0) {
            mFilterList.addAll(filterConfigs);
        }
    }

    /**
     * Parcel entry point; all decoding, including the check for the legacy layout, happens in the
     * Parcel constructor.
     */
    public static final Creator<CaptionLiteObject> CREATOR = new Creator<CaptionLiteObject>() {
        @Override
        public CaptionLiteObject createFromParcel(Parcel in) {
            return new CaptionLiteObject(in);
        }

        @Override
        public CaptionLiteObject[] newArray(int size) {
            return new CaptionLiteObject[size];
        }
    };

    /**
     * 仅供内部使用,绑定引擎相关对象
     *
     * @hide
     */
    public void bindInternalObject(Object obj) {
        mBindInternalObject = obj;
    }

    /**
     * 仅供内部使用,绑定引擎相关对象
     *
     * @hide
     */
    public Object getBindInternalObject() {
        return mBindInternalObject;
    }


    public CaptionLiteObject copy() {
        return new CaptionLiteObject(this);
    }

    /**
     * Shares the simple-animation map and the frame list with the source, so later changes through
     * either object show in both. The animation list, filter list and corner points get new
     * containers, but the display rectangle, caption animation and list elements are taken by
     * reference. If changeFilterList throws InvalidArgumentException, it is only printed and the
     * copy keeps whatever filters were added.
     */
    public CaptionLiteObject(CaptionLiteObject oRsrc) {
        mFlipType = oRsrc.mFlipType;
        mSimpleAnimationHashMap = oRsrc.mSimpleAnimationHashMap;
        bAnimTypeByAnimationList = oRsrc.bAnimTypeByAnimationList;
        mFrameList = oRsrc.mFrameList;

        mPath = oRsrc.getPath();
        width = oRsrc.getWidth();
        height = oRsrc.getHeight();
        mStartTimeline = oRsrc.getTimelineStart();
        mEndTimeline = oRsrc.getTimelineEnd();
        showRectF = oRsrc.getShowRectF();
        mFadeIn = oRsrc.getFadeInTime();
        mFadeOut = oRsrc.getFadeOutTime();
        mCaptionAnimation = oRsrc.getCaptionAnimation();
        mAnimationObjectList = oRsrc.getAnimationList();
        mShowByRectF = oRsrc.isShowByRectF();
        if (oRsrc.mLt != null) {
            mLt = new PointF(oRsrc.mLt.x, oRsrc.mLt.y);
        }
        if (oRsrc.mRt != null) {
            mRt = new PointF(oRsrc.mRt.x, oRsrc.mRt.y);
        }
        if (oRsrc.mLb != null) {
            mLb = new PointF(oRsrc.mLb.x, oRsrc.mLb.y);
        }
        if (oRsrc.mRb != null) {
            mRb = new PointF(oRsrc.mRb.x, oRsrc.mRb.y);
        }

        angle = oRsrc.getAngle();
        mAppliedByMask = oRsrc.isAppliedByMask();
        try {
            changeFilterList(oRsrc.getFilterList());
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    private CaptionLiteObject() {
    }

    /**
     * Creates a caption with only a size; no path check is made and mPath stays null.
     */
    public CaptionLiteObject(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * 通过静态图片创建字幕
     *
     * @param filePath 文件路径
     * @param width    宽
     * @param height   高
     */
    public CaptionLiteObject(String filePath, int width, int height) {
        // A path is accepted when it is non-empty and either starts with "asset" or names an
        // existing file; anything else throws IllegalArgumentException.
        if (TextUtils.isEmpty(filePath) || !(filePath.startsWith("asset") || new File(filePath).exists())) {
            throw new IllegalArgumentException("Invalid subtitle path.");
        }
        this.mPath = filePath;
        this.width = width;
        this.height = height;
    }

    /**
     * 通过素材文件创建字幕,宽高取自素材
     *
     * @param context  Context
     * @param filePath 素材文件路径
     */
    public CaptionLiteObject(Context context, String filePath) {
        // Width and height are read from the loaded media, which must be a VisualM. The loaded
        // object is released on both the failure path and the success path.
        TimelineM resolve = EnhanceVideoEditor.loadMedia(context, filePath);
        if (resolve == null || !(resolve instanceof VisualM)) {
            if (resolve != null) {
                resolve.release();
            }
            throw new IllegalArgumentException("Invalid subtitle. path:" + filePath);
        }
        this.mPath = filePath;
        VisualM asset = (VisualM) resolve;
        width = asset.getWidth();
        height = asset.getHeight();
        resolve.release();
    }


    /**
     * Added modes to display rectangle area
     */
    public CaptionLiteObject setShowRectF(RectF showRectF) {
        // Stores a copy, so later changes to the caller's rectangle do not move the caption; it
        // does not switch back to rectangle mode after setShowPointFs.
        this.showRectF = new RectF(showRectF);
        return this;
    }


    /**
     * 该方法弃用;根据实际字幕在视频中的位置设置位置大小
     * Added modes to display rectangle area
     *
     * @param showRectF The location and size of the subtitles in the video
     * @deprecated use {@link #setShowRectF(RectF)}
     */
    @Deprecated
    public CaptionLiteObject setShowRectangle(RectF showRectF) {
        return setShowRectF(showRectF);
    }


    /**
     * The versioned layout is read when the first string equals the tag written by writeToParcel.
     * Version-gated fields come first and are read from the highest threshold down, matching the
     * write order, so a version 3 parcel starts with the frame list and then the angle. If the tag
     * does not match, the read position is restored and the legacy layout is parsed instead.
     */
    protected CaptionLiteObject(Parcel in) {
        String tag = "180724SubObj";
        int datePosition = in.dataPosition();
        if (tag.equals(in.readString())) {
            int objVerIndex = in.readInt();
            if (objVerIndex >= 6) {
                int type = in.readInt();
                // -1 decodes to null, mirroring writeToParcel.
                mFlipType = type != -1 ? FlipType.values()[type] : null;
            }
            if (objVerIndex >= 5) {
                in.readMap(mSimpleAnimationHashMap, getClass().getClassLoader());
            }
            if (objVerIndex >= 4) {
                bAnimTypeByAnimationList = in.readByte() != 0;
            }
            if (objVerIndex >= 3) {
                mFrameList = in.createTypedArrayList(IFrame.CREATOR);
            }
            if (objVerIndex >= 2) {
                angle = in.readInt();
            }
            mPath = in.readString();
            width = in.readInt();
            height = in.readInt();
            mStartTimeline = in.readFloat();
            mEndTimeline = in.readFloat();
            showRectF = in.readParcelable(RectF.class.getClassLoader());
            mFadeIn = in.readFloat();
            mFadeOut = in.readFloat();
            mCaptionAnimation = in.readParcelable(CaptionAnimation.class.getClassLoader());
            mFilterList = in.createTypedArrayList(VisualFilterConfig.CREATOR);
            mAppliedByMask = in.readByte() != 0;
            mShowByRectF = in.readByte() != 0;
            mLt = in.readParcelable(PointF.class.getClassLoader());
            mRt = in.readParcelable(PointF.class.getClassLoader());
            mLb = in.readParcelable(PointF.class.getClassLoader());
            mRb = in.readParcelable(PointF.class.getClassLoader());
            mAnimationObjectList = in.createTypedArrayList(AnimationObject.CREATOR);
        } else {
            in.setDataPosition(datePosition);
            readSupportParcel(in);
        }
    }

    @Deprecated
    private void readSupportParcel(Parcel in) {
        mPath = in.readString();
        width = in.readInt();
        height = in.readInt();
        mStartTimeline = in.readFloat();
        mEndTimeline = in.readFloat();
        showRectF = in.readParcelable(RectF.class.getClassLoader());
        mFadeIn = in.readFloat();
        mFadeOut = in.readFloat();
        in.readInt();
        in.readInt();
        mCaptionAnimation = in.readParcelable(CaptionAnimation.class.getClassLoader());
    }


    /**
     * 设置字幕的显示时间范围
     *
     * @param timelineStart 开始时间
     * @param timelineEnd   结束时间
     */
    public CaptionLiteObject setTimelineRange(float timelineStart, float timelineEnd) {
        // No order check is made: an end before the start gives a negative length, and
        // setAnimation would then take that as its duration cap.
        this.mStartTimeline = timelineStart;
        this.mEndTimeline = timelineEnd;
        return this;
    }

    /**
     * 获取字幕的显示起始时间
     */
    public float getTimelineStart() {
        return mStartTimeline;
    }


    public float getTimelineEnd() {
        return mEndTimeline;
    }

    public String getPath() {
        return mPath;
    }


    /**
     * 获得字幕在视频中的展示区域
     *
     * @return Return to rectangle display area position
     */
    public RectF getShowRectF() {
        return showRectF;
    }

    /**
     * 设置字幕的淡入淡出
     *
     * @param fadeInTime  淡入时间
     * @param fadeOutTime 淡出时间
     */
    public CaptionLiteObject setFadeInOut(float fadeInTime, float fadeOutTime) {
        this.mFadeIn = fadeInTime;
        this.mFadeOut = fadeOutTime;
        return this;
    }

    /**
     * 淡入时间
     */
    public float getFadeInTime() {
        return mFadeIn;
    }

    /**
     * Fade out time
     */
    public float getFadeOutTime() {
        return mFadeOut;
    }


    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * 获取动画效果的配置对象
     *
     * @see #setCaptionAnimation(CaptionAnimation)
     */
    public CaptionAnimation getCaptionAnimation() {
        return mCaptionAnimation;
    }

    /**
     * 设置字幕动画效果
     *
     * @param animation 必须是CaptionAnimation对象
     */
    CaptionLiteObject setCaptionAnimation(CaptionAnimation animation) {
        // A non-null animation switches the mode away from the animation list; null leaves the
        // mode flag unchanged.
        mCaptionAnimation = animation;
        if (null != mCaptionAnimation) {
            bAnimTypeByAnimationList = false;
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The reader gates fields at versions 2 through 6, so writing 6 means every gated field is
     * present. Raising VER must go with a matching gate in the Parcel constructor, placed at the
     * same position as the new write.
     */
    private static final int VER = 6;
    private static final String VER_TAG = "180724SubObj";

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly: tag, version, the gated
        // fields from the highest threshold down, then the base fields.
        dest.writeString(VER_TAG);
        dest.writeInt(VER);
        dest.writeInt(mFlipType == null ? -1 : mFlipType.ordinal());
        dest.writeMap(mSimpleAnimationHashMap);
        dest.writeByte((byte) (bAnimTypeByAnimationList ? 1 : 0));
        dest.writeTypedList(mFrameList);
        dest.writeInt(angle);
        dest.writeString(mPath);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeFloat(mStartTimeline);
        dest.writeFloat(mEndTimeline);
        dest.writeParcelable(showRectF, flags);
        dest.writeFloat(mFadeIn);
        dest.writeFloat(mFadeOut);
        dest.writeParcelable(mCaptionAnimation, flags);
        dest.writeTypedList(mFilterList);
        dest.writeByte((byte) (mAppliedByMask ? 1 : 0));
        dest.writeByte((byte) (mShowByRectF ? 1 : 0));
        dest.writeParcelable(mLt, flags);
        dest.writeParcelable(mRt, flags);
        dest.writeParcelable(mLb, flags);
        dest.writeParcelable(mRb, flags);
        dest.writeTypedList(mAnimationObjectList);
    }

    public boolean isAppliedByMask() {
        return mAppliedByMask;
    }

    public CaptionLiteObject setAppliedByMask(boolean appliedByMask) {
        mAppliedByMask = appliedByMask;
        return this;
    }


    @Override
    public boolean hasSimpleAnimation() {
        // True when the simple-animation map holds any entry, whether stored through setAnimation
        // or read from a parcel.
        return (mSimpleAnimationHashMap != null && mSimpleAnimationHashMap.size() > 0);
    }

    @Override
    public String toString() {
        return "CaptionLiteObject{" +
                "mCaptionAnimation=" + mCaptionAnimation +
                ", mPath='" + mPath + '\'' +
                ", mStartTimeline=" + mStartTimeline +
                ", mEndTimeline=" + mEndTimeline +
                ", showRectF=" + showRectF +
                ", mFadeIn=" + mFadeIn +
                ", mFadeOut=" + mFadeOut +
                ", mFilterList=" + mFilterList +
                ", mBindInternalObject=" + mBindInternalObject +
                ", mAppliedByMask=" + mAppliedByMask +
                ", mFrameList=" + mFrameList +
                ", mSimpleAnimationHashMap=" + mSimpleAnimationHashMap +
                ", mShowByRectF=" + mShowByRectF +
                ", mLt=" + mLt +
                ", mRt=" + mRt +
                ", mLb=" + mLb +
                ", mRb=" + mRb +
                ", bAnimTypeByAnimationList=" + bAnimTypeByAnimationList +
                ", mAnimationObjectList=" + mAnimationObjectList +
                '}';
    }

    /**
     * 获取逐帧序列播放的对象列表。
     *
     * @return return to list of frame sequence
     *
     */
    public List<IFrame> getFrameList() {
        // Returns the live list, which copies made by the copy constructor also share.
        return mFrameList;
    }


    /**
     * 是否根据区域方式显示
     *
     * @return 默认是true
     */
    public boolean isShowByRectF() {
        return mShowByRectF;
    }

    /**
     * 根据四个点显示;设置后不再按矩形区域显示
     */
    public CaptionLiteObject setShowPointFs(PointF lt, PointF rt, PointF lb, PointF rb) {
        // The points are stored by reference and display switches to point mode; no setter in this
        // class switches back to rectangle mode.
        mLt = lt;
        mRt = rt;
        mLb = lb;
        mRb = rb;
        mShowByRectF = false;
        return this;
    }

    public PointF getLt() {
        return mLt;
    }

    public PointF getRt() {
        return mRt;
    }

    public PointF getLb() {
        return mLb;
    }

    public PointF getRb() {
        return mRb;
    }


    public CaptionLiteObject setAngle(int angle){
        this.angle = angle;
        return this;
    }

    public int getAngle() {
        return angle;
    }

    /**
     * 增加动画
     *
     * @param animationObject {@link AnimationObject}
     */
    public CaptionLiteObject setAnimationList(List<AnimationObject> animationObject) {
        // Clears the current list in place, then copies in the given items. Only a non-empty
        // argument turns list mode on; a null or empty one empties the list but leaves the mode
        // flag as it was.
        if (null == mAnimationObjectList) {
            mAnimationObjectList = new ArrayList<>();
        } else {
            mAnimationObjectList.clear();
        }
        if (null != animationObject && animationObject.size() > 0) {
            bAnimTypeByAnimationList = true;
            mAnimationObjectList.addAll(animationObject);
        }
        return this;
    }

    public boolean isAnimTypeByAnimationList() {
        return bAnimTypeByAnimationList;
    }

    public List<AnimationObject> getAnimationList() {
        // Builds a new list on every call, so callers may modify it freely, though the
        // AnimationObject elements themselves are shared.
        return new ArrayList<>(mAnimationObjectList);
    }

}
