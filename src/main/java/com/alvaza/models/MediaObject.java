/*
 * Holds the editable description of one video or image clip for the editor: source path, trim and
 * timeline range, speed or speed curve, rotation, display and crop rectangles, audio, blending,
 * filters and animations. The Context constructor probes the file once through a temporary Clip to
 * fill type, duration, size and angle, then releases it. Setters keep state here and, when an
 * internal ImageObject, ImageObject list or AudioObject list has been bound, push the change
 * straight into those objects. Copies and persistence both go through one versioned Parcel layout,
 * so writeToParcel and readFromParcel must stay in lockstep.
 */
package com.alvaza.models;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.alvaza.AlvaZa;
import com.alvaza.annotation.AnimationType;
import com.alvaza.annotation.Keep;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InitializeException;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.Clip;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.MediaItem;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.utils.EditorUtils;
import com.alvaza.listener.ExtraDrawFrameListener;
import com.alvaza.models.internal.ExtMediaObject;
import com.alvaza.models.internal.SimpleAnimation;
import com.alvaza.models.internal.common.Copyable;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.aefragment.MediaHelper;
import com.alvaza.utils.aefragment.CoreConfigStore;
import com.alvaza.utils.aefragment.MediaRefresher;
import com.alvaza.utils.aefragment.AudioObjectFactory;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Base data class for editor <br/>
 * includes:<br/>1.parameter for all of data element in editor<br/>2.video/image
 * parameter<br/>3.build data for editor.<br/>
 * MediaObject(for public) holds an ExtMediaObject(for internal )<br/>Here is a
 * series of APIs
 */
@Keep
public class MediaObject implements Parcelable, MediaItem,
        VisualFilterInterface, Copyable<MediaObject> {

    /**
     * Full volume on the 0 to 100 scale that setMixFactor passes on to bound video and audio
     * objects.
     */
    public static final int DEFAULT_MIX_FACTOR = 100;
    private static final String TAG = "MediaObject";
    public final static float DEFAULT_ALPHA = 1.0f;
    /**
     * Format version written after VER_TAG; readFromParcel reads each block only when the stored
     * version is at least the one that introduced it, so a new field needs a bump here and a
     * matching guarded read.
     */
    private final static int VER = 18;
    /**
     * Marker written first by writeToParcel; a parcel that does not start with it is read as the
     * legacy layout, which has no versioned block.
     */
    private final static String VER_TAG = "181224mediaobj";
    /**
     * Rebuilds instances through the private Parcel constructor, which creates a fresh
     * ExtMediaObject before reading.
     */
    public static final Creator<MediaObject> CREATOR = new Creator<MediaObject>() {
        @Override
        public MediaObject createFromParcel(Parcel in) {
            return new MediaObject(in);
        }

        @Override
        public MediaObject[] newArray(int size) {
            return new MediaObject[size];
        }
    };
    /**
     * Not clamped by setMixFactor; the value is handed as is to bound VideoObject and AudioObject
     * instances.
     */
    private int mixFactor = DEFAULT_MIX_FACTOR; // 0 to 100
    /**
     * Linear playback speed that divides the trimmed duration in getDuration; ignored while a
     * speed curve is set, and setting it clears the curve.
     */
    private float mSpeed = 1.0f;
    private boolean mSpeedHoldPitch = false;
    private VisualFilterConfig.ChromaKey mChromaKey; // 可抠色
    private AspectRatioFitMode aspectRatioFitMode = AspectRatioFitMode.KEEP_ASPECTRATIO;// Default
    /**
     * User rotation, kept a multiple of 90 by setAngle and added to mOriginalAngle in
     * getAngleInternal.
     */
    private int mAngle = 0;// clockwise
    /**
     * Rotation read from the source clip; when it is 90 or 270, getWidth and getHeight swap mWidth
     * and mHeight.
     */
    private int mOriginalAngle = 0;
    /**
     * Normalised by setShowAngle and tested by checkIsLandRotate to decide whether the shown
     * aspect ratio is inverted.
     */
    private int mShowAngle = 0;// 显示方向，以逆时针为正方向
    private FlipType mFlipType = FlipType.FLIP_TYPE_NONE;
    /**
     * Values are copied in and out by setShowRectF and getShowRectF, so this instance is never
     * shared with callers.
     */
    private RectF mShowRectF = new RectF(); // 必须是相对于输出宽高的
    @Deprecated
    private transient RectF mClipRectF = new RectF(); // 必须是相对于输出宽高的
    /**
     * Crop area in integer coordinates; getClipRect hands out this live instance while
     * getClipRectF returns a copy.
     */
    private Rect mClipRect = new Rect();
    private boolean mAudioMute = false;
    /**
     * Id of the probing Clip, carried through parcels and copies.
     */
    private int mId = 0;
    /**
     * Full source length in seconds; still images get 3 by default and very short animated images
     * get 1.
     */
    private float mIntrinsicDuration = 0;
    private Object mTag = null;// Save any additional information in the future
    private float mAlpha = DEFAULT_ALPHA;// 图片alpha值,0.0 - 1.0
    private BlendFactorType mSrcFactor = BlendFactorType.BLEND_GL_SRC_ALPHA;
    private BlendFactorType mDstFactor = BlendFactorType.BLEND_GL_ONE_MINUS_SRC_ALPHA;
    private BlendEquationMode mMode = BlendEquationMode.EQUATION_GL_FUNC_ADD;
    /**
     * Null means no music filter; parcelled as -1 and sent as MUSIC_FILTER_NORMAL when pushed to a
     * bound video.
     */
    private MusicFilterType mMusicFilterType = null;
    private MusicFilterType.MusicReverbOption[] mEchoParam = null;
    private MusicFilterType.MusicReverbOption[] mReverbParam = null;
    /**
     * Only keeps a caller's value for MUSIC_FILTER_CUSTOM; every other filter choice resets it to
     * 0.5.
     */
    private float mPitch = 0.5F;
    /**
     * Chooses between mShowRectF and the four corner points; setShowRectF sets it true and
     * setShowPointFs sets it false.
     */
    private boolean mShowByRectF = true;
    /**
     * Filled by setEffectInfos through the internal object; getEffectInfos returns a copy.
     */
    private ArrayList<EffectInfo> mEffectInfos = null;
    // 移除仅图片默认动画效果，默认false 设置true 将移除
    private boolean clearImageDefaultAnimation = false;
    // 动态的图片，比如：MediaType.MEDIA_IMAGE_TYPE gif/webp
    private boolean isMotionImage = false;
    private float mAudioFadeIn = 0;// 单位s
    private float mAudioFadeOut = 0;// 单位s
    /**
     * Set by enableRepeat for videos only, or by the constructor for animated images shorter than
     * 0.1 s.
     */
    private boolean mEnableRepeat = false;
    /**
     * Lower-cased MIME from the probing Clip; the default remains only for no-arg instances and
     * parcels older than version 18.
     */
    private String mMime = "image/jpeg";
    private boolean mBackgroundVisiable = false;
    /**
     * setBackgroundFilterType only accepts FILTER_ID_GAUSSIAN_BLUR and FILTER_ID_DARK here.
     */
    private int mBackgroundFilterType = VisualFilterConfig.FILTER_ID_GAUSSIAN_BLUR;// 背景虚化类型
    private float mBackgroundFilterParam = 0.1f;// 背景虚化程度 范围 0-1。NaN代表无参数
    @Deprecated
    private List<AnimationObject> mAnimationObjects;
    /**
     * Keyed by animation type; setAnimation only stores the keys 1 and 2.
     */
    private HashMap<Integer, SimpleAnimation> mSimpleAnimationHashMap = new HashMap<Integer, SimpleAnimation>();
    /**
     * Output aspect ratio given at bind time and passed to MediaHelper.applyFilters; transient, so
     * copies start at 0 until bound again.
     */
    private transient float mOutputAspectRatio = 0;
    // 素材在时间轴的位置
    private float mTimelineFrom = 0f;
    private float mTimelineTo = 0f;
    /**
     * Per-media switch; isForceSWDecoder also returns true whenever the global AlvaZa flag is set.
     */
    private boolean mForceSWDecoder = false;
    /**
     * When non-empty, replaces mSpeed in getDuration; through setSpeed(List) every stored point
     * has a timeFactor within 0..1.
     */
    private List<SpeedCurvePoint> mSpeedCurvePoints;
    private float mDurationCurveSpeed;//运用 速度曲线效果之后的时长 包含变速
    /**
     * Noise suppression level 0 to 4, held as a byte to match its parcel slot.
     */
    private byte mMusicNsLevel;
    private boolean mIndependentMixFactor;
    /**
     * Live list returned by getFilterList; each changeFilter call clears it before adding, so
     * filters are replaced rather than accumulated.
     */
    private List<VisualFilterConfig> filterList;
    private BlendParameters mBlendParameters;
    private boolean mBlendEnabled;
    /**
     * Single bound internal object; bindImageObjectInternal and addBindedImageObjectInternal keep
     * at most one of this and mBindedImageList in use.
     */
    private transient ImageObject mBindedImageObject;
    private transient List<ImageObject> mBindedImageList;
    private MaskObject mMaskObject;
    /**
     * Corner points used when mShowByRectF is false; setShowPointFs stores the caller's instances
     * by reference.
     */
    private PointF mLt, mRt, mLb, mRb;
    /**
     * Final and transient: every constructor, including the parcel and copy paths, must create its
     * own ExtMediaObject bound to this instance.
     */
    private final transient ExtMediaObject mInternalObj;
    /**
     * Trim window inside the source in seconds; an end not greater than the start makes
     * getDurationNoneSpeed use the intrinsic duration instead.
     */
    private float mTrimStart;// in second
    private float mTrimEnd;
    private MediaType mMediaType;
    private boolean hasAudio;
    /**
     * Stored unrotated; getWidth and getHeight give the dimensions after the original angle.
     */
    private int mWidth;// save origin(not rotate model width)
    private int mHeight;

    /**
     * Audio objects bound by addBindedAudioObjectInternal; setMixFactor forwards volume to them
     * and cleanBindedImageObjectInternal drops them.
     */
    private transient List<AudioObject> mBindAEAudioList;


    private String mMediaPath;
    /**
     * Animation groups; setAnimationList replaces all of them with a single group.
     */
    private List<AnimationGroup> mAnimGroupList;


    /**
     * Leaves every media field at its default; applyMediaObjectParams is the protected way to fill
     * type, size, angle and duration.
     */
    public MediaObject() {
        mInternalObj = new ExtMediaObject(this);
    }

    /**
     * @param context   The Context
     * @param mediaPath video path or image path. image type support jpg/png/bmp
     * @throws InvalidArgumentException
     */
    public MediaObject(Context context, String mediaPath) throws InvalidArgumentException {
        // Probes the file with a temporary Clip; when the SDK is not yet initialized,
        // CoreConfigStore is initialized from the given Context first and an initialization
        // failure is rethrown as InvalidArgumentException.
        Clip obj = null;
        if (AlvaZa.isInitialized()) {
            obj = EnhanceVideoEditor.createClip(context, mediaPath);
        } else {
            try {
                CoreConfigStore.initialize(context);
                obj = EnhanceVideoEditor.createClip(context, mediaPath);
            } catch (InitializeException e) {
                e.printStackTrace();
                throw new InvalidArgumentException("AlvaZa.isInitialized() is false , " + mediaPath);
            }
        }
        int width;
        int height;
        int angle;
        try {
            if (obj == null) {
                throw new InvalidArgumentException(mediaPath
                        + " is not image or video");
            }
            mId = obj.getId();
            // The Clip duration divided by 1000 gives the seconds used throughout the class, and
            // the trim window starts as the whole source.
            mIntrinsicDuration = obj.getDuration() / 1000.0f;
            mTrimStart = 0.0f;
            mTrimEnd = mIntrinsicDuration;
            mMime = obj.getMime().toLowerCase();

            if (obj instanceof VideoObject) {
                mMediaType = MediaType.MEDIA_VIDEO_TYPE;
                // hasAudio is taken from the video clip's isKeepPitch result.
                hasAudio = ((VideoObject) obj).isKeepPitch();
            } else if (obj instanceof ImageObject) {
                mMediaType = MediaType.MEDIA_IMAGE_TYPE;
                isMotionImage = "image/gif".toLowerCase().equals(mMime);
                // Blending is switched on for gif, webp and png MIME types and for any path ending
                // in .webp.
                setBlendEnabled(isMotionImage || "image/webp".toLowerCase()
                        .equals(mMime) || "image/png".toLowerCase().equals(mMime)
                        || mediaPath.toLowerCase().endsWith(".webp"));
                // Animated gifs and .webp paths drop the default image animation.
                if (isMotionImage || mediaPath.toLowerCase().endsWith(".webp")) {
                    setClearImageDefaultAnimation(true);
                }
                if (isMotionImage) {
                    // An animated image reporting under 0.1 s, such as one with duration 0, gets 1
                    // s and repeats; mTrimEnd 0 makes getDurationNoneSpeed fall back to that 1 s.
                    if (mIntrinsicDuration < 0.1f) {
                        mEnableRepeat = true;
                        mIntrinsicDuration = 1f;
                        mTrimEnd = 0f;
                    }
                } else {
                    // 图片素材设置默认时长3秒
                    mIntrinsicDuration = 3f;
                    // With mTrimStart 0 and mTrimEnd 0 the trim span is 0, so getDurationNoneSpeed
                    // returns the 3 s intrinsic duration.
                    mTrimEnd = 0f;
                }
            } else {
                throw new InvalidArgumentException(mediaPath
                        + " is not image or video");
            }
            // Angle and size are read through the ImageObject view for both video and image clips;
            // a side of 0 or less rejects the media.
            angle = ((ImageObject) obj).getAngle();
            mOriginalAngle = angle;
            width = ((ImageObject) obj).getWidth();
            height = ((ImageObject) obj).getHeight();
            if (width <= 0 || height <= 0) {
                throw new InvalidArgumentException("invalid video or image");
            }
        } finally {
            // The probing Clip is released whether reading succeeds or throws; only the values
            // copied out of it are kept.
            if (obj != null) {
                obj.release();
            }
        }

        // Size, path and internal object are assigned only once probing has succeeded.
        mWidth = width;
        mHeight = height;
        mMediaPath = mediaPath;
        mInternalObj = new ExtMediaObject(this);
    }

    /**
     * Parcel path used by CREATOR.
     */
    private MediaObject(Parcel in) {
        mInternalObj = new ExtMediaObject(this);
        readFromParcel(in);
    }

    /**
     * Construction method for exterior cutting
     */
    public MediaObject(MediaObject belong) {
        // Deep-copies by writing the source into a scratch Parcel and reading it back; anything
        // outside the parcel layout, such as the bound objects, the output aspect ratio and a
        // non-Parcelable tag, is not carried over.
        mInternalObj = new ExtMediaObject(this);
        Parcel parcel = Parcel.obtain();
        belong.writeToParcel(parcel, 0);
        // Rewinds before reading, or readFromParcel would start past the written data.
        parcel.setDataPosition(0);
        readFromParcel(parcel);
        parcel.recycle();
    }

    /**
     * Uses the Context kept by CoreConfigStore.
     */
    public MediaObject(String mediaPath) throws InvalidArgumentException {
        this(CoreConfigStore.getContext(), mediaPath);
    }

    private void applyFilterChangedForInternalObject() {
        // Gathers the single bound object and the bound list into one list so filters reach every
        // internal object; with nothing bound the list is empty.
        final List<ImageObject> imageList = new ArrayList<>();
        if (mBindedImageObject != null) {
            imageList.add(mBindedImageObject);
        }
        if (mBindedImageList != null) {
            imageList.addAll(mBindedImageList);
        }
        MediaHelper.applyFilters(this, mOutputAspectRatio, imageList);
    }

    private void clearBindList() {
        // Empties and drops the list so a later add starts a new one.
        if (mBindedImageList != null) {
            mBindedImageList.clear();
            mBindedImageList = null;
        }
    }

    /**
     * Delegates to Clip.getClipSrcRect, which writes its result into the caller's rect.
     */
    public static void getClipSrcRect(int mWidth2, int mHeight2,
                                      float aspWh, Rect rect) {
        Clip.getClipSrcRect(mWidth2, mHeight2, aspWh, rect);
    }

    /**
     * Reuses the existing instance, so a list obtained earlier from getFilterList is emptied too.
     */
    private void initFilterList() {
        if (filterList == null) {
            filterList = new ArrayList<>();
        } else {
            filterList.clear();
        }
    }

    private void updateSpeedCurveData() {
        // The curve duration is computed from the trimmed, unsped length in whole milliseconds,
        // truncated by the long cast (a 2.5 s trim is passed as 2500), then turned back into
        // seconds; without a curve it is 0.
        if (mSpeedCurvePoints != null && mSpeedCurvePoints.size() > 0) {
            mDurationCurveSpeed = EditorUtils
                    .getCurveDuration(mSpeedCurvePoints,
                            (long) (getDurationNoneSpeed() * 1000)) / 1000f;
        } else {
            mDurationCurveSpeed = 0;
        }
    }

    /**
     * Null or invalid groups are ignored, but the list is still created, so getAnimGroupList
     * becomes non-null.
     */
    public MediaObject addAnimationGroup(AnimationGroup group) {
        if (null == mAnimGroupList) {
            mAnimGroupList = new ArrayList<>();
        }
        if (null != group && group.isValid()) {
            mAnimGroupList.add(group);
        }
        return this;
    }

    /**
     * 添加音乐效果内部使用
     *
     * @param audioObject
     */
    public void addBindedAudioObjectInternal(AudioObject audioObject) {
        // Nulls are ignored and the list is created on first use.
        if (null == audioObject) {
            return;
        }
        if (null == mBindAEAudioList) {
            mBindAEAudioList = new ArrayList<>();
        }
        mBindAEAudioList.add(audioObject);
    }


    /**
     * 添加画中画效果内部使用
     *
     * @param object
     * @param aspWh
     */
    public void addBindedImageObjectInternal(ImageObject object, float aspWh) {
        // Appends to the bound list and drops any single bound object; the aspect ratio is passed
        // through MediaHelper.round with 2 before being stored. Unlike bindImageObjectInternal,
        // filters are not reapplied here.
        if (null == object) {
            return;
        }
        if (null == mBindedImageList) {
            mBindedImageList = new ArrayList<>();
        }
        mBindedImageList.add(object);
        aspWh = MediaHelper.round(aspWh, 2);
        mOutputAspectRatio = aspWh;
        mBindedImageObject = null;
    }

    /**
     * Lets subclasses set type, size, original angle and duration directly, without the Context
     * probe.
     */
    protected final void applyMediaObjectParams(MediaType mediaType,
                                                float duration, int width, int height, int originalAngle) {
        mMediaType = mediaType;
        mWidth = width;
        mHeight = height;
        mOriginalAngle = originalAngle;
        mIntrinsicDuration = duration;
    }

    /**
     * 内部设置自身
     *
     * @param object
     * @param aspWh
     */
    public void bindImageObjectInternal(ImageObject object, float aspWh) {
        // A non-null object replaces any bound list, while null clears only the single binding;
        // filters are then reapplied to whatever remains bound and the internal object is
        // notified.
        mBindedImageObject = object;
        aspWh = MediaHelper.round(aspWh, 2);
        mOutputAspectRatio = aspWh;
        if (mBindedImageObject != null) {
            clearBindList();
        }
        applyFilterChangedForInternalObject();
        mInternalObj.notifyBindChanged();
    }

    @Override
    public void changeFilter(int id, float... param)
            throws InvalidArgumentException {
        // Clears the list first, so this sets exactly one filter, which is applied to the bound
        // objects at once.
        initFilterList();
        filterList.add(new VisualFilterConfig(id, param));
        applyFilterChangedForInternalObject();
    }

    @Override
    public void changeFilter(VisualFilterConfig visualFilterConfig)
            throws InvalidArgumentException {
        // A null config leaves the filter list empty, which removes all filters.
        initFilterList();
        if (visualFilterConfig != null) {
            filterList.add(visualFilterConfig);
        }
        applyFilterChangedForInternalObject();
    }

    @Override
    public void changeFilterList(List<VisualFilterConfig> visualFilterConfigList)
            throws InvalidArgumentException {
        // Replaces the list with the non-null entries of the argument; null input clears all
        // filters.
        initFilterList();
        if (visualFilterConfigList != null) {
            VisualFilterConfig visualFilterConfig;
            int size = visualFilterConfigList.size();
            for (int i = 0; i < size; i++) {
                visualFilterConfig = visualFilterConfigList.get(i);
                if (visualFilterConfig != null) {
                    filterList.add(visualFilterConfig);
                }
            }
        }
        applyFilterChangedForInternalObject();
    }

    /**
     * Treats show angles within 45 degrees of 90 or 270 as sideways: 60 gives true, 30 gives
     * false, and 315 gives true since |315 - 270| is 45.
     */
    public boolean checkIsLandRotate() {
        int realAngle = getShowAngle() % 360;
        if (Math.abs(realAngle - 90) <= 45
                || Math.abs(realAngle - 270) <= 45) {
            realAngle = 90;
        } else {
            realAngle = 0;
        }
        return realAngle == 90;
    }

    /**
     * 图片查找素材后 内部释放自身
     */
    public void cleanBindedImageObjectInternal() {
        // Drops every binding, audio included, and resets the output aspect ratio to 0 so the next
        // bind supplies a new one.
        if (null != mBindAEAudioList) {
            mBindAEAudioList.clear();
            mBindAEAudioList = null;
        }
        clearBindList();
        mBindedImageObject = null;
        mOutputAspectRatio = 0;
    }

    /**
     * Always leaves a non-null, empty list, which setAnimationList relies on before adding.
     */
    public MediaObject clearAnimationGroup() {
        if (null == mAnimGroupList) {
            mAnimGroupList = new ArrayList<>();
        } else {
            mAnimGroupList.clear();
        }
        return this;
    }

    /**
     * Same parcel round trip as the copy constructor.
     */
    public MediaObject copy() {
        return new MediaObject(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * enable repeat, default false. this effect only valid for video, not gif image.
     *
     * @param enable, true enable repeat
     */
    public void enableRepeat(boolean enable) {
        // Ignored for images; animated images only get repeat from the constructor.
        if (getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            // check media type
            mEnableRepeat = enable;
        }
    }

    public float getAlpha() {
        return mAlpha;
    }

    public int getAngle() {
        return mAngle;
    }

    /**
     * 角度+内部角度
     *
     * @return
     */
    public int getAngleInternal() {
        // Plain sum without normalising; 270 plus 90 gives 360.
        return mAngle + mOriginalAngle;
    }

    public List<AnimationGroup> getAnimGroupList() {
        return mAnimGroupList;
    }

    @Override
    public SimpleAnimation getAnimation(final @AnimationType int type) {
        // Returns null for types never set or removed by setAnimation.
        return mSimpleAnimationHashMap.get(type);
    }

    public AspectRatioFitMode getAspectRatioFitMode() {
        return aspectRatioFitMode;
    }

    public float getAudioFadeIn() {
        return mAudioFadeIn;
    }

    /**
     * get audio fade out
     */
    public float getAudioFadeOut() {
        return mAudioFadeOut;
    }

    public float getBackgroundFilterParam() {
        return mBackgroundFilterParam;
    }

    public int getBackgroundFilterType() {
        return mBackgroundFilterType;
    }

    public ImageObject getBindedImageObject() {
        return mBindedImageObject;
    }

    public BlendFactorType getBlendDstFactor() {
        return mDstFactor;
    }

    public BlendEquationMode getBlendMode() {
        return mMode;
    }

    public BlendParameters getBlendParameters() {
        return mBlendParameters;
    }

    public BlendFactorType getBlendSrcFactor() {
        return mSrcFactor;
    }

    public VisualFilterConfig.ChromaKey getChromaKey() {
        return mChromaKey;
    }

    /**
     * 获取裁剪矩形
     *
     * @return
     */
    public Rect getClipRect() {
        // Returns the stored instance, so changes to it alter the crop directly.
        return mClipRect;
    }

    /**
     * 获取裁剪矩形
     *
     * @return
     */
    public RectF getClipRectF() {
        // A copy, so changes to the result do not reach the stored crop.
        return new RectF(mClipRect);
    }

    /**
     * Get the core API video display area.
     *
     * @return RectF
     */
    public RectF getCoreShowRectF() {
        return mInternalObj.getCoreShowRectF();
    }

    /**
     * @return video current position, image no use
     */
    public float getCurrentPosition() {
        // Only a video bound to a VideoObject has a position; its milliseconds are divided by
        // 1000, and every other case yields NaN.
        if (getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            if (mBindedImageObject instanceof VideoObject) {
                return ((VideoObject) mBindedImageObject).getCurrentPosition() / 1000f;
            }
        }
        return Float.NaN;
    }

    @Override
    public float getDisAspectRatio(float asp) {
        float ret = 0;
        if (!mShowRectF.isEmpty()
                && (mShowRectF.width() != mShowRectF.height() || mShowRectF
                .width() != 1)) {
            ret = mShowRectF.width() / mShowRectF.height();
        } else if (!mClipRect.isEmpty()) {
            ret = mClipRect.width() / (mClipRect.height() + 0.0f);
        } else if (getWidth() != 0 && getHeight() != 0) {
            if (getAngle() % 180 != 0) {
                ret = (float) getHeight() / getWidth();
            } else {
                ret = (float) getWidth() / getHeight();
            }
        } else {
            ret = asp;
        }
        return MediaHelper.round(ret, 2);
    }

    /**
     * get the media duration. less than Trim duration; and depend on set speed.
     * <p>
     * 素材在时间轴上的时长。小于等于Trim的时长。依赖变速
     *
     * @return
     */
    public float getDuration() {
        // With a curve the cached mDurationCurveSpeed is used, so updateSpeedCurveData must have
        // run after trim changes; otherwise trim length over speed, so a 2 to 8 s trim at speed 2
        // gives 3 s. A speed of 0 gives an infinite float.
        float duration;
        if (mSpeedCurvePoints != null && mSpeedCurvePoints.size() > 0) {
            duration = mDurationCurveSpeed;
        } else {
            duration = getDurationNoneSpeed() / mSpeed;
        }
        return duration;
    }

    /**
     * get the duration of trimmed media(no depend on speed)<br/>
     * 获取设置了Trim后的媒体时长，不依赖变速
     *
     * @return
     */
    public float getDurationNoneSpeed() {
        // A NaN or non-positive span, as images get from mTrimEnd 0, falls back to the intrinsic
        // duration; a 0 to 0 trim with intrinsic 3 returns 3.
        float duration = mTrimEnd - mTrimStart;
        if (Float.isNaN(duration) || duration <= 0) {
            duration = getIntrinsicDuration();
        }
        return duration;
    }

    public MusicFilterType.MusicReverbOption[] getEchoParam() {
        return mEchoParam;
    }

    /**
     * get the {@link EffectInfo}
     *
     * @return a {@link EffectInfo} list
     */
    public ArrayList<EffectInfo> getEffectInfos() {
        // Returns a fresh list so callers cannot change the stored effects.
        ArrayList<EffectInfo> list = new ArrayList<EffectInfo>();
        if (mEffectInfos != null) {
            list.addAll(mEffectInfos);
        }
        return list;
    }

    @Override
    public List<VisualFilterConfig> getFilterList() {
        // Creates an empty list on first use and returns the live instance, which writeToParcel
        // also writes.
        if (filterList == null) {
            initFilterList();
        }
        return filterList;
    }

    public FlipType getFlipType() {
        return mFlipType;
    }

    /**
     * 媒体高度
     *
     * @return 高
     */
    public int getHeight() {
        // Reports size after the source rotation: with mWidth 1920, mHeight 1080 and original
        // angle 90, getHeight is 1920 and getWidth is 1080.
        if (mOriginalAngle % 180 == 0) {
            return mHeight;
        } else {
            return mWidth;
        }
    }

    /**
     * 媒体原始大小
     *
     * @return 高
     */
    public int getHeightInternal() {
        return mHeight;
    }

    /**
     * get the id. no save
     *
     * @return the id
     */
    public int getId() {
        return mId;
    }

    public ExtMediaObject getInternalObj() {
        return mInternalObj;
    }

    public float getIntrinsicDuration() {
        return mIntrinsicDuration;
    }

    /**
     * 素材在轴上 最终显示的时长
     *
     * @return
     */
    public float getLineDuration() {
        // Rounds the timeline span half-up to 3 decimals through BigDecimal; from 1.0 to 3.33333
        // gives 2.333.
        float duration = mTimelineTo - mTimelineFrom;
        BigDecimal b = new BigDecimal(duration);
        duration = b.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        return duration;
    }

    public MaskObject getMaskObject() {
        return mMaskObject;
    }

    /**
     * get media path.
     *
     * @return the path of media
     */
    public String getMediaPath() {
        return mMediaPath;
    }

    public MediaType getMediaType() {
        return mMediaType;
    }

    public String getMime() {
        return mMime;
    }

    /**
     * @return the volume factor (0 to 100)
     */
    public int getMixFactor() {
        return mixFactor;
    }

    public MusicFilterType getMusicFilterType() {
        return mMusicFilterType;
    }

    /**
     * @return 降噪级别
     */
    public int getMusicNsLevel() {
        return mMusicNsLevel;
    }

    /**
     * 素材原始角度
     *
     * @return
     */
    public int getOriginalAngle() {
        return mOriginalAngle;
    }

    public float getOutputAspectRatio() {
        return mOutputAspectRatio;
    }

    public float getPitch() {
        return this.mPitch;
    }

    public MusicFilterType.MusicReverbOption[] getReverbParam() {
        return mReverbParam;
    }

    /**
     * 显示角度
     *
     * @return
     */
    public int getShowAngle() {
        return mShowAngle;
    }

    /**
     * 宽/高
     *
     * @return
     */
    public float getShowAsp() {
        // Inverts the source ratio when the show angle is sideways; 1920x1080 shown at 90 gives
        // 1080 / 1920 = 0.5625.
        float srcAsp = getSrcAsp();
        if (this.checkIsLandRotate()) {
            srcAsp = 1 / srcAsp;
        }
        return srcAsp;
    }

    /**
     * @param lt 左上角
     * @param rt 右上角
     * @param lb 左下角
     * @param rb 右下角
     * @return
     */
    public MediaObject getShowPointFs(PointF lt, PointF rt, PointF lb, PointF rb) {
        // Copies the stored corners into the caller's points; a point whose stored corner is null
        // is left unchanged.
        if (null != mLt) {
            lt.set(mLt);
        }
        if (null != mRt) {
            rt.set(mRt);
        }
        if (null != mLb) {
            lb.set(mLb);
        }
        if (null != mRb) {
            rb.set(mRb);
        }
        return this;
    }

    /**
     * 显示区域
     *
     * @return
     */
    public RectF getShowRectF() {
        // Returns a copy; mShowRectF itself changes only through setShowRectF and readFromParcel.
        return new RectF(mShowRectF);
    }

    /**
     * 获取变速值
     *
     * @return
     */
    public float getSpeed() {
        return mSpeed;
    }

    public List<SpeedCurvePoint> getSpeedCurvePoints() {
        // A copy, empty when no curve is set, so callers never get null.
        if (mSpeedCurvePoints != null) {
            return new ArrayList<>(mSpeedCurvePoints);
        } else {
            return new ArrayList<>();
        }
    }

    public boolean getSpeedHoldPitch() {
        return mSpeedHoldPitch;
    }

    public float getSrcAsp() {
        // Uses the rotated dimensions in float division; a zero height gives an infinite or NaN
        // ratio.
        return (float) getWidth() / getHeight();
    }

    /**
     * 标签
     *
     * @return
     */
    public Object getTag() {
        return mTag;
    }

    public float getTimelineFrom() {
        return mTimelineFrom;
    }

    public float getTimelineTo() {
        return mTimelineTo;
    }

    /**
     * get end time stamp<br/> in second
     *
     * @return the end time stamp
     */
    public float getTrimEnd() {
        return mTrimEnd;
    }

    /**
     * get start time stamp<br/> in second
     *
     * @return the start time stamp
     */
    public float getTrimStart() {
        return mTrimStart;
    }

    /**
     * 媒体宽度
     *
     * @return 宽
     */
    public int getWidth() {
        // Counterpart of getHeight: swaps in mHeight for original angles of 90 or 270.
        if (mOriginalAngle % 180 == 0) {
            return mWidth;
        } else {
            return mHeight;
        }
    }

    /**
     * 媒体原始大小
     *
     * @return 宽
     */

    public int getWidthInternal() {
        return mWidth;
    }

    /**
     * @return true have Appear_animation or Disappear_animation
     * will override default animation
     */
    public boolean hasScreenAnimation() {
        // Checks only types 1 and 2, the only keys setAnimation accepts.
        if (hasSimpleAnimation()) {
            SimpleAnimation s = getAnimation(1);
            if (s != null && s.isScreen()) {
                return true;
            }
            s = getAnimation(2);
            if (s != null && s.isScreen()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasSimpleAnimation() {
        return mSimpleAnimationHashMap != null
                && mSimpleAnimationHashMap.size() > 0;
    }

    public boolean isAudioMute() {
        return mAudioMute;
    }

    public boolean isBackgroundVisiable() {
        return mBackgroundVisiable;
    }

    public boolean isBlendEnabled() {
        return mBlendEnabled;
    }

    public boolean isClearImageDefaultAnimation() {
        return clearImageDefaultAnimation;
    }

    public boolean isEnableRepeat() {
        return mEnableRepeat;
    }

    /**
     * If true, use thr software soft decoder
     *
     * @return isOpen
     */
    public boolean isForceSWDecoder() {
        // The global AlvaZa setting overrides the per-media flag.
        if (AlvaZa.isForceSWDecoder()) {
            return true;
        }
        return mForceSWDecoder;
    }

    /**
     * 是否有原始音频
     *
     * @return
     */
    public boolean isHasAudio() {
        return hasAudio;
    }

    public boolean isIndependentMixFactor() {
        return mIndependentMixFactor;
    }

    /**
     * default motion image is not infinite repeated . this effect only valid for
     * gif image, not video.
     *
     * @return true is motion image
     */
    public boolean isMotionImage() {
        return isMotionImage;
    }

    public boolean isShowByRectF() {
        return mShowByRectF;
    }

    public MediaObject moveToDraft(String destDir) {
        // Returns null when the destination directory does not exist; a path that already contains
        // destDir is only copied, not moved.
        if (FileUtils.isExist(destDir)) {
            if (mMediaPath.contains(destDir)) {
                return copy();
            }
            File copy, dstFile;
            // Content URIs are resolved to a file path first; either way the file keeps its name
            // inside destDir.
            if (MiscUtils.isUri(mMediaPath)) {
                Uri uri = Uri.parse(mMediaPath);
                String f = MediaHelper.getPathFromUri(CoreConfigStore.getContext(), uri, null,
                        null);
                copy = new File(f);
                dstFile = new File(destDir, copy.getName());
            } else {
                copy = new File(mMediaPath);
                dstFile = new File(destDir, copy.getName());
            }
            // Copies the file synchronously before building the result; the returned copy points
            // at the new file while this object keeps its old path.
            FileUtils.syncCopyFile(copy, dstFile, null);
            MediaObject ret = copy();
            ret.mMediaPath = dstFile.getAbsolutePath();
            return ret;
        }

        return null;
    }

    protected void readFromParcel(Parcel in) {
        // Remembers the start so a parcel without the version tag can be rewound and read as the
        // legacy layout.
        int o = in.dataPosition();
        String tag = in.readString();
        int vver = 0;
        // Versioned block: fields are read newest first, each guarded by the version that added
        // it, mirroring the order writeToParcel uses at VER.
        if (VER_TAG.equals(tag)) {
            vver = in.readInt();
            if (vver >= 18) {
                mMime = in.readString();
            }
            if (vver >= 17) {
                mChromaKey = in
                        .readParcelable(VisualFilterConfig.ChromaKey.class
                                .getClassLoader());
            }
            if (vver >= 16) {
                mClipRect = in.readParcelable(Rect.class.getClassLoader());
            }
            if (vver >= 15) {
                // Version 15 added the pitch flag, curve points and cached curve duration
                // together; the cache is read back rather than recomputed.
                mSpeedHoldPitch = in.readInt() == 1;
                mSpeedCurvePoints = new ArrayList<>();
                in.readTypedList(mSpeedCurvePoints, SpeedCurvePoint.CREATOR);
                mDurationCurveSpeed = in.readFloat();
            }
            if (vver >= 14) {
                mMusicNsLevel = in.readByte();
            }
            if (vver >= 13) {
                in.readMap(mSimpleAnimationHashMap, getClass().getClassLoader());
            }
            if (vver >= 11) {
                mBlendEnabled = in.readInt() == 1;
                // Enums are stored by ordinal, so reordering BlendFactorType or BlendEquationMode
                // would change the meaning of stored values.
                mSrcFactor = BlendFactorType.values()[in.readInt()];
                mDstFactor = BlendFactorType.values()[in.readInt()];
                mMode = BlendEquationMode.values()[in.readInt()];
            }
            if (vver >= 10) {
                // A null byte array means no BlendParameters and leaves the field unchanged.
                byte[] byteArray = in.createByteArray();
                if (byteArray != null) {
                    mBlendParameters = BlendParameters.unmarshall(byteArray, 0,
                            byteArray.length);
                }
            }
            if (vver >= 9) {
                mShowAngle = in.readInt();
            }
            if (vver >= 8) {
                mAudioFadeIn = in.readFloat();
                mAudioFadeOut = in.readFloat();
            }
            if (vver >= 7) {
                isMotionImage = in.readByte() == 1;
            }
            if (vver >= 6) {
                // Parcelable arrays come back typed as Parcelable[], so they are copied into
                // MusicReverbOption arrays; null keeps the previous value.
                Parcelable[] p = in
                        .readParcelableArray(MusicFilterType.MusicReverbOption.class
                                .getClassLoader());
                if (p != null) {
                    mEchoParam = Arrays.copyOf(p, p.length, MusicFilterType.MusicReverbOption[].class);
                }
                p = in.readParcelableArray(MusicFilterType.MusicReverbOption.class
                        .getClassLoader());
                if (p != null) {
                    mReverbParam = Arrays.copyOf(p, p.length, MusicFilterType.MusicReverbOption[].class);
                }
            }
            if (vver >= 5) {
                mPitch = in.readFloat();
            }
            if (vver >= 4) {
                mEnableRepeat = in.readByte() == 1;
            }
            if (vver >= 3) {
                clearImageDefaultAnimation = in.readByte() == 1;
            }
            if (vver >= 2) {
                int i = in.readInt();
                // -1 stands for a null filter type.
                mMusicFilterType = i == -1 ? null : MusicFilterType.values()[i];
            }
            // Note: mEffectInfos is here
            ArrayList<EffectInfo> list = in
                    .createTypedArrayList(EffectInfo.CREATOR);
            if (list != null) {
                setEffectInfos(list);
                list.clear();
            }
        } else {
            // The legacy layout has no versioned block: effects are dropped and reading restarts
            // at the remembered position.
            mEffectInfos = null;
            in.setDataPosition(o);
        }
        // Common layout shared by tagged and legacy parcels; its order must match the second half
        // of writeToParcel exactly.
        mMediaPath = in.readString();
        mTrimStart = in.readFloat();
        mTrimEnd = in.readFloat();
        hasAudio = in.readByte() != 0;
        mixFactor = in.readInt();
        mSpeed = in.readFloat();
        int i = in.readInt();
        // -1 restores a null fit mode, as it does for flip type and media type below.
        setAspectRatioFitMode(i == -1 ? null : AspectRatioFitMode.values()[i]);
        mAngle = in.readInt();
        mOriginalAngle = in.readInt();
        i = in.readInt();
        mFlipType = i == -1 ? null : FlipType.values()[i];
        mShowRectF = in.readParcelable(RectF.class.getClassLoader());
        mClipRectF = in.readParcelable(RectF.class.getClassLoader());

        mWidth = in.readInt();
        mHeight = in.readInt();
        i = in.readInt();
        mMediaType = i == -1 ? null : MediaType.values()[i];
        mAudioMute = in.readByte() != 0;
        mId = in.readInt();
        mIntrinsicDuration = in.readFloat();
        mTimelineFrom = in.readFloat();
        mTimelineTo = in.readFloat();
        mAlpha = in.readFloat();
        // From version 12 filters are a generic list matching writeList; older parcels stored a
        // typed list.
        if (vver >= 12) {
            filterList = new ArrayList<VisualFilterConfig>();
            in.readList(filterList, VisualFilterConfig.class.getClassLoader());
        } else {
            List<VisualFilterConfig> tmp = in
                    .createTypedArrayList(VisualFilterConfig.CREATOR);
            filterList = tmp;
        }

        mAnimationObjects = in.createTypedArrayList(AnimationObject.CREATOR);

        // Only Parcelable tags survive, because writeToParcel writes null for anything else.
        mTag = in.readParcelable(getClass().getClassLoader());
        mMaskObject = in.readParcelable(MaskObject.class.getClassLoader());

        mLt = in.readParcelable(PointF.class.getClassLoader());
        mRt = in.readParcelable(PointF.class.getClassLoader());
        mLb = in.readParcelable(PointF.class.getClassLoader());
        mRb = in.readParcelable(PointF.class.getClassLoader());
        mShowByRectF = in.readByte() != 0;
        mBackgroundVisiable = in.readByte() != 0;
        mBackgroundFilterType = in.readInt();
        mBackgroundFilterParam = in.readFloat();
        mAnimGroupList = in.createTypedArrayList(AnimationGroup.CREATOR);
    }

    /**
     * Hands this object and both kinds of binding to MediaRefresher.
     */
    public void refresh() {
        MediaRefresher.refreshMedia(this, mBindedImageObject, mBindedImageList);
    }

    /**
     * inner usage. set alpha for MediaObject. <br/>内部使用<br/>用于设置图片的alpha,
     *
     * @param alpha 0.0 - 1.0
     * @return {@link MediaObject}
     */
    public MediaObject setAlpha(float alpha) {
        // Clamps into 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0. In a group, alpha goes to the
        // group unless it is locked; otherwise to the single bound object or, only when there is
        // none, to each object in the bound list, each marked dirty.
        alpha = Math.min(1.0f, Math.max(0f, alpha));
        this.mAlpha = alpha;
        MGroup mGroup = mInternalObj.getGroup();
        if (mGroup != null) {
            if (!mInternalObj.isGroupLocked()) {
                MediaHelper.applyAlphaToGroup(this, mGroup);
                mGroup.setDirty(true);
            }
        } else {
            if (mBindedImageObject != null) {
                MediaHelper.applyAlphaToImage(this, mBindedImageObject);
                mBindedImageObject.setDirty(true);
            } else if (mBindedImageList != null) {
                int size = mBindedImageList.size();
                for (int i = 0; i < size; i++) {
                    ImageObject object = mBindedImageList.get(i);
                    MediaHelper.applyAlphaToImage(this, object);
                    object.setDirty(true);
                }
            }
        }
        return this;
    }

    /**
     * set the rotate the angle.<br/> default is 0
     *
     * @param angle 0, 90, 180, 270 +- 360*n valid, others is invalid. and angle is
     *              clockwise
     * @return the {@link MediaObject}
     */
    public MediaObject setAngle(int angle) {
        // Other angles are ignored without notice; values from -360 upward are normalised into
        // 0..359, so -90 gives 270 and 450 gives 90.
        if ((angle % 90) == 0)
            mAngle = (angle + 360) % 360;
        return this;
    }

    /**
     * Set the effect template. Persistable.<br/>设置媒体的特效模板
     *
     * @param animType AnimationType
     * @param id       Template of basic ID
     * @param duration Effect duration (if it is greater than media, then take media
     *                 duration)
     * @return the {@link MediaObject}
     */
    public MediaObject setAnimation(final @AnimationType int animType, int id,
                                    float duration) {
        return setAnimation(animType, id, false, duration);
    }

    /**
     * Set the effect of video template, used for full screen or partial
     *
     * @param animType    AnimationType
     * @param basicId     Template of basic ID
     * @param isEraseMode erase mode
     * @param d           Effect duration (if it is greater than media,
     *                    then take media time)
     * @return MediaObject
     */
    public MediaObject setAnimation(final @AnimationType int animType, int basicId,
                                    boolean isEraseMode, float d) {
        // Only types 1 and 2 are accepted; a basicId of 0 or less removes the animation and a
        // non-positive duration is only logged.
        if (animType != 1 && animType != 2) {
            Log.w(TAG, "Set invalid animation, unsupport type:" + animType);
            return this;
        }
        if (basicId <= 0) {
            mSimpleAnimationHashMap.remove(animType);
        } else if (d > 0) {
            // The duration is capped by getDuration at this moment, so 5 s on a 3 s clip stores 3;
            // later speed or trim changes do not cap it again.
            mSimpleAnimationHashMap.put(animType, new SimpleAnimation(basicId,
                    Math.min(getDuration(), d), isEraseMode));
        } else {
            Log.w(TAG, "Set invalid animation ");
        }
        return this;
    }

    /**
     * @param animatemask
     * @param id
     * @param d
     */
    public Object setAnimation_2(final @AnimationType int animatemask, int id,
                                 float d) {
        // Returns this object typed as Object.
        return setAnimation(animatemask, id, d);
    }

    /**
     * Add effect list, only valid for editting.<br/>添加特效
     *
     * @param list a collection of animation
     * @return the {@link MediaObject}
     */
    public MediaObject setAnimationList(List<AnimationObject> list) {
        // Replaces every animation group with one group built from the list; an empty or null list
        // leaves no groups.
        clearAnimationGroup();
        if (null != list && list.size() > 0) {
            mAnimGroupList.add(new AnimationGroup(list));
        }
        return this;
    }

    /**
     * @param list
     */
    public Object setAnimationList_2(List list) {
        // The raw list is passed unchecked to setAnimationList.
        return setAnimationList(list);
    }

    /**
     * set an image in a format other than the video width to high when fitted.
     *
     * @param ratio default is {@link AspectRatioFitMode#KEEP_ASPECTRATIO}
     */
    public void setAspectRatioFitMode(AspectRatioFitMode ratio) {
        this.aspectRatioFitMode = ratio;
    }

    /**
     * Audio clip set the fade duration
     * <p/>
     * may be no effect. <br/>may be no audio:GIF/IMG/VIDEO no audio.
     *
     * @param audioFadeIn if less than 0 , disable the effect
     */
    public void setAudioFadeIn(float audioFadeIn) {
        // Stores seconds, then sends both fade values through MiscUtils.s2ms to a bound video and
        // marks it dirty; images and unbound objects only keep the value.
        this.mAudioFadeIn = audioFadeIn;
        if (mBindedImageObject instanceof VideoObject) {
            ((VideoObject) mBindedImageObject).setAudioFade(
                    MiscUtils.s2ms(this.mAudioFadeIn),
                    MiscUtils.s2ms(mAudioFadeOut));
            mBindedImageObject.setDirty(true);
        }
    }

    /**
     * Audio clip settings fade out duration
     * <p/>
     * may be no effect. <br/>may be no audio:GIF/IMG/VIDEO no audio.
     *
     * @param audioFadeOut if less than 0 , disable the effect
     */
    public void setAudioFadeOut(float audioFadeOut) {
        // Like setAudioFadeIn, both values are resent so the bound video always has the current
        // pair.
        this.mAudioFadeOut = audioFadeOut;
        if (mBindedImageObject instanceof VideoObject) {
            ((VideoObject) mBindedImageObject).setAudioFade(
                    MiscUtils.s2ms(mAudioFadeIn),
                    MiscUtils.s2ms(mAudioFadeOut));
            mBindedImageObject.setDirty(true);
        }
    }

    /**
     * Only stored; no bound object is updated here.
     */
    public MediaObject setAudioMute(boolean mute) {
        this.mAudioMute = mute;
        return this;
    }

    /**
     * Set background virtualization types {@link VisualFilterConfig#FILTER_ID_GAUSSIAN_BLUR}
     *
     * @param type setBackgroundFilterParam default
     * @return the MediaObject
     */
    public MediaObject setBackgroundFilterType(int type) {
        // NaN marks the parameter as absent.
        return setBackgroundFilterType(type, Float.NaN);
    }

    /**
     * Set the background virtualization and degree type {@link VisualFilterConfig#FILTER_ID_GAUSSIAN_BLUR}
     *
     * @param type  background virtualization type
     * @param param background virtualization degree , 0 to 1
     * @return the MediaObject
     */
    public MediaObject setBackgroundFilterType(int type, float param) {
        // Other types are logged and leave both fields unchanged; a real parameter is clamped into
        // 0..1, so 1.5 becomes 1.0.
        if (type == VisualFilterConfig.FILTER_ID_GAUSSIAN_BLUR || type == VisualFilterConfig.FILTER_ID_DARK) {
            mBackgroundFilterType = type;
            if (Float.isNaN(param)) {
                mBackgroundFilterParam = Float.NaN;
            } else {
                mBackgroundFilterParam = Math.min(1.0f, Math.max(param, 0.0f));
            }
        } else {
            Log.e(TAG, "setBackgroundFilterType failed,"
                    + "only support FILTER_ID_GAUSSIAN_BLUR / FILTER_ID_DARK");
        }
        return this;
    }

    /**
     * Set whether the video Background is visible
     *
     * @param visiable whether the background is visiable
     * @return the MediaObject
     */
    public MediaObject setBackgroundVisiable(boolean visiable) {
        this.mBackgroundVisiable = visiable;
        return this;
    }

    /**
     * @param b ture:BlendFactorType:SRC: {@code GLES20.GL_SRC_ALPHA },DST:{@code GLES20.GL_ONE_MINUS_SRC_ALPHA }
     */
    public void setBlendEnabled(boolean b) {
        // Does not touch the factors or mode, which come from setBlendParameters.
        mBlendEnabled = b;
    }

    /**
     * More flexible settings
     *
     * @param b the BlendParameters
     * @return the MediaObject
     */
    public MediaObject setBlendParameters(final BlendParameters b) {
        this.mBlendParameters = b;
        return this;
    }

    /**
     * Enable the set <a
     * href="https://en.wikipedia.org/wiki/Alpha_compositing">Alpha</a> fusion
     * <p/>
     * Default mBlendEquationMode :
     * {@link BlendEquationMode#EQUATION_GL_FUNC_ADD}
     *
     * @param src src:BlendFactorType
     * @param dst dst:BlendFactorType
     * @return boolean is set
     */
    public boolean setBlendParameters(final BlendFactorType src,
                                      final BlendFactorType dst) {
        return setBlendParameters(src, dst, BlendEquationMode.EQUATION_GL_FUNC_ADD);
    }

    /**
     * Set blend parameters. only this take effect at next commit.
     *
     * @param s    src:BlendFactorType
     * @param d    dst:BlendFactorType
     * @param mode mode
     * @return boolean, is set
     */
    public boolean setBlendParameters(final BlendFactorType s,
                                      final BlendFactorType d, final BlendEquationMode mode) {
        // Null arguments keep the current value, so one factor can change alone; the result is
        // always true.
        if (s != null) {
            mSrcFactor = s;
        }
        if (d != null) {
            mDstFactor = d;
        }
        if (mode != null) {
            mMode = mode;
        }
        return true;
    }

    public void setChromaKey(VisualFilterConfig.ChromaKey chromaKey) {
        // A non-null key turns blending on, but clearing the key does not turn it off; filters are
        // reapplied either way.
        mChromaKey = chromaKey;
        if (mChromaKey != null) {
            setBlendEnabled(true);
        }
        applyFilterChangedForInternalObject();
    }

    /**
     * clear image default effect, like anime /ken berns
     *
     * @param isClear true : clear default effect
     */
    public void setClearImageDefaultAnimation(boolean isClear) {
        clearImageDefaultAnimation = isClear;
    }

    /**
     * 外部裁剪区
     *
     * @param r rect
     * @return
     */
    public MediaObject setClipRect(Rect r) {
        // Copies the rect, so later changes by the caller do not leak into the crop.
        mClipRect = new Rect(r);
        return this;
    }

    /**
     * 外部裁剪区
     *
     * @param rectf rectf, NaN is not support. 不支持含有NaN值
     * @return
     */
    public MediaObject setClipRectF(RectF rectf) {
        Rect rect = null;
        if (rectf != null) {
            // Coordinates are truncated toward zero by the int casts, so 10.7 becomes 10; null
            // gives an empty rect through Rect's copy constructor, which accepts null.
            rect = new Rect((int) rectf.left, (int) rectf.top,
                    (int) rectf.right, (int) rectf.bottom);
        } else {
            rect = new Rect((Rect) null);
        }
        setClipRect(rect);
        return this;
    }

    /**
     * Set of special effects {@link ArrayList <EffectInfo>}
     *
     * @param effectList the list of {@link EffectInfo}
     */
    public void setEffectInfos(ArrayList<EffectInfo> effectList) {
        // Reuses and empties the stored list, then lets the internal object fill it from
        // effectList together with the single bound object.
        if (mEffectInfos == null) {
            mEffectInfos = new ArrayList<>();
        } else {
            mEffectInfos.clear();
        }
        mInternalObj.applyEffectInfos(effectList, mEffectInfos, mBindedImageObject);
    }

    /**
     * Set the cross-bearing custom rendering listener
     *
     * @param l the @{@link ExtraDrawFrameListener}
     * @see ExtraDrawFrameListener
     */
    public void setExtraDrawListener(ExtraDrawFrameListener l) {
        mInternalObj.setExtraDrawListener(l);
    }

    /**
     * flip last show rect.
     *
     * @param type FLIP_TYPE_HORIZONTAL, FLIP_TYPE_VERTICAL, FLIP_TYPE_BOTH,
     *             FLIP_TYPE_NONE
     * @return the {@link MediaObject}
     */
    public MediaObject setFlipType(FlipType type) {
        mFlipType = type;
        return this;
    }

    /**
     * Open the software decoder for the current media
     * <p/>
     * If the video decoder is not available, it is very useful
     *
     * @param enable is force
     */
    public MediaObject setForceSWDecoder(boolean enable) {
        mForceSWDecoder = enable;
        return this;
    }

    /**
     * using independent audio mixFactor or inheritance mix factor . default false, use inheritance mix factor.
     * <br/>设置独立音量使用
     * <p/>
     * use setMixFactor(int mixFactor) to change volume level.
     *
     * @param independent volume, if false, as continuation
     * @return the MediaObject
     */
    public MediaObject setIndependentMixFactor(boolean independent) {
        mIndependentMixFactor = independent;
        return this;
    }

    /**
     * Set the duration of media<br/>
     * 设置图片时长
     *
     * @param duration the duration<br/> in second
     * @return the {@link MediaObject}
     */
    public MediaObject setIntrinsicDuration(float duration) {
        // Only images accept a new duration: the trim becomes 0 to duration, so 5 gives a 0 to 5
        // trim, and the curve duration is recomputed. Videos are left unchanged.
        if (mMediaType == MediaType.MEDIA_IMAGE_TYPE) {
            mIntrinsicDuration = duration;
            mTrimStart = 0;
            mTrimEnd = mIntrinsicDuration;
            updateSpeedCurveData();
        }
        return this;
    }


    /**
     * Set the mask object
     *
     * @param maskObject
     * @return
     */
    public MediaObject setMaskObject(MaskObject maskObject) {
        mMaskObject = maskObject;
        applyFilterChangedForInternalObject();
        return this;
    }

    /**
     * set the volume factor (0 to 100)
     */
    public MediaObject setMixFactor(int mixFactor) {
        // Stored without range checks and pushed to the single bound video, every video in the
        // bound list and every bound audio object.
        this.mixFactor = mixFactor;
        if (mBindedImageObject instanceof VideoObject) {
            ((VideoObject) mBindedImageObject).setFactor(mixFactor);
        }

        if (null != mBindedImageList && mBindedImageList.size() > 0) {
            for (ImageObject imageObject : mBindedImageList) {
                if (imageObject instanceof VideoObject) {
                    ((VideoObject) imageObject).setFactor(mixFactor);
                }
            }
        }

        if (null != mBindAEAudioList && mBindAEAudioList.size() > 0) {
            for (AudioObject audioObject : mBindAEAudioList) {
                audioObject.setMixFactor(mixFactor);
            }
        }
        return this;
    }

    /**
     * @param filter
     * @see #setMusicFilterType(MusicFilterType, float, MusicFilterType.MusicReverbOption[], MusicFilterType.MusicReverbOption[])
     */
    public void setMusicFilterType(MusicFilterType filter) {
        setMusicFilterType(filter, 0);
    }

    /**
     * @param filter
     * @param pitch
     * @see #setMusicFilterType(MusicFilterType, float, MusicFilterType.MusicReverbOption[], MusicFilterType.MusicReverbOption[])
     */
    public void setMusicFilterType(MusicFilterType filter, float pitch) {
        setMusicFilterType(filter, pitch, null, null);
    }

    /**
     * set the Music effect
     *
     * @param filter {@link MusicFilterType}
     * @param pitch  0.5 is default value, >0.5 is srong,  <0.5 is down
     * @param echo
     * @param reverb
     */
    public void setMusicFilterType(MusicFilterType filter, float pitch,
                                   MusicFilterType.MusicReverbOption[] echo,
                                   MusicFilterType.MusicReverbOption[] reverb) {
        // Ignored for images. Only MUSIC_FILTER_CUSTOM keeps the caller's pitch, clamped into
        // 0..1, and its echo and reverb; other types reset pitch to 0.5 and leave earlier echo and
        // reverb arrays in place.
        if (getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            mMusicFilterType = filter;
            boolean customFilter = false;
            if (mMusicFilterType == MusicFilterType.MUSIC_FILTER_CUSTOM) {
                customFilter = true;
            }
            if (customFilter) {
                mPitch = pitch;
                mPitch = Math.min(1f, Math.max(0f, mPitch));
                mEchoParam = echo;
                mReverbParam = reverb;
            } else {
                mPitch = 0.5F;
            }
            if (mBindedImageObject != null) {
                // The bound object is cast to VideoObject; a null filter is sent as the ordinal of
                // MUSIC_FILTER_NORMAL, and only custom filters send an AudioObjectFactory
                // parameter object.
                int newId;
                if (mMusicFilterType != null) {
                    newId = mMusicFilterType.ordinal();
                } else {
                    newId = MusicFilterType.MUSIC_FILTER_NORMAL.ordinal();
                }
                ((VideoObject) mBindedImageObject).setMusicFilter(newId, customFilter ?
                        AudioObjectFactory.create(mPitch, mEchoParam, mReverbParam) : null);
            }
        }
    }

    /**
     * noise suppression level
     *
     * @param level of the noise suppression level.[0, 4]；0 disenable.
     * @return the noise suppression level
     */
    public boolean setMusicNsLevel(int level) {
        // Out-of-range levels are rejected without change; valid levels are stored for any media
        // but pushed only to a bound video.
        if (level < 0 || level > 4) {
            return false;
        }
        mMusicNsLevel = (byte) level;
        if (getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            if (mBindedImageObject != null) {
                ((VideoObject) mBindedImageObject).setMusicNsLevel(mMusicNsLevel);
            }
        }
        return true;
    }

    /**
     * 设置显示角度
     *
     * @param angle -180<=angle<=180
     */
    public MediaObject setShowAngle(int angle) {
        // Stores 0..359 for inputs from -360 upward, so -90 becomes 270 and 180 stays 180.
        mShowAngle = (angle + 360) % 360;
        return this;
    }

    /**
     * inner use
     *
     * @param lt 左上角
     * @param rt 右上角
     * @param lb 左下角
     * @param rb 右下角
     * @return this
     */
    public MediaObject setShowPointFs(PointF lt, PointF rt, PointF lb, PointF rb) {
        // Keeps the caller's point instances, so later changes to them move the corners; display
        // switches to corner mode.
        mLt = lt;
        mRt = rt;
        mLb = lb;
        mRb = rb;
        mShowByRectF = false;
        return this;
    }

    /**
     * inner modification
     *
     * @param rectf display area
     * @return the {@link MediaObject}
     */
    public MediaObject setShowRectF(RectF rectf) {
        // Null or empty input stores an empty rect; otherwise values are copied, and display
        // switches to rect mode.
        if (rectf == null || rectf.isEmpty()) {
            mShowRectF.set(0, 0, 0, 0);
        } else {
            mShowRectF.set(rectf);
        }
        mShowByRectF = true;
        return this;
    }

    /**
     * set playback speed.<br/> default 1f.<br/> image is not support.<br/> Keep
     * tone. false.
     *
     * @param speed the playback speed
     * @return the {@link MediaObject}
     */
    public MediaObject setSpeed(float speed) {
        return setSpeed(speed, false);
    }

    /**
     * set playback speed.<br/> default 1f.<br/> image is not support.
     *
     * @param speed     the playback speed
     * @param isHoldOld keep tone only video; image no use.<br/>keep tone image;
     *                  image no use.
     * @return the {@link MediaObject}
     */
    public MediaObject setSpeed(float speed, boolean isHoldOld) {
        // Flags the speed change on the internal object and drops any curve, so getDuration goes
        // back to trim length over speed.
        mInternalObj.setSpeedChanged(true);
        mSpeed = speed;
        mSpeedHoldPitch = isHoldOld;
        mSpeedCurvePoints = null;
        mDurationCurveSpeed = 0;
        return this;
    }

    /**
     * set the effective of speed curve ，No separate original pitch time no effect.
     * <p/>
     * 设置变速曲线,单独的设置原声不生效
     * <p/>
     *
     * @param speedCurvePoints
     * @return MediaObject
     */
    public MediaObject setSpeed(List<SpeedCurvePoint> speedCurvePoints) {
        // Applies only to videos and animated images; a valid list is copied and the curve
        // duration refreshed, while null or empty input removes the curve.
        if (getMediaType() == MediaType.MEDIA_VIDEO_TYPE || isMotionImage()) {

            if (speedCurvePoints != null && speedCurvePoints.size() > 0) {
                for (SpeedCurvePoint speedCurvePoint : speedCurvePoints) {
                    if (speedCurvePoint.timeFactor < 0
                            || speedCurvePoint.timeFactor > 1) {
                        // Any point outside 0..1 discards the whole curve and returns before
                        // updateSpeedCurveData; with the curve gone, getDuration no longer reads
                        // the stale cached value.
                        mSpeedCurvePoints = null;
                        return this;
                    }
                }
                mSpeedCurvePoints = new ArrayList<SpeedCurvePoint>(speedCurvePoints);
            } else {
                mSpeedCurvePoints = null;
            }
            updateSpeedCurveData();
        }
        return this;
    }

    /**
     * Outside the additional properties of the tag
     *
     * @param obj the tag
     */
    public void setTag(Object obj) {
        mTag = obj;
    }

    /**
     * Note:
     * The scene does not allow the Trim operation, otherwise there will be unintended consequences!
     * set start time and end time, real build scene. set time range<br/>
     * WARNING: do not use it if you don't know this operation.
     *
     * @param start the start time. unit:s
     * @param end   the end time. unit:s
     * @return the MediaObject
     */
    public MediaObject setTimeRange(float start, float end) {
        // Both ends are capped at the intrinsic duration but not ordered, so intrinsic 10 with (2,
        // 15) gives 2 to 10; a start at or past the end makes the trimmed duration fall back to
        // the full source.
        mTrimStart = Math.min(getIntrinsicDuration(), start);
        mTrimEnd = Math.min(getIntrinsicDuration(), end);
        updateSpeedCurveData();
        return this;
    }

    /**
     * 设置素材在时间轴上的位置
     *
     * @param from 该素材在场景中的开始时间 in second
     * @param to   该素材在场景中的结束时间 in second
     * @return
     */
    public MediaObject setTimelineRange(float from, float to) {
        // Images take their duration from a positive span, so 4 to 9 gives 5 s with a 0 to 5 trim;
        // videos only recompute the curve duration, and the timeline never changes their trim.
        mTimelineFrom = from;
        mTimelineTo = to;
        float duration = mTimelineTo - mTimelineFrom;
        if (mMediaType == MediaType.MEDIA_IMAGE_TYPE) {
            if (duration > 0) {
                setIntrinsicDuration(duration);
            }
        } else if (mMediaType == MediaType.MEDIA_VIDEO_TYPE) {

            updateSpeedCurveData();
        }
        return this;
    }

    @Override
    public String toString() {
        // Debug text showing both stored and rotated dimensions.
        final StringBuilder sb = new StringBuilder("MediaObject{");
        sb.append("hash='").append(hashCode()).append('\'')
                .append(", mMediaPath='").append(mMediaPath).append('\'')
                .append(", mTrimStart=").append(mTrimStart)
                .append(", mTrimEnd=").append(mTrimEnd)
                .append(", mAngle=").append(mAngle)
                .append(", mOriginalAngle=").append(mOriginalAngle)
                .append(", mShowAngle=").append(mShowAngle)
                .append(", mFlipType=").append(mFlipType)
                .append(", mShowRectF=").append(mShowRectF)
                .append(", mClipRect=").append(mClipRect)
                .append(", mWidth=").append(mWidth)
                .append(", mHeight=").append(mHeight)
                .append(", mId=").append(mId)
                .append(", mShowByRectF=").append(mShowByRectF)
                .append(", getWidth()=").append(getWidth())
                .append(", getHeight()=").append(getHeight())
                .append(", mTimelineFrom=").append(mTimelineFrom)
                .append(", mTimelineTo=").append(mTimelineTo)
                .append('}');
        return sb.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the tag and version, then fields in exactly the order readFromParcel reads them;
        // a new field must go in the same spot in both methods, with VER raised.
        dest.writeString(VER_TAG);
        dest.writeInt(VER);
        dest.writeString(mMime);
        dest.writeParcelable(mChromaKey, flags);
        dest.writeParcelable(mClipRect, flags);
        dest.writeInt(mSpeedHoldPitch ? 1 : 0);
        dest.writeTypedList(mSpeedCurvePoints);
        dest.writeFloat(mDurationCurveSpeed);
        dest.writeByte(mMusicNsLevel);
        dest.writeMap(mSimpleAnimationHashMap);
        dest.writeInt(mBlendEnabled ? 1 : 0);
        // Ordinals are written without null checks; setBlendParameters never stores null into
        // these fields.
        dest.writeInt(mSrcFactor.ordinal());
        dest.writeInt(mDstFactor.ordinal());
        dest.writeInt(mMode.ordinal());
        dest.writeByteArray(mBlendParameters != null ? mBlendParameters
                .marshall() : null);
        dest.writeInt(mShowAngle);
        dest.writeFloat(mAudioFadeIn);
        dest.writeFloat(mAudioFadeOut);
        dest.writeByte((byte) (isMotionImage ? 1 : 0));
        dest.writeParcelableArray(mEchoParam, flags);
        dest.writeParcelableArray(mReverbParam, flags);
        dest.writeFloat(mPitch);
        dest.writeByte(mEnableRepeat ? (byte) 1 : (byte) 0);
        dest.writeByte(clearImageDefaultAnimation ? (byte) 1 : (byte) 0);
        dest.writeInt(mMusicFilterType == null ? -1 : mMusicFilterType
                .ordinal());
        // Effect infos close the versioned block; from the path onward comes the common tail that
        // legacy parcels also contain.
        dest.writeTypedList(mEffectInfos);
        dest.writeString(mMediaPath);
        dest.writeFloat(mTrimStart);
        dest.writeFloat(mTrimEnd);
        dest.writeByte(hasAudio ? (byte) 1 : (byte) 0);
        dest.writeInt(mixFactor);
        dest.writeFloat(mSpeed);
        dest.writeInt(aspectRatioFitMode == null ? -1 : aspectRatioFitMode
                .ordinal());
        dest.writeInt(mAngle);
        dest.writeInt(mOriginalAngle);
        dest.writeInt(mFlipType == null ? -1 : mFlipType.ordinal());
        dest.writeParcelable(mShowRectF, flags);
        dest.writeParcelable(mClipRectF, flags);

        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mMediaType != null ? mMediaType.ordinal() : -1);
        dest.writeByte(mAudioMute ? (byte) 1 : (byte) 0);
        dest.writeInt(mId);
        dest.writeFloat(mIntrinsicDuration);
        dest.writeFloat(mTimelineFrom);
        dest.writeFloat(mTimelineTo);
        dest.writeFloat(mAlpha);
        // getFilterList substitutes an empty list for null, so readers always find a list here.
        dest.writeList(getFilterList());
        dest.writeTypedList(mAnimationObjects);
        if (mTag instanceof Parcelable) {
            dest.writeParcelable((Parcelable) mTag, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
        dest.writeParcelable(mMaskObject, flags);
        dest.writeParcelable(mLt, flags);
        dest.writeParcelable(mRt, flags);
        dest.writeParcelable(mLb, flags);
        dest.writeParcelable(mRb, flags);
        dest.writeByte(mShowByRectF ? (byte) 1 : (byte) 0);
        dest.writeByte(mBackgroundVisiable ? (byte) 1 : (byte) 0);
        dest.writeInt(mBackgroundFilterType);
        dest.writeFloat(mBackgroundFilterParam);
        dest.writeTypedList(mAnimGroupList);
    }

    /**
     * Persisted by ordinal in parcels, so new constants must only be appended.
     */
    public enum BlendFactorType {
        BLEND_GL_ZERO, BLEND_GL_ONE, BLEND_GL_SRC_ALPHA, BLEND_GL_ONE_MINUS_SRC_ALPHA,
    }

    /**
     * Only one mode exists; it is also persisted by ordinal.
     */
    public enum BlendEquationMode {
        EQUATION_GL_FUNC_ADD,
    }

}
