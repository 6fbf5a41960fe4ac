/*
 * Holds one audio clip's edit settings in seconds: trim range in the source, place on the
 * timeline, volume, speed or speed curve, fades, sound filter, noise level and channels. Setters
 * store the value and, when an AudioObject has been attached through setAudioObject, usually push
 * it to that object at once, converting seconds to milliseconds. getDuration derives the playing
 * length from the trim range and either the fixed speed or a cached curve duration, which
 * updateSpeedCurveData recomputes after trim or curve changes. The Parcel form puts a tag and
 * version before the newest fields so that older and untagged layouts can still be read.
 */
package com.alvaza;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.annotation.Keep;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.utils.EditorUtils;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.MusicFilterType.MusicReverbOption;
import com.alvaza.models.SpeedCurvePoint;
import com.alvaza.utils.aefragment.AudioObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Keep
public class Music implements Parcelable {
    /**
     * 左右双声道
     */
    public static final int MUSIC_CHANNEL_ALL = 0;
    /**
     * 左声道
     */
    public static final int MUSIC_CHANNEL_LEFT = 1;
    /**
     * 右声道
     */
    public static final int MUSIC_CHANNEL_RIGHT = 2;

    private static final String VER_TAG = "190514Music";
    private static final int PARCEL_VER = 5;
    /**
     * Not written to the Parcel and not carried by copy(); set only through setAudioObject, and
     * while it is null the setters only update fields.
     */
    private transient AudioObject mAudioObject;
    boolean original;
    /**
     * Trim range within the source, in seconds; an end at or before the start, such as the default
     * 0..0, means the whole intrinsic duration is used.
     */
    private float mTrimStart = 0;
    private float mTrimEnd = 0;
    /**
     * Where the clip sits on the timeline, in seconds; here it is only stored, read back and
     * parceled.
     */
    private float mLineStart = 0;
    private float mLineEnd = 0;
    /**
     * Volume 1..100 relative to the track, default 100; getMixFactor prefers the attached object's
     * volume over this field.
     */
    private int mMixFactor = 100;
    private float mSpeed = 1f;
    private boolean mSpeedHoldPitch = false;
    private float mFadeIn = 0f;
    private float mFadeOut = 0f;
    private float mIntrinsicDuration = 0f;
    private MusicFilterType mMusicFilterType = MusicFilterType.MUSIC_FILTER_NORMAL;
    /**
     * Pitch in [0,1] with 0.5 as the original; set only by setMusicFilter with the CUSTOM type or
     * by reading a Parcel.
     */
    private float mPitch = 0.5f;
    private MusicReverbOption[] mEchoParam;
    private MusicReverbOption[] mReverbParam;
    private List<SpeedCurvePoint> mSpeedCurvePoints;
    /**
     * Cached playing length in seconds under the speed curve; 0 when no curve is set.
     */
    private float mDurationCurveSpeed;
    /**
     * Noise reduction level 0..4, held as a byte.
     */
    private byte mMusicNsLevel;
    private int mChannelSelected;

    private int mChannelPlacement;
    private String musicPath;

    public Music() {
    }

    protected Music(Parcel in) {
        // Position saved so the parcel can be rewound when no version tag is found.
        int startCurrent = in.dataPosition();
        final String check = in.readString();
        // A tagged parcel carries the versioned fields first, newest version first, matching
        // writeToParcel; each verId >= N block reads the fields added in version N, so a version 3
        // parcel skips the version 5 and 4 blocks and reads channels, echo and reverb, then pitch.
        if (VER_TAG.equals(check)) {
            int verId = in.readInt();
            if (verId >= 5) {
                mSpeedHoldPitch = in.readInt() == 1;
                mSpeedCurvePoints = new ArrayList<>();
                in.readTypedList(mSpeedCurvePoints, SpeedCurvePoint.CREATOR);
                mDurationCurveSpeed = in.readFloat();
            }
            if (verId >= 4) {
                mMusicNsLevel = in.readByte();
            }
            if (verId >= 3) {
                mChannelSelected = in.readInt();
                mChannelPlacement = in.readInt();
            }
            if (verId >= 2) {
                // The Parcel gives back a Parcelable[]; copyOf retypes it to MusicReverbOption[].
                // A null array leaves the field null.
                Parcelable[] parcelables = in.readParcelableArray(MusicReverbOption.class.getClassLoader());
                if (parcelables != null) {
                    mEchoParam = Arrays.copyOf(parcelables, parcelables.length, MusicReverbOption[].class);
                }
                Parcelable[] parcelables1 = in.readParcelableArray(MusicReverbOption.class.getClassLoader());
                if (parcelables1 != null) {
                    mReverbParam = Arrays.copyOf(parcelables1, parcelables1.length, MusicReverbOption[].class);
                }
            }

            if (verId >= 1) {
                mPitch = in.readFloat();
            }

        } else {
            // No tag: rewind and read only the base layout below, leaving the versioned fields at
            // their defaults.
            in.setDataPosition(startCurrent);
        }
        // The base fields follow in the same order for every layout.
        musicPath = in.readString();
        mTrimStart = in.readFloat();
        mTrimEnd = in.readFloat();
        mLineStart = in.readFloat();
        mLineEnd = in.readFloat();
        mMixFactor = in.readInt();
        mSpeed = in.readFloat();
        mFadeIn = in.readFloat();
        mFadeOut = in.readFloat();

        mIntrinsicDuration = in.readFloat();

        int filterId = in.readInt();
        // -1 stands for a null filter; other values are enum ordinals, so reordering
        // MusicFilterType changes how stored parcels decode.
        mMusicFilterType = filterId == -1 ? null : MusicFilterType.values()[filterId];


    }

    public static final Creator<Music> CREATOR = new Creator<Music>() {
        @Override
        public Music createFromParcel(Parcel in) {
            return new Music(in);
        }

        @Override
        public Music[] newArray(int size) {
            return new Music[size];
        }
    };

    Music(String path) {
        // The probed length is divided by 1000 to keep seconds, e.g. 183500 becomes 183.5.
        mIntrinsicDuration = EnhanceVideoEditor.probeDuration(path, null, null) / 1000f;
        this.musicPath = path;
    }

    /**
     * Uses the given duration and does not probe the file.
     */
    Music(String path, float duration) {
        this.mIntrinsicDuration = duration;
        this.musicPath = path;
    }

    /**
     * Trimmed length before speed: trim 2..12 gives 10; a NaN, zero or negative span such as the
     * default 0..0 falls back to the intrinsic duration.
     */
    private float getDurationNoneSpeed() {
        float duration = mTrimEnd - mTrimStart;
        if (Float.isNaN(duration) || duration <= 0) {
            duration = getIntrinsicDuration();
        }
        return duration;
    }

    /**
     * 更新变速曲线时长
     */
    private void updateSpeedCurveData() {
        // The trimmed length goes to EditorUtils in milliseconds and the result comes back as
        // seconds, e.g. 10 s is passed as 10000 ms.
        if (this.mSpeedCurvePoints != null && this.mSpeedCurvePoints.size() > 0) {
            this.mDurationCurveSpeed = EditorUtils.computeSpeedCurveDuration(mSpeedCurvePoints, (long) (getDurationNoneSpeed() * 1000)) / 1000f;
        } else {
            mDurationCurveSpeed = 0;
        }
    }

    /**
     * 拷贝音乐信息
     */
    public Music copy() {
        // The new copy probes the file again for its intrinsic duration. The AudioObject is not
        // carried over. The echo and reverb arrays are shared with the original, not cloned.
        Music tempMusic = new Music(musicPath);
        tempMusic.mTrimStart = this.mTrimStart;
        tempMusic.mTrimEnd = this.mTrimEnd;
        tempMusic.mLineStart = this.mLineStart;
        tempMusic.mLineEnd = this.mLineEnd;
        tempMusic.mMixFactor = this.mMixFactor;
        tempMusic.mSpeed = this.mSpeed;
        tempMusic.mFadeIn = this.mFadeIn;
        tempMusic.mFadeOut = this.mFadeOut;
        tempMusic.mMusicFilterType = this.mMusicFilterType;
        tempMusic.mPitch = this.mPitch;
        tempMusic.mEchoParam = this.mEchoParam;
        tempMusic.mReverbParam = this.mReverbParam;
        tempMusic.mChannelSelected = this.mChannelSelected;
        tempMusic.mChannelPlacement = this.mChannelPlacement;
        tempMusic.mSpeedHoldPitch = this.mSpeedHoldPitch;
        tempMusic.mMusicNsLevel = this.mMusicNsLevel;
        // The list, not the points in it, is copied; updateSpeedCurveData then recomputes the
        // curve duration from the copy's own trim range and freshly probed duration.
        tempMusic.mSpeedCurvePoints = this.mSpeedCurvePoints != null ? new ArrayList<>(this.mSpeedCurvePoints) : null;
        tempMusic.updateSpeedCurveData();
        return tempMusic;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected AudioObject getAudio() {
        return mAudioObject;
    }

    /**
     * 获取设置的目标左右声道,默认为左右双声道
     *
     * @return 0 左右双声道 1:左声道 2：右声道
     * @see #setChannelPlacement(int)
     */
    public int getChannelPlacement() {
        return mChannelPlacement;
    }

    public int getChannelSelected() {
        return mChannelSelected;
    }

    /**
     * @return Duration in seconds, like 12.345s
     * <br/>获取当前音乐时长，单位秒
     */
    public float getDuration() {
        // A set curve wins over mSpeed and its cached duration is returned as is; otherwise the
        // trimmed length is divided by speed, e.g. trim 2..12 at speed 2 gives 5 s.
        if (mSpeedCurvePoints != null && mSpeedCurvePoints.size() > 0) {
            return mDurationCurveSpeed;
        }
        return getDurationNoneSpeed() / mSpeed;
    }

    /**
     * 获取回声的回声参数
     *
     * @return 回声的回声参数
     */
    public MusicReverbOption[] getEchoParam() {
        return mEchoParam;
    }

    /**
     * @return FadeIn time in seconds
     */
    public float getFadeInTime() {
        return mFadeIn;
    }

    /**
     * @return FadeOut time in seconds
     */
    public float getFadeOutTime() {
        return mFadeOut;
    }

    public float getIntrinsicDuration() {
        return mIntrinsicDuration;
    }

    /**
     * @return The mix factor 1~100
     */
    public int getMixFactor() {
        // Once an AudioObject is attached, its volume is reported instead of the stored field.
        if (mAudioObject != null)
            return mAudioObject.getVolume();
        return this.mMixFactor;
    }

    /**
     * 获取音效滤镜,默认normal
     *
     * @return 音效滤镜 {@link MusicFilterType#MUSIC_FILTER_CUSTOM}时，另外获取设置参数{@link #getPitch()}<br/>{@link #getEchoParam()}<br/>{@linkplain #getReverbParam()}
     * @see #setMusicFilter(MusicFilterType, float, MusicReverbOption[], MusicReverbOption[])
     */
    public MusicFilterType getMusicFilter() {
        return mMusicFilterType;
    }

    /**
     * 获取降噪等级
     *
     * @return 降噪等级
     * @see #setMusicNsLevel(int)
     */
    public int getMusicNsLevel() {
        return mMusicNsLevel;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public float getPitch() {
        return mPitch;
    }

    /**
     * 获取混响的混响参数
     *
     * @return 混响的混响参数
     */
    public MusicReverbOption[] getReverbParam() {
        return mReverbParam;
    }

    public float getSpeed() {
        return mSpeed;
    }

    /**
     * @return 变速曲线参数,没有设置变速曲线点则返回size=0
     * @see #setSpeed(List)
     */
    public List<SpeedCurvePoint> getSpeedCurvePoints() {
        // A copy is returned, so callers cannot change the stored curve; an empty list means no
        // curve is set.
        return mSpeedCurvePoints != null ? new ArrayList<>(mSpeedCurvePoints) : new ArrayList<SpeedCurvePoint>();
    }

    /**
     * @return true 变速不变调<br>false 变速变调
     */
    public boolean getSpeedHoldPitch() {
        return mSpeedHoldPitch;
    }

    /**
     * @return The timeline end in seconds
     */
    public float getTimelineEnd() {
        return mLineEnd;
    }

    /**
     * @return The timeline start in seconds
     */
    public float getTimelineStart() {
        return mLineStart;
    }

    /**
     * @return The trim end in seconds
     */
    public float getTrimEnd() {
        return mTrimEnd;
    }

    /**
     * @return The trim start in seconds
     */
    public float getTrimStart() {
        return mTrimStart;
    }

    /**
     * 选定对应的声道进行输出
     *
     * @param channel MUSIC_CHANNEL_ALL = 0 左右声道都输出{@link #MUSIC_CHANNEL_ALL}
     *                <br/>MUSIC_CHANNEL_LEFT = 1 输入左声道音频数据{@link #MUSIC_CHANNEL_LEFT}
     *                <br/>MUSIC_CHANNEL_RIGHT = 2 输入右声道音频数据{@link #MUSIC_CHANNEL_RIGHT}
     * @return 音效本身,用户可以进行链式调用
     */
    public Music selectChannel(int channel) {
        // Stored only; it is not pushed to an attached AudioObject.
        this.mChannelSelected = channel;
        return this;
    }

    void setAudioObject(AudioObject audioObject) {
        this.mAudioObject = audioObject;
    }

    /**
     * 设置目标左右声道
     *
     * @param channelPlacement 声道值
     * @return 音频对象
     */
    public Music setChannelPlacement(int channelPlacement) {
        this.mChannelPlacement = channelPlacement;
        return this;
    }

    /**
     * @param repeat 是否允许循环填充音乐
     */
    public void setEnableRepeat(boolean repeat) {
        // Only an untrimmed clip, with both ends at 0, gets its end set to the intrinsic duration;
        // false or an existing trim changes nothing, and no AudioObject call is made.
        if (repeat && mTrimStart == mTrimEnd && mTrimStart == 0) {
            mTrimEnd = mIntrinsicDuration;
        }
    }

    /**
     * 设置音乐的淡入和淡出时间
     *
     * @param timeIn  淡入时间
     * @param timeOut 淡出时间
     */
    public void setFadeInOut(float timeIn, float timeOut) {
        this.mFadeIn = timeIn;
        this.mFadeOut = timeOut;

        if (mAudioObject != null) {
            // Seconds become whole milliseconds by truncation, e.g. 1.25 s gives 1250 and 0.0005 s
            // gives 0.
            mAudioObject.setFade((int) (timeIn * 1000), (int) (timeOut * 1000));
        }
    }

    /**
     * @param mixFactor 1~100,相对于当前属于的Track的音量
     */
    public void setMixFactor(int mixFactor) {
        this.mMixFactor = mixFactor;
        if (mAudioObject != null)
            mAudioObject.setVolume(mixFactor);
    }

    /**
     * 设置音效滤镜
     *
     * @param filterType 音效滤镜类型，默认{@link MusicFilterType#MUSIC_FILTER_NORMAL}无变化
     * @return 音效本身，链式调用
     * @see #setMusicFilter(MusicFilterType, float, MusicReverbOption[], MusicReverbOption[])
     */
    public Music setMusicFilter(MusicFilterType filterType) {
        // Passes pitch 0, which is used only if filterType is CUSTOM.
        return setMusicFilter(filterType, 0);
    }

    /**
     * 设置音效滤镜
     *
     * @param filterType 音效滤镜类型，默认{@link MusicFilterType#MUSIC_FILTER_NORMAL}无变化
     * @param pitch      音调 取值 [0.0,1.0] 0.5为原音 filterType为 MusicFilterType#MUSIC_FILTER_CUSTOM 有效
     * @return 音效本身，链式调用
     * @see #setMusicFilter(MusicFilterType, float, MusicReverbOption[], MusicReverbOption[])
     */
    public Music setMusicFilter(MusicFilterType filterType, float pitch) {
        return setMusicFilter(filterType, pitch, null, null);
    }

    /**
     * 设置音效滤镜
     *
     * @param filterType 音效滤镜类型，默认{@link MusicFilterType#MUSIC_FILTER_NORMAL}无变化
     * @param pitch      音调 取值[0.0f,1.0f}
     * @param echo       回声参数
     * @param reverb     混响参数
     * @return 音效本身，链式调用
     * <p/>对于音效滤镜 音调、回声、混响
     * <li>{@link MusicFilterType#MUSIC_FILTER_CUSTOM}
     */
    public Music setMusicFilter(MusicFilterType filterType, float pitch, MusicReverbOption[] echo, MusicReverbOption[] reverb) {
        // A null type means NORMAL.
        if (filterType == null) {
            filterType = MusicFilterType.MUSIC_FILTER_NORMAL;
        }
        mMusicFilterType = filterType;
        AudioObject.FilterParams params = null;
        // Only CUSTOM stores pitch, echo and reverb and builds filter parameters; other types keep
        // the values stored earlier and send null parameters.
        if (mMusicFilterType == MusicFilterType.MUSIC_FILTER_CUSTOM) {
            // Pitch is clamped to [0,1], e.g. 1.3 becomes 1.0 and -0.2 becomes 0.
            pitch = Math.min(1f, Math.max(0f, pitch));
            mPitch = pitch;
            mEchoParam = echo;
            mReverbParam = reverb;
            params = AudioObjectFactory.createFilterParams(pitch, echo, reverb);
        }
        if (mAudioObject != null) {
            // The filter type reaches the AudioObject as its enum ordinal.
            mAudioObject.setFilter(filterType.ordinal(), params);
        }
        return this;
    }

    /**
     * 设置降噪参数
     *
     * @param level 降噪等级 范围0~4
     * @return 设置结果 失败：级别不在0~4内 返回false
     */
    public boolean setMusicNsLevel(int level) {
        // Out-of-range levels change nothing and return false.
        if (level < 0 || level > 4) {
            return false;
        }
        mMusicNsLevel = (byte) level;
        if (mAudioObject != null) {
            mAudioObject.setNsLevel(mMusicNsLevel);
        }
        return true;
    }

    /**
     * 设置变速曲线参数
     *
     * @param list 变速曲线点集合
     * @issue 当设置{@linkplain SpeedCurvePoint#timeFactor}有不符合 [0,1] 的值时，则本次参数设置不生效
     */
    public Music setSpeed(List<SpeedCurvePoint> list) {
        if (list != null && list.size() > 0) {
            for (SpeedCurvePoint point : list) {
                // One bad timeFactor rejects the whole list and keeps the old curve. The attached
                // AudioObject and the cached curve duration are not updated in this case.
                if (point.timeFactor < 0 || point.timeFactor > 1) {
                    return this;
                }
            }
            // A copy of the list is kept, so the caller's later changes to its list do not reach
            // this object.
            this.mSpeedCurvePoints = new ArrayList<>(list);
            // Recomputed here so getDuration reflects the new curve at once.
            updateSpeedCurveData();

            if (mAudioObject != null) {
                mAudioObject.setSpeedCurve(this.mSpeedCurvePoints);
            }
        } else {
            // A null or empty list removes the curve; getDuration then returns the trimmed length
            // divided by mSpeed.
            mSpeedCurvePoints = null;
            updateSpeedCurveData();
            if (mAudioObject != null) {
                mAudioObject.setSpeedCurve(this.mSpeedCurvePoints);
            }
        }
        return this;
    }

    /**
     * Change Speed,自动设置为变音变调
     *
     * @param speed 速度倍率
     * @see #setSpeed(float, boolean)
     */
    public void setSpeed(float speed) {
        setSpeed(speed, false);
    }

    /**
     * @param speed          速度倍率
     * @param speedHoldPitch true 变速不变调<br>false 变速变调
     * @see #setSpeed(float)
     */
    public void setSpeed(float speed, boolean speedHoldPitch) {
        this.mSpeed = speed;
        this.mSpeedHoldPitch = speedHoldPitch;
        // A fixed speed clears any speed curve and its cached duration, so getDuration divides the
        // trimmed length by this speed.
        this.mSpeedCurvePoints = null;
        this.mDurationCurveSpeed = 0;
        if (mAudioObject != null) {
            mAudioObject.setSpeed(mSpeed, speedHoldPitch);
        }
    }

    /**
     * @param start &gt;=0
     * @param end   &gt;=0
     */
    public void setTimeRange(float start, float end) {
        this.mTrimStart = start;
        this.mTrimEnd = end;
        // The curve duration depends on the trimmed length, so it is recomputed here.
        updateSpeedCurveData();

        if (mAudioObject != null) {
            // Seconds are truncated to whole milliseconds, e.g. 2.5 to 12.0 becomes 2500 to 12000.
            mAudioObject.setTrim((int) (start * 1000), (int) (end * 1000));
        }
    }

    /**
     * set the line's range of which the music locate at
     *
     * @param start &gt;=0
     * @param end   &gt;=start
     */
    public void setTimelineRange(float start, float end) {
        // Stored only; no AudioObject call is made.
        this.mLineStart = start;
        this.mLineEnd = end;
    }

    @Override
    public String toString() {
        return "Music{" +
                "musicPath='" + musicPath + '\'' +
                ", mTrimStart=" + mTrimStart +
                ", mTrimEnd=" + mTrimEnd +
                ", mLineStart=" + mLineStart +
                ", mLineEnd=" + mLineEnd +
                ", mMixFactor=" + mMixFactor +
                ", mSpeed=" + mSpeed +
                ", mFadeIn=" + mFadeIn +
                ", mFadeOut=" + mFadeOut +
                ", mIntrinsicDuration=" + mIntrinsicDuration +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Field order must match the Parcel constructor: tag and version, the versioned fields
        // from version 5 down to 1, then the base fields.
        parcel.writeString(VER_TAG);
        parcel.writeInt(PARCEL_VER);
        parcel.writeInt(mSpeedHoldPitch ? 1 : 0);
        parcel.writeTypedList(mSpeedCurvePoints);
        parcel.writeFloat(mDurationCurveSpeed);
        parcel.writeByte(mMusicNsLevel);
        parcel.writeInt(mChannelSelected);
        parcel.writeInt(mChannelPlacement);
        parcel.writeParcelableArray(mEchoParam, i);
        parcel.writeParcelableArray(mReverbParam, i);
        parcel.writeFloat(mPitch);

        parcel.writeString(musicPath);
        parcel.writeFloat(mTrimStart);
        parcel.writeFloat(mTrimEnd);
        parcel.writeFloat(mLineStart);
        parcel.writeFloat(mLineEnd);
        parcel.writeInt(mMixFactor);
        parcel.writeFloat(mSpeed);
        parcel.writeFloat(mFadeIn);
        parcel.writeFloat(mFadeOut);

        parcel.writeFloat(mIntrinsicDuration);
        // A null filter is written as -1, which the reader maps back to null.
        parcel.writeInt((mMusicFilterType == null ? -1 : mMusicFilterType.ordinal()));
    }
}
