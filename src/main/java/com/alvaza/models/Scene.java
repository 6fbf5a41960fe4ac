/*
 * Groups media objects with a transition, a permutation mode, a display aspect ratio, a tag and
 * the background settings held in ExtScene. The permutation mode decides how the duration is
 * summed and where the aspect ratio comes from. Combination mode also switches off the backgrounds
 * of the media the scene holds. Parcels start with a version marker and number, and reading falls
 * back to older unmarked data. AE fragments are kept only in memory: they are neither parcelled
 * nor copied.
 */
package com.alvaza.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.annotation.Keep;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AspectRatioSource;
import com.alvaza.models.internal.ExtScene;
import com.alvaza.models.internal.FragTimeLineInfo;
import com.alvaza.models.internal.FragmentInfoImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 场景对象，包含一个或多个媒体对象（图像、视频），以及转场、排列方式、背景等设置。
 *
 */
@Keep
public class Scene implements Parcelable, AspectRatioSource, VisualFilterInterface {
    /**
     * Written first by writeToParcel. Marked data then holds the version number, ExtScene from
     * version 2 on, the aspect ratio and the tag, ahead of the media list.
     */
    private static final String VER_TAG = "190105SceneObj";
    private static final int VER = 2;

    /**
     * Kind markers written before the tag. A Parcelable or Serializable tag follows its marker,
     * while TAG_OTHER is followed by nothing and reads back as a null tag.
     */
    private static final int TAG_OTHER = -202;
    private static final int TAG_PARCEL = -200;
    private static final int TAG_SERIALIZABLE = -201;

    /**
     * background 未指定颜色
     */
    public static final int UNKNOWN_COLOR = Integer.MIN_VALUE;

    /**
     * Kept non-null: restoring from a parcel replaces a missing list with an empty one.
     */
    private List<MediaObject> mMediaList = new ArrayList<>();
    private Transition mTransition;
    private PermutationMode mPermutationMode = PermutationMode.LINEAR_MODE;
    /**
     * Reported by getDisAspectRatio(float) only in combination mode; defaults to 1.
     */
    private float mDisAspectRatio = 1.0f;
    private Object mTag;
    private ExtScene mExtScene = new ExtScene();

    /**
     * Transient, and skipped by both writeToParcel and copy, so AE fragments survive neither.
     */
    private transient List<FragTimeLineInfo> mFragmentInfoList;

    public Scene() {
    }

    /**
     * 初始化Scene
     *
     * @param path 媒体路径
     * @throws InvalidArgumentException 传递的路径有误，解析不了
     */
    public Scene(String path) throws InvalidArgumentException {
        this();
        addMedia(path);

    }

    /**
     * 添加Scene中的一个MediaObject
     *
     * @param path 媒体路径
     * @return 返回新建的MediaObject对象
     */
    public MediaObject addMedia(String path) throws InvalidArgumentException {
        // The MediaObject is built before the list is touched, so an unparseable path throws and
        // leaves the scene unchanged.
        final MediaObject media = new MediaObject(path);
        mMediaList.add(media);
        // In combination mode every media's background is hidden again, including the one just
        // added.
        if (mPermutationMode == PermutationMode.COMBINATION_MODE) {
            for (MediaObject m : mMediaList) {
                m.setBackgroundVisiable(false);
            }
        }
        return media;
    }

    /**
     * 添加已有的MediaObject
     *
     * @param media MediaObject
     * @return this
     */
    public Scene addMedia(MediaObject media) {
        if (media == null) {
            throw new IllegalArgumentException("Media object invalid.");
        }
        mMediaList.add(media);
        // Notifies the media that it joined a scene and clears its blend parameters. This overload
        // does not hide backgrounds in combination mode.
        media.getInternalObj().onAddToScene();
        media.setBlendParameters(null);
        return this;
    }

    /**
     * 添加过渡效果
     *
     * @param transitionType   转场类型 {@link com.alvaza.models.TransitionType Transition}
     * @param grayAlphaPicPath 转场mask图像
     * @return 返回一个过渡实例，可以进一步设置属性
     */
    public Transition setTransition(TransitionType transitionType, String grayAlphaPicPath) {
        // Reuses the existing Transition, so a reference returned by an earlier call also sees the
        // new type and mask path.
        if (mTransition == null) {
            mTransition = new Transition(transitionType, grayAlphaPicPath);
        } else {
            mTransition.setType(transitionType);
            mTransition.setGrayAlphaPath(grayAlphaPicPath);
        }

        return mTransition;
    }

    /**
     * 添加过渡效果
     *
     * @param transition 动画实例，可以通过{@link #setTransition(TransitionType, String)setTransition}获得
     */
    public void setTransition(Transition transition) {
        mTransition = transition;
    }

    /**
     * 设置媒体排列方式
     *
     * @param mode 两种方式：
     *             <ul>
     *             <li>线性{@link com.alvaza.models.PermutationMode#LINEAR_MODE LINEAR_MODE}
     *             则各个MediaObject首尾相连</li>
     *             <li>组合{@link com.alvaza.models.PermutationMode#COMBINATION_MODE
     *             COMBINATION_MODE}则各个MediaObject的时间取决于其timeLine设置，且不显示各自背景</li>
     *             </ul>
     */
    public void setPermutationMode(PermutationMode mode) {
        if (mode != null) {
            // Only a switch into combination mode changes the media; going back to linear leaves
            // their backgrounds hidden. A null mode is ignored.
            mPermutationMode = PermutationMode.valueOf(mode.name());
            if (mPermutationMode == PermutationMode.COMBINATION_MODE) {
                for (MediaObject media : mMediaList) {
                    media.setBackgroundVisiable(false);
                }
            }
        }
    }

    /**
     * 设置属性
     *
     * @param tag 任意一个类，作为标识
     */
    public void setTag(Object tag) {
        mTag = tag;
    }

    /**
     * 设置背景媒体
     *
     * @param path 背景媒体对象
     */
    public void setBackground(MediaObject path) {
        mExtScene.setBackground(path);
    }

    /**
     * 设置单一的背景
     *
     * @param color 背景颜色
     */
    public void setBackground(int color) {
        mExtScene.setBackground(color);
    }

    /**
     * 设置显示比例（限制在0.1-2.0之间），并切换为组合模式
     *
     * @param ratio 显示比例
     */
    public void setDisAspectRatio(float ratio) {
        // Clamps into 0.1 to 2.0, so 3.0 becomes 2.0 and 0.05 becomes 0.1. It sets the mode field
        // directly, without the background hiding done by setPermutationMode.
        mDisAspectRatio = Math.max(0.1f, Math.min(ratio, 2.0f));
        mPermutationMode = PermutationMode.COMBINATION_MODE;
    }

    public float getDisAspectRatio() {
        return mDisAspectRatio;
    }

    @Override
    public float getDisAspectRatio(float size) {
        // Combination mode answers with the stored ratio. Otherwise a single media answers for
        // itself, several are combined by EnhanceVideoEditor.computeAspectRatio over a copy of the
        // list, and an empty list returns the size argument unchanged.
        if (mPermutationMode == PermutationMode.COMBINATION_MODE) {
            return mDisAspectRatio;
        } else if (mMediaList != null) {
            if (mMediaList.size() == 1) {
                return mMediaList.get(0).getDisAspectRatio(size);
            } else if (mMediaList.size() > 1) {
                return EnhanceVideoEditor.computeAspectRatio(new ArrayList<>(mMediaList), null, size, 640, false, false);
            }
        }

        return size;
    }

    public Transition getTransition() {
        return mTransition;
    }

    /**
     * Returns the live list, so a caller's changes affect this scene directly.
     */
    public List<MediaObject> getAllMedia() {
        return mMediaList;
    }

    public MediaObject getBackground() {
        return mExtScene.getBackground();
    }

    public PermutationMode getPermutationMode() {
        return mPermutationMode;
    }

    /**
     * 获取传递的tag
     *
     * @return 返回
     */
    public Object getTag() {
        return mTag;
    }

    public boolean isMultiMediaObjects() {
        return mMediaList != null && mMediaList.size() > 1;
    }

    /**
     * 获取场景时长
     *
     * @return 时长(秒)：组合模式取各媒体结束时间的最大值，否则为各媒体时长之和
     */
    public float getDuration() {
        // In combination mode, a media whose timeline end is 0 counts with its duration: ends of 5
        // and 0, with the second lasting 3, give 5. In linear mode durations add, with negatives
        // counting as 0: 2, 3 and -1 give 5.
        if (mMediaList == null || mMediaList.size() == 0) {
            return 0.0f;
        }
        float duration = 0.0f;

        if (mPermutationMode == PermutationMode.COMBINATION_MODE) {
            for (MediaObject mediaObject : mMediaList) {
                float timeLine = mediaObject.getTimelineTo();
                if (timeLine == 0.0f) {
                    timeLine = mediaObject.getDuration();
                }
                duration = Math.max(duration, timeLine);
            }
        } else {
            for (MediaObject mediaObject : mMediaList) {
                final float dur = mediaObject.getDuration();
                duration += Math.max(0.0f, dur);
            }
        }
        return duration;
    }

    // 时间轴时长：组合模式下取各媒体结束时间与时长中的较大值
    public float getTimeLineDuation() {
        if (mMediaList == null || mMediaList.size() == 0) {
            return 0.0f;
        }
        float duration = 0.0f;
        if (mPermutationMode == PermutationMode.COMBINATION_MODE) {
            for (MediaObject media : mMediaList) {
                // The duration also competes when an end is set: an end of 4 with a duration of 6
                // gives 6 here, but 4 in getDuration.
                float timeLine = media.getTimelineTo();
                float duration2 = media.getDuration();
                duration = Math.max(duration, Math.max(timeLine, duration2));
            }
        } else {
            for (MediaObject media : mMediaList) {
                final float dur = media.getDuration();
                duration += Math.max(0.0f, dur);
            }
        }
        return duration;
    }

    @Override
    public List<VisualFilterConfig> getFilterList() {
        // Reports the first media's filters as the scene's; an empty scene gives null.
        if (mMediaList != null && mMediaList.size() > 0) {
            return mMediaList.get(0).getFilterList();
        }
        return null;
    }

    @Override
    public void changeFilter(VisualFilterConfig filter)
            throws InvalidArgumentException {
        // Applies the filter to each media in order. If one throws, the earlier media keep the
        // change and the later ones are skipped.
        if (mMediaList != null) {
            int len = mMediaList.size();
            for (int i = 0; i < len; i++) {
                mMediaList.get(i).changeFilter(filter);
            }
        }
    }

    @Override
    public void changeFilter(int index, float... strideFrameIndex)
            throws InvalidArgumentException {
        int len = mMediaList.size();
        for (int i = 0; i < len; i++) {
            mMediaList.get(i).changeFilter(index, strideFrameIndex);
        }
    }

    @Override
    public void changeFilterList(List<VisualFilterConfig> filters)
            throws InvalidArgumentException {
        int len = mMediaList.size();
        for (int i = 0; i < len; i++) {
            mMediaList.get(i).changeFilterList(filters);
        }
    }

    protected Scene(Parcel in) {
        // Reads in the order writeToParcel writes. When the marker is absent, the read position is
        // reset and the aspect ratio, tag and ExtScene keep their defaults.
        int pos = in.dataPosition();
        if (VER_TAG.equals(in.readString())) {
            final int ver = in.readInt();
            // Version 1 data has no ExtScene, so the default instance stays.
            if (ver >= 2) {
                mExtScene = in.readParcelable(ExtScene.class.getClassLoader());
            }
            mDisAspectRatio = in.readFloat();
            int type = in.readInt();
            if (type == TAG_PARCEL) {
                mTag = in.readParcelable(getClass().getClassLoader());
            } else if (type == TAG_SERIALIZABLE) {
                mTag = in.readSerializable();
            } else {
                mTag = null;
            }
        } else {
            // 无版本标记的旧数据，回到起始位置读取
            in.setDataPosition(pos);
        }
        mMediaList = in.createTypedArrayList(MediaObject.CREATOR);
        if (mMediaList == null) {
            mMediaList = new ArrayList<>();
        }
        mTransition = in.readParcelable(com.alvaza.models.Transition.class
                .getClassLoader());
        final int mode = in.readInt();
        // -1 marks a null mode. Other numbers index PermutationMode by position, so its constant
        // order must stay stable.
        mPermutationMode = mode != -1 ? PermutationMode.values()[mode] : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(VER_TAG);
        dest.writeInt(VER);
        dest.writeParcelable(mExtScene, flags);
        dest.writeFloat(mDisAspectRatio);
        // Parcelable is tested first, so a tag that is both is written as Parcelable. Any other
        // tag is dropped and restored as null.
        if (mTag instanceof Parcelable) {
            dest.writeInt(TAG_PARCEL);
            dest.writeParcelable((Parcelable) mTag, flags);
        } else if (mTag instanceof Serializable) {
            dest.writeInt(TAG_SERIALIZABLE);
            dest.writeSerializable((Serializable) mTag);
        } else {
            dest.writeInt(TAG_OTHER);
        }

        dest.writeTypedList(mMediaList);
        dest.writeParcelable(mTransition, flags);
        dest.writeInt(mPermutationMode == null ? -1 : mPermutationMode
                .ordinal());
    }

    public static final Parcelable.Creator<com.alvaza.models.Scene> CREATOR = new Parcelable.Creator<com.alvaza.models.Scene>() {
        @Override
        public com.alvaza.models.Scene createFromParcel(Parcel source) {
            return new com.alvaza.models.Scene(source);
        }

        @Override
        public com.alvaza.models.Scene[] newArray(int size) {
            return new com.alvaza.models.Scene[size];
        }
    };

    /**
     * 拷贝实例. 涉及的所有MediaObject均进行拷贝
     *
     * @return 一个新的实例，与原实例数据一样
     */
    public Scene copy() {
        // Media are copied one by one through addMedia(MediaObject), so each copy is notified of
        // its scene and has its blend parameters cleared. The tag is shared rather than copied,
        // and the AE fragment list is not carried over.
        Scene scene = new Scene();
        final int size = mMediaList.size();
        for (int i = 0; i < size; i++) {
            scene.addMedia(mMediaList.get(i).copy());
        }

        // setPermutationMode hides the copied media's backgrounds when the mode is combination.
        scene.setPermutationMode(mPermutationMode);
        scene.mDisAspectRatio = mDisAspectRatio;
        if (mTransition != null) {
            scene.setTransition(mTransition.copy());
        }
        scene.mTag = mTag;
        scene.mExtScene = mExtScene.copy();

        return scene;
    }

    /**
     * 添加Scene的AE动画对象（不参与序列化）
     */
    public void addAEFragment(AEFragmentInfo aeFragmentInfo) {
        // Passes 0 for both the start and the end time.
        addAEFragment(aeFragmentInfo, 0f, 0f);
    }

    /**
     * 添加Scene的AE动画对象
     *
     * @param aeFragmentInfo 加入AEFragmentInfo
     * @param startTime 开始时刻
     * @param endTime 结束时刻
     */
    public void addAEFragment(AEFragmentInfo aeFragmentInfo, float startTime, float endTime) {
        if (mFragmentInfoList == null) {
            mFragmentInfoList = new ArrayList<>();
        }

        // The argument is cast to FragmentInfoImpl, so any other AEFragmentInfo implementation
        // throws ClassCastException.
        mFragmentInfoList.add(new FragTimeLineInfo((FragmentInfoImpl) aeFragmentInfo, startTime, 0, endTime, false));
    }

    /**
     * Null until the first fragment is added.
     */
    public List<FragTimeLineInfo> getAllAEFragmentList() {
        return mFragmentInfoList;
    }

    public ExtScene getExtScene() {
        return mExtScene;
    }

    @Override
    public String toString() {
        return "Scene{" +
                "mMediaList=" + mMediaList +
                ", mTransition=" + mTransition +
                ", mPermutationMode=" + mPermutationMode +
                ", mDisAspectRatio=" + mDisAspectRatio +
                ", mExtScene=" + mExtScene +
                ", mFragmentInfoList=" + mFragmentInfoList +
                '}';
    }

    public int getBackgroundColor() {
        return mExtScene.getBgColor();
    }
}
