/*
 * Holds the editable state of one caption overlay (text styling, frame images, placement as
 * fractions of the preview, rotation and timeline range) and turns it into rendered PNG layers for
 * a bound video. A caller binds a VirtualVideo and VirtualVideoView with setVirtualVideo, which
 * also records the word layout's pixel size in parentSize. editCaptionMode then builds a live
 * CaptionView on that layout, and most setters store their field and forward the value to that
 * view while it exists. quitEditCaptionMode reads the view's final position, scale and text back,
 * removes it and can call apply. apply renders the frames into image files, wraps them in
 * CaptionLiteObject entries held in list, and asks the VirtualVideo to refresh the caption. State
 * crosses process boundaries through a Parcel layout with a versioned head.
 */
package com.alvaza.models.caption;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.annotation.Keep;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.caption.CaptionView;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.modal.SubtitleSegment;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.aefragment.SettingKeys;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 字幕对象
 */
@Keep
public class CaptionObject implements Parcelable {
    public static final float MAX_SCALE = 10.8f;
    public static final float MIN_SCALE = 0.35f;

    /**
     * text alignment is left
     */
    public static final int TEXT_ALIGNMENT_LEFT = 0;
    /**
     * text alignment is center
     */
    public static final int TEXT_ALIGNMENT_CENTER = 1;
    /**
     * text alignment is right
     */
    public static final int TEXT_ALIGNMENT_RIGHT = 2;

    private static final String TAG = "CaptionObject";

    /**
     * 字幕内部使用类型
     */
    public enum CaptionType {
        /**
         * writeToParcel stores the ordinal of each constant, and the Parcel constructor maps it
         * back through values(), so reordering or inserting constants changes how parcels already
         * written are read.
         */
        sub, special
    }

    /**
     * Stroke-area points taken from the last CaptionView released, either the editing view or an
     * off-screen render view. getListPoint returns these only when no live view exists.
     */
    private List<PointF> mBackupListPointF = null;
    /*********************************************************这是实际要显示的控件**/
    private transient CaptionView mView = null;
    /**
     * Can become null after unparcelling, because a stored ordinal of -1 maps to null.
     */
    private CaptionType mCaptionType = CaptionType.sub;
    /**
     * Pixel size of the word layout, set by setVirtualVideo. It starts at 1x1, so the divisions in
     * saveDisplay give finite fractions even before a real size is known.
     */
    private Point parentSize = new Point(1, 1);
    /**
     * This field and the next three are the flower background settings, written only through the
     * full setFlower. mBgColor is distinct from mBGColor, which is the plain text background
     * passed to every CaptionView.
     */
    private int mBgColor;
    private int mBgStrokeColor;
    private int mBgNum;
    private float[] mBgDistance;
    /**
     * Set false by apply and true by removeCaption. It is not related to isEditing, which only
     * checks for a live view.
     */
    private boolean mIsEdit = false;
    /**
     * Caption bounds as fractions of parentSize. saveDisplay fills it from the live view, draw2PNG
     * fills it from the render view, and updateDisplayRectF sets it directly.
     */
    private RectF mDisplayRectF = new RectF();
    /**
     * Cached scale factor. getScale overwrites it from the live view whenever one exists.
     */
    private float mScale = 1.0f;
    /**
     * Default display area as fractions. applyParams converts it to pixels of the word layout, and
     * its center becomes the caption center until the caption is marked as moved.
     */
    private RectF mShowRectF = new RectF(0.3f, 0.3f, 0.6f, 0.7f);

    /**
     * Style factor passed to each CaptionView constructor and setLayoutParams call. setFrameArray
     * also copies it into mScale.
     */
    private float mStyleDisf = 1;
    /**
     * Initial pixel rect computed against an assumed 640-pixel square: the defaults 0.3, 0.3, 0.6,
     * 0.7 give (192, 192, 384, 448). applyParams replaces it using the real word layout size.
     */
    private Rect mShowRect = new Rect((int) (mShowRectF.left * 640),
            (int) (mShowRectF.top * 640), (int) (mShowRectF.right * 640), (int) (mShowRectF.bottom * 640));
    /**
     * Rendered layers for playback. apply clears and refills it, setImageAnim targets index 0, and
     * setTextAnim targets the last entry only when there are at least two.
     */
    private ArrayList<CaptionLiteObject> list = new ArrayList<CaptionLiteObject>();
    /**
     * When true, copy and the copy constructor replay setFlower with the stored parameters, and
     * every CaptionView built here receives them.
     */
    private boolean mFlower = false;
    private int[] mFlowerTextColor;
    private float[] mPosition;
    private int mCenterColor;
    private int mOutermostColor;
    /**
     * Written to the parcel as PNG bytes and decoded back on read.
     */
    private Bitmap mBitmap;
    private boolean mBlurMask = false;
    private boolean mBackground = false;

    /**
     * text's align type
     */
    private int mTextAlign = TEXT_ALIGNMENT_CENTER;
    private boolean mIsShadow = false;
    private boolean mBold = false;
    private boolean mItalic = false;
    private int mTextColor = Color.WHITE;
    private int mTextColorAlpha = 255;
    private int mTextStrokeAlpha = 255;
    private float mTextStrokeWidth = 2;
    private int mStrokeColor = 0;
    private int mShadowColor = 0;
    private float mShadowWidth = 2;
    /**
     * Text background color forwarded to the view by setBackground.
     */
    private int mBGColor = 0;
    private boolean bAutoWrap = true;
    /**
     * Truncated to an int when passed to a CaptionView, so 14.7 renders as 14.
     */
    private float mFontSize = 14;
    private String mFontPath;
    private String mText;
    /**
     * Text area as fractions of the caption frame. The default leaves a 1% margin on each side.
     */
    private RectF mTextRectF = new RectF(0.01f, 0.01f, 0.99f, 0.99f);
    /**
     * 组合特效帧图片路径
     */
    @Deprecated
    private transient SparseArray<FrameInfo> frameArray = new SparseArray<FrameInfo>();
    /**
     * Ordered frame images. Element 0 supplies mBgPath and must exist on disk for apply to render
     * anything, and each later element is rendered as an extra timed image.
     */
    private ArrayList<FrameInfo> frameList = new ArrayList<FrameInfo>();
    private ArrayList<TimeArray> timeArrays = new ArrayList<TimeArray>();
    /**
     * Effect type given as caption_type to setFrameArray and passed on to every CaptionView.
     */
    private int type;
    /**
     * 拉伸
     */
    private boolean lashen = false;
    /**
     * 组合水印播放完后才仅仅显示最后一张
     */
    private boolean onlyone = false;
    /**
     * Caption center as fractions of the parent. A pixel center is obtained by multiplying with
     * parentSize or the word layout size.
     */
    private PointF mCenterPointF = new PointF(0.5f, 0.5f);//float距离
    /**
     * 文字响应区域
     */
    @Deprecated
    private transient Rect mTextRect = new Rect();

    /**
     * 背景拉申区域
     */
    @Deprecated
    private transient Rect mNinePitch = new Rect(1, 1, 2, 2);
    /**
     * 背景拉申区域
     */
    private RectF mNinePitchF = new RectF(0.1f, 0.1f, 0.99f, 0.99f);
    /**
     * 效果背景
     */
    private String mBgPath = null;
    /**
     * Still written and read by the parcel code, so it keeps its slot in the layout.
     */
    @Deprecated
    private transient int mTextHeight;
    /**
     * 组合水印框PID
     */
    @Deprecated
    private transient int pid = 0;
    /**
     * Carried through copies and the parcel layout although scaling now goes through mScale.
     */
    @Deprecated
    private float mScaleCaption;

    /**
     * 旋转角度
     */
    private float mRotateCaption;
    /**
     * 字幕中心点
     */
    private Point mImageCenterPoint = new Point();
    /**
     * Styled text that updateText prefers over mText. It is transient and is not parcelled, so
     * after unparcelling the plain mText is used.
     */
    private transient CharSequence mCharSequence;
    /**
     * 标志字幕提交
     */
    private boolean isApplyEd = false;//是否提交
    /**
     * Animation list handed to every layer in apply. Copies share the AnimationObject elements.
     */
    private List<AnimationObject> mAnimationObjectList;

    /**
     * 是否移动过
     * true 显示的rect 优先 displayrect
     * false 显示区rect优先 showrectf
     */
    private boolean isMoved = false;
    /**
     * 时间线起点
     */
    private float mStartTimeline;
    /**
     * 时间线终点
     */
    private float mEndTimeline;
    /**
     * 出现动画
     */
    private CaptionAnimation mTextAnim;
    /**
     * 结束动画
     */
    private CaptionAnimation mImageAnim;
    private transient Object mTag;

    /**
     * Bound editing context, required by apply and editCaptionMode. The copy constructor shares
     * these references, while copy() leaves them null, so a result of copy() needs setVirtualVideo
     * before it can be applied.
     */
    private transient VirtualVideo mVirtualVideo;
    private transient VirtualVideoView mPlayer;
    private transient Object mBindInternalObject;
    /**
     * Output video size used by createSubObject to correct layer rects in expanding fit mode. Zero
     * means it is read from the player on first use.
     */
    private int mOutVideoWidth;
    private int mOutVideoHeight;

    /**
     * 构造函数
     */
    public CaptionObject() {
    }

    /**
     * Reads the layout produced by writeToParcel. If the first string matches VER_TAG, a version
     * number follows and only the field groups that version includes are read. Otherwise the read
     * position is rewound and the layout that starts at the timeline floats is read.
     */
    protected CaptionObject(Parcel in) {
        // Saved so the read position can be restored when no version tag is present.
        int position = in.dataPosition();
        String test = in.readString();
        // The version checks run from the newest group down to the oldest, matching the write
        // order. A parcel tagged version 3 skips the first three groups and starts at bAutoWrap.
        if (VER_TAG.equals(test)) {
            int version = in.readInt();
            if (version >= 6) {
                frameList = in.createTypedArrayList(FrameInfo.CREATOR);
            }
            if (version >= 5) {
                mFlower = in.readByte() != 0;
                mFlowerTextColor = in.createIntArray();
                mPosition = in.createFloatArray();
                mCenterColor = in.readInt();
                mOutermostColor = in.readInt();
                mBitmap = getBitmapFromArrayBytes(in.createByteArray());
                mBlurMask = in.readByte() != 0;
            }
            if (version >= 4) {
                mAnimationObjectList = in.createTypedArrayList(AnimationObject.CREATOR);
            }
            if (version >= 3) {
                bAutoWrap = in.readByte() != 0;
            }
            if (version >= 2) {
                mBackupListPointF = in.createTypedArrayList(PointF.CREATOR);
            }
            if (version >= 1) {
                mShadowColor = in.readInt();
                mShadowWidth = in.readFloat();
                mBGColor = in.readInt();
            }
        } else {
            // Puts back the string just consumed, so the untagged layout is parsed from its first
            // field.
            in.setDataPosition(position);
        }
        mStartTimeline = in.readFloat();
        mEndTimeline = in.readFloat();
        mTextAnim = in.readParcelable(CaptionAnimation.class.getClassLoader());
        mImageAnim = in.readParcelable(CaptionAnimation.class.getClassLoader());
        int tmpMCaptionType = in.readInt();
        // -1 maps to null. Any other value indexes values(), and an out-of-range ordinal throws
        // ArrayIndexOutOfBoundsException.
        mCaptionType = tmpMCaptionType == -1 ? null : CaptionType.values()[tmpMCaptionType];
        parentSize = in.readParcelable(Point.class.getClassLoader());
        mDisplayRectF = in.readParcelable(RectF.class.getClassLoader());
        mScale = in.readFloat();
        mShowRectF = in.readParcelable(RectF.class.getClassLoader());
        mShowRect = in.readParcelable(Rect.class.getClassLoader());
        list = in.createTypedArrayList(CaptionLiteObject.CREATOR);
        mText = in.readString();
        mTextAlign = in.readInt();
        mIsShadow = in.readByte() != 0;
        mBold = in.readByte() != 0;
        mItalic = in.readByte() != 0;
        mTextColor = in.readInt();
        mTextColorAlpha = in.readInt();
        mTextStrokeAlpha = in.readInt();
        mTextStrokeWidth = in.readFloat();
        mStrokeColor = in.readInt();
        mFontSize = in.readFloat();
        mFontPath = in.readString();
        mTextRectF = in.readParcelable(RectF.class.getClassLoader());
        // Every field from here to the end follows the write order of writeToParcel exactly, so
        // adding or moving a field requires the same change in both places.
        frameArray = in.readSparseArray(FrameInfo.class.getClassLoader());
        timeArrays = new ArrayList<>();
        // readList appends to the list, hence the fresh list created just before it.
        in.readList(timeArrays, TimeArray.class.getClassLoader());
        type = in.readInt();
        lashen = in.readByte() != 0;
        onlyone = in.readByte() != 0;
        mCenterPointF = in.readParcelable(PointF.class.getClassLoader());
        mTextRect = in.readParcelable(Rect.class.getClassLoader());
        mTextHeight = in.readInt();
        mNinePitch = in.readParcelable(Rect.class.getClassLoader());
        mNinePitchF = in.readParcelable(RectF.class.getClassLoader());
        mBgPath = in.readString();
        pid = in.readInt();
        mScaleCaption = in.readFloat();
        mRotateCaption = in.readFloat();
        mImageCenterPoint = in.readParcelable(Point.class.getClassLoader());
        isApplyEd = in.readByte() != 0;
        isMoved = in.readByte() != 0;
        mStyleDisf = in.readFloat();
    }

    /**
     * 复制
     *
     * @param object 要复制的字幕对象
     */
    public CaptionObject(CaptionObject object) {
        // A null source leaves every field at its declared default.
        if (object == null)
            return;
        // Shallow copy: the new list is created only for a non-empty source, and the
        // AnimationObject elements are shared.
        if (object.mAnimationObjectList != null && object.mAnimationObjectList.size() > 0) {
            mAnimationObjectList = new ArrayList<>();
            mAnimationObjectList.addAll(object.mAnimationObjectList);
        }
        bAutoWrap = object.bAutoWrap;
        mVirtualVideo = object.mVirtualVideo;
        mPlayer = object.mPlayer;
        isMoved = object.isMoved;
        // list is still empty here, so these two calls only store new copies of the animations and
        // reach no layer.
        setTextAnim(object.mTextAnim);
        setImageAnim(object.mImageAnim);
        mStartTimeline = object.mStartTimeline;
        mEndTimeline = object.mEndTimeline;
        // Round-trips the type through its ordinal, with -1 standing for null, as the parcel code
        // does.
        int tmpMCaptionType = object.mCaptionType == null ? -1 : object.mCaptionType.ordinal();
        mCaptionType = tmpMCaptionType == -1 ? null : CaptionType.values()[tmpMCaptionType];
        mScale = object.mScale;
        // Copied into this object's own rect instances so the two captions do not share mutable
        // geometry.
        if (object.mShowRectF != null)
            mShowRectF.set(object.mShowRectF);
        if (object.mShowRect != null) {
            mShowRect.set(object.mShowRect);
        }
        mText = object.mText;
        mTextAlign = object.mTextAlign;
        mIsShadow = object.mIsShadow;
        mBold = object.mBold;
        mItalic = object.mItalic;
        mTextColor = object.mTextColor;
        mTextColorAlpha = object.mTextColorAlpha;
        mTextStrokeAlpha = object.mTextStrokeAlpha;
        mTextStrokeWidth = object.mTextStrokeWidth;
        mStrokeColor = object.mStrokeColor;
        mFontSize = object.mFontSize;
        mFontPath = object.mFontPath;
        mTextRectF = new RectF(object.mTextRectF);
        // Re-keys the frames as 0..n-1 in their stored order. Source keys 0, 40 and 80 become 0, 1
        // and 2.
        frameArray = new SparseArray<FrameInfo>();
        if (object.frameArray != null) {
            for (int i = 0, c = object.frameArray.size(); i < c; i++) {
                frameArray.append(i, object.frameArray.valueAt(i));
            }
        }
        timeArrays = new ArrayList<TimeArray>();
        if (object.timeArrays != null) {
            // TimeArray elements are shared between the two captions.
            timeArrays.addAll(object.timeArrays);
        }
        type = object.type;
        lashen = object.lashen;
        onlyone = object.onlyone;
        if (object.mCenterPointF != null)
            mCenterPointF = new PointF(object.mCenterPointF.x, object.mCenterPointF.y);
        if (object.mTextRect != null) {
            mTextRect = new Rect(object.mTextRect);
        }
        mTextHeight = object.mTextHeight;
        if (object.mNinePitch != null) {
            mNinePitch.set(object.mNinePitch);
        }
        if (object.mNinePitchF != null) {
            mNinePitchF.set(object.mNinePitchF);
        }
        mBgPath = object.mBgPath;
        pid = object.pid;
        mScaleCaption = object.mScaleCaption;
        mRotateCaption = object.mRotateCaption;
        if (object.mImageCenterPoint != null)
            mImageCenterPoint = new Point(object.mImageCenterPoint);
        if (object.mDisplayRectF != null)
            mDisplayRectF.set(object.mDisplayRectF);
        mStyleDisf = object.mStyleDisf;
        mCharSequence = object.mCharSequence;
        mShadowColor = object.mShadowColor;
        mShadowWidth = object.mShadowWidth;
        mBGColor = object.mBGColor;
        if (object.mBackupListPointF != null) {
            int tc = object.mBackupListPointF.size();
            mBackupListPointF = new ArrayList<>();
            for (int i = 0; i < tc; i++) {
                PointF p = object.mBackupListPointF.get(i);
                mBackupListPointF.add(new PointF(p.x, p.y));
            }
        }
        // mView is still null here, so setFlower only stores the parameters.
        if (object.mFlower) {
            setFlower(object.mFlowerTextColor, object.mPosition,
                    object.mBitmap, object.mCenterColor, object.mOutermostColor, object.mBlurMask, object.mBackground, object.mBgColor, object.mBgStrokeColor, object.mBgNum, object.mBgDistance);
        }
        isApplyEd = object.isApplyEd;
        // Each layer is duplicated through its own copy(), so edits to one caption's layers do not
        // affect the other's.
        if (list != null && object.list != null) {
            list.clear();
            for (int i = 0; i < object.list.size(); i++) {
                list.add(object.list.get(i).copy());
            }
        }
        // Frame entries are shared, not duplicated.
        if (object.frameList != null && object.frameList != null) {
            frameList.clear();
            for (FrameInfo fi : object.frameList) {
                frameList.add(fi);
            }
        }
    }

    /**
     * 得到位置
     *
     * @return center point x,y
     */
    public PointF getCenter() {
        // Returns the stored PointF itself, so a caller that changes it changes this caption's
        // center.
        return mCenterPointF;
    }

    /**
     * 设置中心位置
     *
     * @param f f
     */
    public void setCenter(PointF f) {
        // Converts the fraction to word layout pixels: (0.5, 0.25) on a 1080x1920 layout gives
        // (540, 480). The view is moved, and the caption marked as moved, only when that pixel
        // point differs from the stored one and a live view exists. Without a bound player the
        // layout size is 0, so the pixel center becomes (0, 0).
        if (f != null) {
            int v = (int) (f.x * getWordLayoutWidth());
            int h = (int) (f.y * getWordLayoutHeight());
            mCenterPointF.set(f);
            if (!mImageCenterPoint.equals(v, h)) {
                mImageCenterPoint.set(v, h);
                if (mView != null) {
                    isMoved = true;
                    mView.setCenterUpdate(new Point(mImageCenterPoint));
                }
            }
        }
    }

    /**
     * 上下左右移动对象
     *
     * @param tranX x 偏移量，浮点值，以视频宽度为基数
     * @param tranY y 偏移量，浮点值，以视频高度为基数
     */
    public void offSetCenter(float tranX, float tranY) {
        // The fractional offset always updates mCenterPointF. The view is shifted by the offset
        // times parentSize, so tranX 0.1 on a 1080-pixel parent moves it 108 px. mImageCenterPoint
        // is left unchanged.
        if (0f != tranX || 0 != tranY) {
            mCenterPointF.offset(tranX, tranY);
            if (mView != null) {
                isMoved = true;
                mView.offsetBy((int) (tranX * parentSize.x), (int) (parentSize.y * tranY));
            }
        }
    }

    /**
     * 缩放对象
     *
     * @param scale 缩放倍数
     */
    public void offSetScale(float scale) {
        // Acts only on the live view. getScale later reads the new factor back into mScale.
        if (scale != 0) {
            if (mView != null) {
                mView.scaleBy(scale);
            }
        }
    }

    /**
     * 设置父容器大小
     *
     * @param width 版本宽单位px
     * @param high  版本高单位px
     */
    public void setParentSize(int width, int high) {
        parentSize.set(width, high);
    }

    /**
     * Replaces each layer with the one returned by its moveToDraft. When the returned layer has a
     * different path, the file at the old path is deleted; an empty old path or an unchanged path
     * keeps the file.
     */
    public void moveToDraft(String path) {
        for (int i = 0, s = list.size(); i < s; i++) {
            CaptionLiteObject lite = list.get(i);
            String origina = lite.getPath();
            CaptionLiteObject lite_draft = lite.moveToDraft(path);
            list.set(i, lite_draft);
            if (!TextUtils.isEmpty(origina) && lite_draft != null) {
                //删除原始的
                if (!origina.equals(lite_draft.getPath())) {
                    FileUtils.deleteAll(origina);
                }
            }
        }
    }

    /**
     * 进入字幕编辑模式
     *
     * @throws InvalidArgumentException 异常
     */
    public void editCaptionMode() throws InvalidArgumentException {
        // Requires a bound player and virtual video, otherwise InvalidArgumentException is thrown.
        if (mPlayer == null || mVirtualVideo == null) {
            throw new InvalidArgumentException("editCaptionMode   invalid  player. .");
        }
        // An existing editing view is first closed without applying, so the new view is built from
        // the stored state.
        if (isEditing()) {
            quitEditCaptionMode(false);
        }
        // Recomputes mShowRect and mCenterPointF from the current word layout size before the view
        // is built.
        applyParams();
        if (mView == null) {
            mImageCenterPoint.set((int) (parentSize.x * mCenterPointF.x), (int) (parentSize.y * mCenterPointF.y));
            // Read while mView is still null, so this returns the cached mScale.
            float f = getScale();
            mView = new CaptionView(mPlayer.getContext(), 0, getText(),
                    getTextColor(), getFontFilePath(), mStyleDisf, new Point(parentSize),
                    new Point(mImageCenterPoint), (int) getFontSize(), mStrokeColor, mBgPath, type, mTextRectF, lashen, onlyone,
                    frameList, timeArrays, mCaptionType, new PointF(mCenterPointF.x, mCenterPointF.y), mNinePitchF, getAlignment(), new Rect(mShowRect), mTextColorAlpha, mTextStrokeAlpha, mTextStrokeWidth, mBold, mItalic, mIsShadow, mShadowColor, mShadowWidth, mBGColor, bAutoWrap, 0);
            // Repeats the layout parameters from the constructor, in the same order draw2PNG and
            // createWhileFrame use for their off-screen views.
            mView.setLayoutParams(type, mTextRectF, frameList, timeArrays, lashen, onlyone, new PointF(mCenterPointF.x, mCenterPointF.y), mNinePitchF, mShowRect, mStyleDisf, bAutoWrap, 0);
            updateText(mView);
            mView.setTextAlginTypeInvalidate(getAlignment());
            mView.setInputTextColor(getTextColor());
            mView.setDisf(f);
            mView.setCenterUpdate(new Point(mImageCenterPoint));
            mView.setRotateInvalidate(getRotateCaption());
            if (mFlower) {
                mView.setFlowerParams(mFlowerTextColor, mPosition, mBitmap, mCenterColor, mOutermostColor, mBlurMask, mBackground, mBgColor, mBgStrokeColor, mBgNum, mBgDistance);
            }
            // The view lives on the player's word layout until quitEditCaptionMode removes it. Its
            // tag points back to this caption.
            mPlayer.getWordLayout().addView(mView);
            mView.setTag(this);
        }
    }

    /**
     * 应用当前的字幕配置到预览
     *
     * @throws InvalidArgumentException 异常
     */
    public void apply() throws InvalidArgumentException {
        apply(true);
    }

    /**
     * @throws InvalidArgumentException exception
     */
    public void apply(boolean updateShow) throws InvalidArgumentException {
        // Unlike the no-argument form, updateShow false renders the layers without asking the
        // VirtualVideo to refresh.
        if (mPlayer == null || mVirtualVideo == null) {
            throw new InvalidArgumentException("apply   invalid  player. .");
        }
        mIsEdit = false;
        // Marks the caption as moved, so later applyParams calls center on mDisplayRectF instead
        // of mShowRectF.
        isMoved = true;
        float parentWidth = parentSize.x;
        float parentHeight = parentSize.y;
        float f = getScale();
        // Pixel center of the render: (0.5, 0.5) on a 1080x1920 parent gives (540, 960).
        Point center = new Point((int) (mCenterPointF.x * parentWidth), (int) (mCenterPointF.y * parentHeight));
        CaptionLiteObject liteObject = null;
        // Renders only when at least one frame exists and its first file is on disk. Otherwise
        // liteObject stays null and addSub leaves the caption with no layers.
        if (frameList.size() >= 1 && FileUtils.isExist(frameList.get(0).path)) {
            liteObject = draw2PNG(center, f, CaptionView.SaveState.STATE_SAVE, parentWidth, parentHeight);
        }
        // Stays null, so addSub stores at most the one image layer.
        CaptionLiteObject textobject = null;
        addSub(liteObject, textobject);
        if (mAnimationObjectList != null && mAnimationObjectList.size() > 0) {
            applyAnimList(mAnimationObjectList);
        }
        // updateCaption pushes changes to the VirtualVideo only after this flag is set.
        isApplyEd = true;
        if (updateShow && mVirtualVideo != null)
            updateCaption(mVirtualVideo);
    }

    /**
     * Replaces all previous layers, skipping null arguments.
     */
    private void addSub(CaptionLiteObject obj, CaptionLiteObject textobj) {
        list.clear();
        if (obj != null) {
            list.add(obj);
        }
        if (textobj != null) {
            list.add(textobj);
        }
    }

    /**
     * Every layer receives the same list instance.
     */
    private void applyAnimList(List<AnimationObject> animList) {
        if (animList == null)
            return;
        for (int i = 0; i < list.size(); i++) {
            CaptionLiteObject lite = list.get(i);
            lite.setAnimationList(animList);
        }
    }

    /**
     * Styled text takes priority, and the plain string is the fallback when no CharSequence is
     * held.
     */
    private void updateText(CaptionView view) {
        if (view == null)
            return;
        if (null != mCharSequence) {
            view.setInputText(mCharSequence);
        } else {
            view.setInputText(getText());
        }
    }

    /**
     * 删除字幕
     */
    public void removeCaption() {
        // Marks the caption as edited and asks the VirtualVideo to drop it. Without a binding it
        // only logs an error.
        mIsEdit = true;
        if (mVirtualVideo != null && mPlayer != null) {
            mVirtualVideo.deleteCaption(mPlayer, this);
        } else {
            Log.e(TAG, "removeCaption: 没有绑定虚拟视频或播放器");
        }
    }

    /**
     * With the default 0.3, 0.3, 0.6, 0.7 on a 1000x2000 layout, mShowRect becomes (300, 600, 600,
     * 1400). The center comes from mDisplayRectF once the caption has been moved and that rect is
     * non-empty, otherwise from mShowRectF, which gives (0.45, 0.5) for the default.
     */
    private void applyParams() {
        if (mPlayer == null)
            return;
        int vw = getWordLayoutWidth();
        int vh = getWordLayoutHeight();
        mShowRect = new Rect((int) (mShowRectF.left * vw), (int) (mShowRectF.top * vh), (int) (mShowRectF.right * vw), (int) (mShowRectF.bottom * vh));
        //显示中心
        if (isMoved && mDisplayRectF != null && !mDisplayRectF.isEmpty()) {
            mCenterPointF = new PointF(mDisplayRectF.centerX(), mDisplayRectF.centerY());
        } else {
            mCenterPointF = new PointF(mShowRectF.centerX(), mShowRectF.centerY());
        }
    }

    /**
     * Android ignores the quality argument for PNG. A null bitmap yields an empty array, which
     * BitmapFactory cannot decode, so it reads back as null.
     */
    private byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (bitmap != null)
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    private Bitmap getBitmapFromArrayBytes(byte[] bytes) {
        if (bytes == null)
            return null;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private float getFontSize() {
        return mFontSize;
    }

    /**
     * Identity hash used to make rendered file names distinct between captions.
     */
    private int getId() {
        return hashCode();
    }

    /**
     * Reads the live layout width, or 0 when no player or layout is bound. The height helper below
     * behaves the same way.
     */
    private int getWordLayoutWidth() {
        if (mPlayer != null) {
            View v = mPlayer.getWordLayout();
            if (v != null)
                return v.getWidth();
        }
        return 0;
    }

    private int getWordLayoutHeight() {
        if (mPlayer != null) {
            View v = mPlayer.getWordLayout();
            if (v != null)
                return v.getHeight();
        }
        return 0;
    }

    /**
     * 字幕是否处于编辑状态
     *
     * @return true suc
     */
    public boolean isEditing() {
        // True only while an editing CaptionView exists, that is, between editCaptionMode and
        // quitEditCaptionMode.
        return mView != null;
    }

    /**
     * 是否为编辑字幕
     *
     * @return true suc
     */
    public boolean isEdit() {
        return mIsEdit;
    }

    public List<AnimationObject> getAnimationObjectList() {
        return mAnimationObjectList;
    }

    /**
     * Returns the live list, so caller changes alter what playback uses.
     */
    public ArrayList<CaptionLiteObject> getList() {
        return list;
    }

    /**
     * 复制字幕对象
     *
     * @return 新的字幕对象
     */
    public CaptionObject copy() {
        // Fields not assigned here, such as the font path, text color, alignment, rotation, show
        // fractions, the two caption animations and the bound player, keep their declared defaults
        // in the result; the copy constructor carries more of them. Frames are re-keyed 0..n-1 and
        // layers are deep-copied through their own copy().
        CaptionObject object = new CaptionObject();
        object.frameList.addAll(frameList);
        object.isApplyEd = isApplyEd;
        if (mAnimationObjectList != null && mAnimationObjectList.size() > 0) {
            object.mAnimationObjectList = new ArrayList<>();
            object.mAnimationObjectList.addAll(mAnimationObjectList);
        }
        object.bAutoWrap = bAutoWrap;
        object.mBGColor = mBGColor;
        object.mShadowColor = mShadowColor;
        object.mShadowWidth = mShadowWidth;
        object.mStrokeColor = mStrokeColor;
        object.mStartTimeline = mStartTimeline;
        object.mEndTimeline = mEndTimeline;
        object.mScale = mScale;
        object.mOutVideoWidth = mOutVideoWidth;
        object.mOutVideoHeight = mOutVideoHeight;
        object.mDisplayRectF = new RectF(mDisplayRectF);
        object.mShowRect = new Rect(mShowRect);
        if (frameArray != null) {
            for (int i = 0, c = frameArray.size(); i < c; i++) {
                object.frameArray.append(i, frameArray.valueAt(i));
            }
        }
        object.timeArrays.addAll(timeArrays);
        object.mCenterPointF = new PointF(mCenterPointF.x, mCenterPointF.y);
        object.parentSize = new Point(parentSize);
        object.mCharSequence = mCharSequence;
        object.mText = mText;
        object.mBgPath = mBgPath;
        object.mCaptionType = mCaptionType;
        if (list != null) {
            for (int i = 0, c = list.size(); i < c; i++) {
                object.list.add(list.get(i).copy());
            }
        }
        if (mBackupListPointF != null) {
            int tc = mBackupListPointF.size();
            object.mBackupListPointF = new ArrayList<>();
            for (int i = 0; i < tc; i++) {
                PointF p = mBackupListPointF.get(i);
                object.mBackupListPointF.add(new PointF(p.x, p.y));
            }
        }
        if (mFlower) {
            object.setFlower(mFlowerTextColor, mPosition, mBitmap, mCenterColor, mOutermostColor, mBlurMask, mBackground, mBgColor, mBgStrokeColor, mBgNum, mBgDistance);
        }
        return object;
    }

    /**
     * TextView背景色
     *
     * @param color color
     */
    public void setBackground(int color) {
        // Like the other style setters, this stores the value and updates only the live editing
        // view. The rendered layers in list change on the next apply.
        mBGColor = color;
        if (mView != null) {
            mView.setBGColor(mBGColor);
        }
    }

    /**
     * @return color
     */
    public int getBackground() {
        return mBGColor;
    }

    /**
     * 粗体
     *
     * @param value true suc
     */
    public void setBold(boolean value) {
        mBold = value;
        if (mView != null) {
            mView.setBold(mBold);
        }
    }

    /**
     * @return true suc
     */
    public boolean getBold() {
        return mBold;
    }

    /**
     * 斜体
     *
     * @param value value
     */
    public void setItalic(boolean value) {
        mItalic = value;
        if (mView != null) {
            mView.setItalic(mItalic);
        }
    }

    /**
     * @return true suc
     */
    public boolean getItalic() {
        return mItalic;
    }

    /**
     * 字体透明度
     *
     * @param value value
     */
    public void setTextColorAlpha(int value) {
        this.mTextColorAlpha = value;
        if (mView != null) {
            mView.setInputTextColorAlpha(mTextColorAlpha);
        }
    }

    /**
     * 字体描边透明度
     *
     * @param value value
     */
    public void setTextStrokeAlpha(int value) {
        this.mTextStrokeAlpha = value;
        if (mView != null) {
            mView.setInputTextStrokeAlpha(mTextStrokeAlpha);
        }
    }

    /**
     * 字体描边
     *
     * @param value 描边宽度
     */
    public void setTextStrokeWidth(float value) {
        mTextStrokeWidth = value;
        if (mView != null) {
            mView.setInputTextStrokeWidth(mTextStrokeWidth);
        }
    }

    /**
     * 缩放系数
     *
     * @param scale 0.5 ~1 ~2
     */
    public void setScale(float scale) {
        // Without a live view, the value takes effect only when a view is built or apply renders.
        mScale = scale;
        if (mView != null) {
            mView.setDisf(mScale);
        }
    }

    public float getScale() {
        // Has a side effect: with a live view, the cached mScale is replaced by the view's current
        // factor.
        if (mView != null) {
            mScale = mView.getDisf();
        }
        return mScale;
    }

    /**
     * @return true suc
     */
    public boolean getShadow() {
        return mIsShadow;
    }

    /**
     * 开启关闭文字阴影
     *
     * @param shadow false无阴影（默认） true有阴影
     */
    public void setShadow(boolean shadow) {
        mIsShadow = shadow;
        if (mView != null) {
            mView.setShadow(mIsShadow);
        }
    }

    /**
     * 文字阴影颜色
     *
     * @param color color
     */
    public void setShadowColor(int color) {
        mShadowColor = color;
        if (mView != null) {
            mView.setShadowColor(mShadowColor);
        }
    }

    /**
     * @return color
     */
    public int getShadowColor() {
        return mShadowColor;
    }

    /**
     * 文字阴影外发光宽度（最大20.0f）
     *
     * @param shadowWidth shadowWidth
     */
    public void setShadowWidth(float shadowWidth) {
        // Only an upper bound is applied, so 35 is stored as 20 and negative values pass
        // unchanged.
        shadowWidth = Math.min(shadowWidth, 20.0f);
        this.mShadowWidth = shadowWidth;
        if (mView != null) {
            mView.setShadowWidth(mShadowWidth);
        }
    }

    /**
     * @return float
     */
    public float getShadowWidth() {
        return mShadowWidth;
    }

    /**
     * 重置字幕显示区域
     *
     * @param rect 范围输入 为显示框 将被编辑frame拉申
     */
    public void setShowRectF(RectF rect) {
        // Moves the display area and center first. With layers present, the scale is multiplied by
        // the ratio of new width to the first layer's old width: 0.2 growing to 0.3 scales by 1.5.
        // Each layer then gets the rect and the negated, rounded rotation. With no layers, apply
        // renders them instead, and a failure is only printed.
        updateDisplayRectF(rect);
        if (list != null && list.size() > 0) {
            RectF sr = getShowRectF();
            float scale = rect.width() / sr.width();
            setScale(scale * getScale());
            for (CaptionLiteObject captionLiteObject : list) {
                captionLiteObject.setShowRectF(rect);
                captionLiteObject.setAngle(-Math.round(mRotateCaption));
            }
        } else {
            try {
                apply();
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return RectF object
     */
    public RectF getShowRectF() {
        // The first layer's rect takes priority. Without layers, the display rect is refreshed
        // from the live view and returned.
        if (list != null && list.size() > 0) {
            return list.get(0).getShowRectF();
        }
        return getCaptionDisplayRectF();
    }

    /**
     * 设置字幕描边颜色
     *
     * @param borderColor 描边颜色
     */
    public void setStrokeColor(int borderColor) {
        mStrokeColor = borderColor;
        if (mView != null) {
            mView.setStrokeColor(mStrokeColor);
        }
    }

    /**
     * @return color
     */
    public int getStrokeColor() {
        return mStrokeColor;
    }

    /**
     * @return color
     */
    public int getTextColor() {
        return mTextColor;
    }

    public int getTextColorAlpha() {
        return mTextColorAlpha;
    }

    public int getTextStrokeAlpha() {
        return mTextStrokeAlpha;
    }

    public float getTextStrokeWidth() {
        return mTextStrokeWidth;
    }

    /**
     * change text color;
     */
    public void setTextColor(int textColor) {
        mTextColor = textColor;
        if (mView != null) {
            mView.setInputTextColor(mTextColor);
        }
    }

    /**
     * @param flag true has frame
     */
    public void setFlower(boolean flag) {
        // Turning this on without the full setFlower leaves the gradient arrays at whatever they
        // last held.
        mFlower = flag;
        if (mView != null) {
            mView.setFlower(flag);
        }
    }

    /**
     * @param flowerTextColor int[]
     * @param position        float[]
     * @param bitmap          bitmap
     * @param centerColor     centerColor
     * @param outermostColor  outermostColor
     * @param flag            背景是否模糊
     * @param background      背景
     * @param bgColor         背景色
     * @param bgStrokeColor   背景色框
     * @param bgNum           背景色框 长了角
     * @param bgDistance      背景色距离
     */
    public void setFlower(int[] flowerTextColor, float[] position, Bitmap bitmap, int centerColor, int outermostColor, boolean flag, boolean background, int bgColor, int bgStrokeColor, int bgNum, float[] bgDistance) {
        // Turns flower mode on and stores every parameter so later renders and copies can replay
        // them.
        mFlower = true;
        mBitmap = bitmap;
        mFlowerTextColor = flowerTextColor;
        mPosition = position;
        mCenterColor = centerColor;
        mOutermostColor = outermostColor;
        mBlurMask = flag;
        mBackground = background;
        mBgColor = bgColor;
        mBgStrokeColor = bgStrokeColor;
        mBgNum = bgNum;
        mBgDistance = bgDistance;
        if (mView != null) {
            mView.setFlowerParams(flowerTextColor, position, bitmap, centerColor, outermostColor, flag, mBackground, mBgColor, mBgStrokeColor, mBgNum, mBgDistance);
        }

    }

    /**
     * Has no effect unless flower mode is on. It replaces the gradient with a single color
     * stretched over positions 0 to 1.
     */
    public void setFlowerColor(int flowerColor) {
        if (mFlower) {
            mFlowerTextColor = new int[]{flowerColor, flowerColor};
            mPosition = new float[]{0, 1};
            if (mView != null) {
                mView.setFlowerColor(flowerColor);
            }
        }
    }

    /**
     * return font path
     *
     * @return font path
     */
    public String getFontFilePath() {
        return mFontPath;
    }

    /**
     * 设置TTF字体文件路径
     *
     * @param path font path
     */
    public void setFontByFilePath(String path) {
        mFontPath = path;
        if (mView != null) {
            mView.setTTFLocal(mFontPath);
        }
    }

    /**
     * 动作序列帧
     *
     * @param textRectF  范围
     * @param frameArray 关键帧
     * @throws InvalidArgumentException 异常
     */
    @Deprecated
    public void setFrameArray(int caption_type, RectF showRectF, RectF textRectF, SparseArray<FrameInfo> frameArray, ArrayList<TimeArray> list, boolean lashen, RectF ninePitchRect, boolean onlyone) throws InvalidArgumentException {
        // Uses the current mStyleDisf as the style factor.
        setFrameArray(caption_type, showRectF, textRectF, frameArray, list, lashen, ninePitchRect, onlyone, mStyleDisf);
    }

    /**
     * 动作序列帧
     *
     * @param textRectF   范围
     * @param frameArray  关键帧
     * @param ninePitch   float
     * @param styleDisf   styleDisf
     * @param timeArrays  时间
     * @param caption_type 效果类型
     * @throws InvalidArgumentException 异常
     */
    public void setFrameArray(int caption_type, RectF showRectF, RectF textRectF, SparseArray<FrameInfo> frameArray, ArrayList<TimeArray> timeArrays, boolean lashen, RectF ninePitch, boolean onlyone, float styleDisf) throws InvalidArgumentException {
        // Null or empty rects, or an empty frame array, are rejected before any field changes.
        if (showRectF == null || textRectF == null || frameArray == null) {
            throw new InvalidArgumentException("setFrameArray 参数不能为null");
        }
        if (showRectF.isEmpty() || textRectF.isEmpty() || frameArray.size() == 0) {
            throw new InvalidArgumentException("setFrameArray 参数异常");
        }

        // A stretch region is required only when lashen is true.
        if (lashen) {
            if (ninePitch == null || ninePitch.isEmpty()) {
                throw new InvalidArgumentException("setFrameArray 拉伸区域异常");
            }
        }
        pid = 0;
        // Resets the cached scale to the style factor, dropping any earlier scaling.
        mScale = styleDisf;
        updateStyleDisf(styleDisf);
        mShowRectF = new RectF(showRectF);
        type = caption_type;
        mTextRectF = new RectF(textRectF);
        mNinePitchF = new RectF(ninePitch);
        // SparseArray.valueAt walks keys in ascending order, so frames are stored sorted by key.
        this.frameList = new ArrayList<>();
        if (frameArray != null) {
            for (int i = 0, c = frameArray.size(); i < c; i++) {
                frameList.add(frameArray.valueAt(i));
            }
        }
        if (frameList.size() > 0)
            mBgPath = frameList.get(0).path;
        // Reuses the existing list and copies the given entries. A null argument leaves it empty.
        if (this.timeArrays == null) {
            this.timeArrays = new ArrayList<TimeArray>();
        } else {
            this.timeArrays.clear();
        }
        if (timeArrays != null) {
            for (int i = 0, c = timeArrays.size(); i < c; i++) {
                this.timeArrays.add(timeArrays.get(i));
            }
        }
        this.lashen = lashen;
        this.onlyone = onlyone;
        // Captures the live view's rect before applyParams recomputes the show rect and center
        // from the new fractions.
        saveDisplay();
        applyParams();
        if (mView != null) {
            mView.setLayoutParams(type, mTextRectF, frameList, this.timeArrays, this.lashen, this.onlyone, new PointF(mCenterPointF.x, mCenterPointF.y), mNinePitchF, mShowRect, mStyleDisf, bAutoWrap, 0);
            // With a live view, the pixel center is recomputed and pushed so the view jumps to the
            // new area.
            mImageCenterPoint = new Point((int) (parentSize.x * mCenterPointF.x), (int) (parentSize.y * mCenterPointF.y));
            mView.setCenterUpdate(new Point(mImageCenterPoint));
        }
    }

    /**
     * 动作序列帧
     *
     * @param textRectF 范围
     * @param path      关键帧
     * @throws InvalidArgumentException 异常
     */
    public void setFrameArray(int type, RectF showRectF, RectF textRectF, String path, boolean lashen, RectF ninePitch, boolean onlyone, float styleDisf) throws InvalidArgumentException {
        // Wraps a single image as frame key 0 and passes null time arrays, which clears the
        // existing ones.
        SparseArray<FrameInfo> arrays = new SparseArray<>();
        arrays.put(0, new FrameInfo(0, path));
        setFrameArray(type, showRectF, textRectF, arrays, null, lashen, ninePitch, onlyone, styleDisf);
    }

    /**
     * @return text string
     */
    public String getText() {
        return mText;
    }

    /**
     * set text str
     *
     * @param text text
     */
    public void setText(CharSequence text) {
        // Keeps the styled sequence for later renders. A null argument stores "" as plain text,
        // but the live view receives null.
        mCharSequence = text;
        if (text != null) {
            mText = text.toString();
        } else {
            mText = "";
        }
        if (mView != null) {
            mView.setInputText(text);
        }
    }

    /**
     * set text str
     *
     * @param text text
     */
    public void setText(String text) {
        // Clears any styled sequence so updateText falls back to this plain string.
        mCharSequence = null;
        mText = text == null ? "" : text;
        if (mView != null) {
            mView.setInputText(mText);
        }
    }

    public float getRotateCaption() {
        return mRotateCaption;
    }

    /**
     * 图片旋转角度
     *
     * @param rotateCaption float
     */
    public void rotateCaption(float rotateCaption) {
        // Rendered layers receive the angle, negated and rounded, on the next apply or
        // setShowRectF.
        mRotateCaption = rotateCaption;
        if (mView != null) {
            mView.setRotateInvalidate(mRotateCaption);
        }
    }

    /**
     * 设置开始时间轴和结束时间轴
     *
     * @param startTimeline 开始时间
     * @param endTimeline   结束时间
     */
    public void setTimelineRange(float startTimeline, float endTimeline) {
        setTimelineRange(startTimeline, endTimeline, true);
    }

    public void setTimelineRange(float startTimeline, float endTimeline, boolean update) {
        // Does nothing when both ends are unchanged. Otherwise every layer's range is updated, and
        // when update is true updateCaption refreshes playback, which only takes effect for an
        // applied caption.
        if (mStartTimeline != startTimeline || mEndTimeline != endTimeline) {
            mStartTimeline = startTimeline;
            mEndTimeline = endTimeline;
            if (list != null) {
                for (int i = 0, c = list.size(); i < c; i++) {
                    list.get(i).setTimelineRange(mStartTimeline, mEndTimeline);
                }
                if (update) {
                    updateCaption(mVirtualVideo);
                }
            }
        }
    }

    /**
     * @return caption start time
     */
    public float getTimelineStart() {
        return mStartTimeline;
    }

    /**
     * @return caption end time
     */
    public float getTimelineEnd() {
        return mEndTimeline;
    }

    /**
     * 字幕出现时动画效果
     *
     * @param anim 字幕出现时动画效果
     */
    @Deprecated
    public void setTextAnim(CaptionAnimation anim) {
        // Stores a new CaptionAnimation built from the argument. The argument itself goes to the
        // last layer, and only when at least two layers exist.
        mTextAnim = (anim != null ? (new CaptionAnimation(anim)) : null);
        int tc = list.size();
        if (tc >= 2) {
            list.get(tc - 1).setCaptionAnimation(anim);
        }
    }


    /**
     * 字幕消失时动画效果
     *
     * @param anim 字幕消失时动画效果
     */
    public void setImageAnim(CaptionAnimation anim) {
        // Stores a new CaptionAnimation built from the argument, and passes the argument itself to
        // the first layer when any layer exists.
        mImageAnim = (anim != null ? (new CaptionAnimation(anim)) : null);
        if (list.size() >= 1) {
            list.get(0).setCaptionAnimation(anim);
        }
    }

    /**
     * @see com.alvaza.models.caption.CaptionObject.CaptionType
     */
    public void setCaptionType(CaptionType type) {
        this.mCaptionType = type;
    }

    /**
     * @return 字幕类型
     * @see com.alvaza.models.caption.CaptionObject.CaptionType
     */
    public CaptionType getCaptionType() {
        return mCaptionType;
    }

    /**
     * Used by createSubObject when the player is in expanding fit mode.
     */
    public void setNewPreviewSize(int newMOutVideoWidth, int newMOutVideoHeight) {
        mOutVideoWidth = newMOutVideoWidth;
        mOutVideoHeight = newMOutVideoHeight;
    }

    /**
     * 设置字幕显示范围
     *
     * @param rect displayRectF
     */
    public void updateDisplayRectF(RectF rect) {
        // Null or empty rects are ignored. A valid rect also recenters the caption through
        // setCenter.
        if (rect != null && !rect.isEmpty()) {
            mDisplayRectF.set(rect);
            setCenter(new PointF(mDisplayRectF.centerX(), mDisplayRectF.centerY()));
        }
    }

    public void bindInternalObject(Object bindInternalObject) {
        mBindInternalObject = bindInternalObject;
    }

    /**
     * Stores the list reference itself, not a copy.
     */
    public void updatePointFList(List<PointF> listPoint) {
        mBackupListPointF = listPoint;
    }

    public void updateStyleDisf(float styleDisf) {
        mStyleDisf = styleDisf;
    }

    /**
     * Builds an off-screen CaptionView with the same parameters as the editing view and records
     * its bounds as mDisplayRectF. It then saves frame 0 to a uniquely named PNG, keeps the view's
     * stroke points and releases it. The layer rect adds the saved crop offset to the view bounds:
     * view left 100 plus crop left 20 on a 1000-pixel parent gives 0.12.
     */
    private CaptionLiteObject draw2PNG(Point center, float f, CaptionView.SaveState state, float parentWidth, float parentHeight) {
        CaptionView captionView = new CaptionView(mPlayer.getContext(), 0, getText(),
                getTextColor(), getFontFilePath(), mStyleDisf, new Point(parentSize),
                new Point(center), (int) getFontSize(), mStrokeColor, mBgPath, type, mTextRectF, lashen, onlyone,
                frameList, timeArrays, mCaptionType, new PointF(mCenterPointF.x, mCenterPointF.y), mNinePitchF, getAlignment(), new Rect(mShowRect), mTextColorAlpha, mTextStrokeAlpha, mTextStrokeWidth, mBold, mItalic, mIsShadow, mShadowColor, mShadowWidth, mBGColor, bAutoWrap, 0);
        captionView.setSaveState(state);
        captionView.setLayoutParams(type, mTextRectF, frameList, timeArrays, lashen, onlyone, new PointF(mCenterPointF.x, mCenterPointF.y), mNinePitchF, mShowRect, mStyleDisf, bAutoWrap, 0);
        updateText(captionView);
        captionView.setTextAlginTypeInvalidate(getAlignment());
        captionView.setInputTextColor(getTextColor());
        captionView.setDisf(f);
        captionView.setCenterUpdate(center);
        captionView.setRotateInvalidate(getRotateCaption());
        if (mFlower) {
            captionView.setFlowerParams(mFlowerTextColor, mPosition, mBitmap, mCenterColor, mOutermostColor, mBlurMask, mBackground, mBgColor, mBgStrokeColor, mBgNum, mBgDistance);
        }
        Rect viewRect = new Rect(captionView.getLeft(), captionView.getTop(), captionView.getRight(), captionView.getBottom());
        mDisplayRectF.set(viewRect.left / parentWidth, viewRect.top / parentHeight, viewRect.right / parentWidth, viewRect.bottom / parentHeight);
        boolean isText = state == CaptionView.SaveState.STATE_SAVE_TEXT;
        // Name built from a prefix, the identity hash and System.nanoTime, so repeated applies
        // write new files.
        String source = SettingKeys.withExtension((isText ? "sub_text_" : "sub_") + getId() + "_" + System.nanoTime(), "png");
        Rect rect = new Rect();
        captionView.saveImage(source, rect);
        mBackupListPointF = captionView.getListPoint();
        captionView.release();
        int left = viewRect.left + rect.left;
        int top = viewRect.top + rect.top;
        RectF disPlayF = new RectF(left / parentWidth, top / parentHeight, (left + rect.width()) / parentWidth, (top + rect.height()) / parentHeight);

        CaptionLiteObject liteObject = createSubObject(source, viewRect, isText, parentWidth, parentHeight, disPlayF);
        // 其余帧逐帧生成图片
        for (int i = 1, c = frameList.size(); i < c; i++) {
            FrameInfo frameInfo = frameList.get(i);
            source = createWhileFrame(center, f, state, parentWidth, parentHeight, i);
            liteObject.addMediaFilePath(MiscUtils.ms2s(frameInfo.time), source);
        }
        return liteObject;
    }

    /**
     * Same build as draw2PNG but for frame index i, which is passed to both the constructor and
     * setLayoutParams. The file name also includes i, and the crop rect and stroke points are
     * discarded.
     */
    private String createWhileFrame(Point center, float f, CaptionView.SaveState savestate, float parentWidth, float parentHeight, int i) {
        CaptionView wcaptionV = new CaptionView(mPlayer.getContext(), 0, getText(),
                getTextColor(), getFontFilePath(), mStyleDisf, new Point(parentSize),
                new Point(center), (int) getFontSize(), mStrokeColor, mBgPath, type, mTextRectF, lashen, onlyone,
                frameList, timeArrays, mCaptionType, new PointF(mCenterPointF.x, mCenterPointF.y), mNinePitchF, getAlignment(), new Rect(mShowRect), mTextColorAlpha, mTextStrokeAlpha, mTextStrokeWidth, mBold, mItalic, mIsShadow, mShadowColor, mShadowWidth, mBGColor, bAutoWrap, i);
        wcaptionV.setSaveState(savestate);
        wcaptionV.setLayoutParams(type, mTextRectF, frameList, timeArrays, lashen, onlyone, new PointF(mCenterPointF.x, mCenterPointF.y), mNinePitchF, mShowRect, mStyleDisf, bAutoWrap, i);
        updateText(wcaptionV);
        wcaptionV.setTextAlginTypeInvalidate(getAlignment());
        wcaptionV.setInputTextColor(getTextColor());
        wcaptionV.setDisf(f);
        wcaptionV.setCenterUpdate(center);
        wcaptionV.setRotateInvalidate(getRotateCaption());
        if (mFlower) {
            wcaptionV.setFlowerParams(mFlowerTextColor, mPosition, mBitmap, mCenterColor, mOutermostColor, mBlurMask, mBackground, mBgColor, mBgStrokeColor, mBgNum, mBgDistance);
        }
        String source = SettingKeys.withExtension(((savestate == CaptionView.SaveState.STATE_SAVE_TEXT ? "sub_text_" : "sub_") + getId() + "_" + i + "_" + System.nanoTime()), "png");
        Rect rect = new Rect();
        wcaptionV.saveImage(source, rect);
        wcaptionV.release();
        return source;
    }

    /**
     * Creates one layer for the file with the caption's timeline range, its rect, the matching
     * animation and the negated, rounded rotation. In expanding fit mode with differing aspect
     * ratios, the rect is recomputed against the scaled video size instead of the parent.
     */
    private CaptionLiteObject createSubObject(String source, Rect rect, boolean isText, float parentWidth, float parentHeight, RectF disPlayF) {
        CaptionLiteObject liteObject = new CaptionLiteObject(null, source);
        liteObject.setTimelineRange(getTimelineStart(), getTimelineEnd());
        RectF showF = new RectF();
        //处理拉伸后效果问题
        boolean expanding = mPlayer.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING;
        if (expanding) {
            if (mOutVideoWidth == 0 || mOutVideoHeight == 0) {
                mOutVideoWidth = mPlayer.getVideoWidth();
                mOutVideoHeight = mPlayer.getVideoHeight();
            }
            // Example: output 1920x1080 on a 1080x1080 parent gives ratio_x 0.5625 and ratio_y 1,
            // so h becomes 1080, w becomes 1920 and offset_x becomes 420. A view left edge of 100
            // then maps to 520 / 1920, about 0.271.
            float ratio_o = (float) mOutVideoWidth / mOutVideoHeight;
            float ratio_n = parentWidth / parentHeight;
            // The ratios are compared as exact floats, so only an exact match skips the
            // correction.
            if (ratio_o != ratio_n) {
                float ratio_x = parentWidth / mOutVideoWidth;
                float ratio_y = parentHeight / mOutVideoHeight;
                float w, h;
                if (ratio_x >= ratio_y) {
                    w = parentWidth;
                    h = parentWidth / ratio_o;
                } else {
                    h = parentHeight;
                    w = parentHeight * ratio_o;
                }
                int offset_x = (int) ((w - parentWidth) / 2);
                int offset_y = (int) ((h - parentHeight) / 2);
                // No positive offset on either axis means the scaled video does not overflow the
                // parent, so the uncorrected rect is kept.
                if (offset_x <= 0 && offset_y <= 0) {
                    showF.set(disPlayF);
                } else {
                    Rect offsetR = new Rect(rect.left + offset_x, rect.top + offset_y, rect.right + offset_x, rect.bottom + offset_y);
                    showF.set(offsetR.left / w, offsetR.top / h, offsetR.right / w, offsetR.bottom / h);
                }
            } else {
                showF.set(disPlayF);
            }
        } else {
            showF.set(disPlayF);
        }
        //动画
        if (isText) {
            liteObject.setCaptionAnimation(mTextAnim);
        } else {
            liteObject.setCaptionAnimation(mImageAnim);
        }
        liteObject.setShowRectF(showF);
        // Rounded, then negated: a rotation of 30.6 gives an angle of -31.
        liteObject.setAngle(-Math.round(mRotateCaption));
        return liteObject;
    }

    /**
     * 设置字幕对应的背景框自动抓换行
     *
     * @param autoWrap 是否换行 true
     */
    public void setAutoWrap(boolean autoWrap) {
        // Only stored. It reaches a view when the next one is built.
        bAutoWrap = autoWrap;
    }

    /**
     * 绑定Player和virtualVideo
     *
     * @param videoVideo   关联的多功能编辑虚拟视频
     * @param virtualVideo 关联的播放器
     * @throws InvalidArgumentException 异常
     */
    public void setVirtualVideo(VirtualVideo videoVideo, VirtualVideoView virtualVideo) throws InvalidArgumentException {
        // The fields are assigned before the null check, so a failing call still replaces the
        // earlier binding. The parent size is read from the word layout and is 0 if that layout
        // has not been laid out yet.
        mVirtualVideo = videoVideo;
        mPlayer = virtualVideo;
        if (mVirtualVideo == null || mPlayer == null) {
            throw new InvalidArgumentException("setVirtualVideo 参数不能为null");
        }
        setParentSize(mPlayer.getWordLayout().getWidth(), mPlayer.getWordLayout().getHeight());
    }

    /**
     * 结束编辑状态生效
     *
     * @param isApply 是否生效 false 恢复为前张
     */
    public void quitEditCaptionMode(boolean isApply) {
        quitEditCaptionMode(isApply, true);
    }

    /**
     * Before the editing view is removed, its bounds, scale, shadow color, text and font path are
     * read back into the fields. With isApply the layers are re-rendered and the player refreshed,
     * and failures are only printed. Without it the existing layers are refreshed when needUpdate
     * is true.
     */
    public void quitEditCaptionMode(boolean isApply, boolean needUpdate) {
        if (mView != null) {
            if (mPlayer != null) {
                if (mPlayer.getWordLayout() != null) {
                    saveDisplay();
                    // The center becomes the middle of the saved bounds: (0.2, 0.4, 0.6, 0.5)
                    // gives (0.4, 0.45).
                    mCenterPointF = new PointF(mDisplayRectF.centerX(), mDisplayRectF.centerY());
                    mImageCenterPoint.set((int) (parentSize.x * mCenterPointF.x), (int) (parentSize.y * mCenterPointF.y));
                    mScale = mView.getDisf();
                    mShadowColor = mView.getShadowColor();
                    mCharSequence = mView.getText();
                    mText = mCharSequence.toString();
                    mFontPath = mView.getTTFlocal();
                    mPlayer.getWordLayout().removeView(mView);
                } else {
                    Log.e(TAG, "quitEditCaptionMode: >>wordlayout is null");
                }
            }
            // Runs even when the player is missing, so the stroke points survive release.
            mBackupListPointF = mView.getListPoint();
            mView.release();
            mView = null;
        }
        if (isApply) {
            try {
                apply();
                if (mPlayer != null)
                    mPlayer.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mVirtualVideo != null && needUpdate) {
                updateCaption(mVirtualVideo);
            }
            if (mPlayer != null)
                mPlayer.refresh();
        }
    }

    /**
     * LEFT maps to ALIGN_NORMAL and RIGHT to ALIGN_OPPOSITE; any other value gives ALIGN_CENTER.
     */
    private Layout.Alignment getAlignment() {
        Layout.Alignment alignType = Layout.Alignment.ALIGN_CENTER;
        if (mTextAlign == TEXT_ALIGNMENT_LEFT) {
            alignType = Layout.Alignment.ALIGN_NORMAL;
        } else if (mTextAlign == TEXT_ALIGNMENT_RIGHT) {
            alignType = Layout.Alignment.ALIGN_OPPOSITE;
        }
        return alignType;
    }

    /**
     * 设置文字对齐方式
     *
     * @param align {@link #TEXT_ALIGNMENT_LEFT}, {@link #TEXT_ALIGNMENT_CENTER} or {@link #TEXT_ALIGNMENT_RIGHT}
     */
    public void setTextAlignment(int align) {
        // Clamps into 0..2: 5 becomes 2 and -3 becomes 0.
        mTextAlign = Math.max(TEXT_ALIGNMENT_LEFT, Math.min(TEXT_ALIGNMENT_RIGHT, align));
        if (mView != null) {
            mView.setTextAlginTypeInvalidate(getAlignment());
        }
    }

    public int getTextAlignment() {
        return mTextAlign;
    }

    /**
     * 获得描边区域
     *
     * @return list
     */
    public List<PointF> getListPoint() {
        // The live view's points take priority over the backup kept from the last released view.
        if (mView != null) {
            return mView.getListPoint();
        }
        return mBackupListPointF;
    }

    /**
     * Converts the live view's pixel bounds to fractions of parentSize: a view spanning 270..810
     * on a 1080-wide parent gives 0.25..0.75. Without a view, mDisplayRectF is left unchanged.
     */
    private void saveDisplay() {
        final float tl = parentSize.x + 0f;
        final float th = parentSize.y + 0f;
        if (mView != null) {
            float left = mView.getLeft() / tl;
            float top = mView.getTop() / th;
            float right = (mView.getRight() / tl);
            float bottom = (mView.getBottom() / th);
            mDisplayRectF.set(left, top, right, bottom);
        }
    }

    /**
     * 执行这个函数将更新动画字幕效果
     *
     * @param virtualVideo 多功能编辑视频对象
     */
    public void updateCaption(VirtualVideo virtualVideo) {
        // Always stores the video. It is asked to update only after apply has run, while a player
        // is bound and not playing.
        mVirtualVideo = virtualVideo;
        if (isApplyEd)
            if (mVirtualVideo != null && mPlayer != null) {
                if (!mPlayer.isPlaying()) {
                    mVirtualVideo.updateCaption(mPlayer, this);
                }
            }
    }

    /**
     * set caption tag obj
     *
     * @param obj tag
     */
    public void setTag(Object obj) {
        mTag = obj;
    }

    /**
     * caption tag
     *
     * @return object
     */
    public Object getTag() {
        return mTag;
    }


    /**
     * 刷新编辑中的字幕控件
     */
    public void onResume() {
        if (mView != null) {
            mView.invalidate();
        }
    }

    @Override
    public String toString() {
        return "CaptionObject{, hash=" + hashCode() +
                ", mStartTimeline=" + mStartTimeline +
                ", mEndTimeline=" + mEndTimeline +
                '}';
    }

    public Point getParentSize() {
        // Returns a copy, so callers cannot resize this caption's parent.
        return parentSize != null ? new Point(parentSize) : null;
    }

    /**
     * The bound object must be a HashMap of String to ArrayList of SubtitleSegment, otherwise the
     * casts throw ClassCastException. Each non-null segment is recycled, the map is cleared and
     * the binding dropped. The layers are cleared in every case.
     */
    public void recycle() {
        Object value = getBindInternalObject();
        if (value != null) {
            HashMap<String, List<SubtitleSegment>> results = (HashMap<String, List<SubtitleSegment>>) value;
            Set<Map.Entry<String, List<SubtitleSegment>>> set = results.entrySet();
            for (Map.Entry<String, List<SubtitleSegment>> entry : set) {
                if (entry != null) {
                    ArrayList<SubtitleSegment> infos = (ArrayList<SubtitleSegment>) entry.getValue();
                    for (SubtitleSegment segment : infos)
                        if (segment != null) {
                            segment.recycle();
                        }
                }
            }
            results.clear();
            bindInternalObject(null);
        }
        list.clear();
    }

    /**
     * 当前字幕在预览框中的显示区域
     *
     * @return 显示区域
     */
    public RectF getCaptionDisplayRectF() {
        // Refreshes from the live view first, then returns a copy.
        saveDisplay();
        return new RectF(mDisplayRectF);
    }

    public Object getBindInternalObject() {
        return mBindInternalObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Marker written first so the reader can tell a versioned layout from the untagged one.
     */
    private static final String VER_TAG = "191224CaptionObj";
    /**
     * The reader gates each head group on this number, so a new group must be written first in
     * writeToParcel and checked first in the constructor under a higher value.
     */
    private static final int VER = 6;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Head groups are written newest first: frames (version 6), flower settings (5),
        // animations (4), auto wrap (3), backup points (2), then shadow and background (1). The
        // untagged fields follow in the order the constructor reads them.
        dest.writeString(VER_TAG);
        dest.writeInt(VER);
        dest.writeTypedList(frameList);
        dest.writeByte(mFlower ? (byte) 1 : (byte) 0);
        dest.writeIntArray(this.mFlowerTextColor);
        dest.writeFloatArray(this.mPosition);
        dest.writeInt(this.mCenterColor);
        dest.writeInt(this.mOutermostColor);
        dest.writeByteArray(this.getBytesFromBitmap(mBitmap));
        dest.writeByte(this.mBlurMask ? (byte) 1 : (byte) 0);
        dest.writeTypedList(mAnimationObjectList);
        dest.writeByte(this.bAutoWrap ? (byte) 1 : (byte) 0);
        dest.writeTypedList(mBackupListPointF);
        dest.writeInt(this.mShadowColor);
        dest.writeFloat(this.mShadowWidth);
        dest.writeInt(this.mBGColor);
        dest.writeFloat(this.mStartTimeline);
        dest.writeFloat(this.mEndTimeline);
        dest.writeParcelable(this.mTextAnim, flags);
        dest.writeParcelable(this.mImageAnim, flags);
        // -1 marks a null type, matching the constructor's mapping.
        dest.writeInt(this.mCaptionType == null ? -1 : this.mCaptionType.ordinal());
        dest.writeParcelable(this.parentSize, flags);
        dest.writeParcelable(this.mDisplayRectF, flags);
        dest.writeFloat(this.mScale);
        dest.writeParcelable(this.mShowRectF, flags);
        dest.writeParcelable(this.mShowRect, flags);
        dest.writeTypedList(this.list);
        dest.writeString(this.mText);
        dest.writeInt(this.mTextAlign);
        dest.writeByte(this.mIsShadow ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mBold ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mItalic ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mTextColor);
        dest.writeInt(this.mTextColorAlpha);
        dest.writeInt(this.mTextStrokeAlpha);
        dest.writeFloat(this.mTextStrokeWidth);
        dest.writeInt(this.mStrokeColor);
        dest.writeFloat(this.mFontSize);
        dest.writeString(this.mFontPath);
        dest.writeParcelable(this.mTextRectF, flags);
        dest.writeSparseArray(this.frameArray);
        dest.writeList(this.timeArrays);
        dest.writeInt(this.type);
        dest.writeByte(this.lashen ? (byte) 1 : (byte) 0);
        dest.writeByte(this.onlyone ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.mCenterPointF, flags);
        dest.writeParcelable(this.mTextRect, flags);
        dest.writeInt(this.mTextHeight);
        dest.writeParcelable(this.mNinePitch, flags);
        dest.writeParcelable(this.mNinePitchF, flags);
        dest.writeString(this.mBgPath);
        dest.writeInt(this.pid);
        dest.writeFloat(this.mScaleCaption);
        dest.writeFloat(this.mRotateCaption);
        dest.writeParcelable(this.mImageCenterPoint, flags);
        dest.writeByte(this.isApplyEd ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isMoved ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.mStyleDisf);
    }

    /**
     * Rebuilds captions through the Parcel constructor. Transient fields such as the bound player
     * and the live view come back unset.
     */
    public static final Creator<CaptionObject> CREATOR = new Creator<CaptionObject>() {
        @Override
        public CaptionObject createFromParcel(Parcel in) {
            return new CaptionObject(in);
        }

        @Override
        public CaptionObject[] newArray(int size) {
            return new CaptionObject[size];
        }
    };
}
