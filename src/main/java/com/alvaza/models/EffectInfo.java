/*
 * Describes one filter, transition or other effect over a timeline range: its EffectType, a
 * numeric filter id or a VisualFilterConfig, an apply range, a tag, a picture-in-picture media
 * object and attached data. The filter id and key are derived, with the config taking precedence
 * over the plain id. writeToParcel and the Parcel constructor share a versioned layout. In that
 * layout, fields added in later versions come after the version number and are read only when the
 * version allows. The object attached through setData is never written to a parcel.
 */
package com.alvaza.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.annotation.EffectApplyRange;
import com.alvaza.annotation.Keep;

import java.io.Serializable;

/**
 * 一个 滤镜或者转场的信息
 */
@Keep
public class EffectInfo implements Parcelable, EffectResourceStore {
    public static final int Unknown = -1;
    public static final Creator<EffectInfo> CREATOR = new Creator<EffectInfo>() {
        @Override
        public EffectInfo createFromParcel(final Parcel source) {
            return new EffectInfo(source);
        }

        @Override
        public EffectInfo[] newArray(final int size) {
            return new EffectInfo[size];
        }
    };
    /**
     * These markers tell the reader how mTag was written. TAG_OTHER means no tag data follows.
     */
    private static final int TAG_PARCEL = -200;
    private static final int TAG_SERIALIZABLE = -201;
    private static final int TAG_OTHER = -202;
    private static final String VER_TAG = "181229" + EffectInfo.class.getSimpleName();
    /**
     * The reader reads the picture-in-picture media from version 4, the apply range from 3 and the
     * filter config from 2.
     */
    private static final int ver = 4;
    private EffectType mEffectType = EffectType.NONE;
    /**
     * -1 means no id, as checked by getFilterId callers and isValid.
     */
    private int mFilterId = -1;
    private float mStartTime;
    private float mEndTime;
    private Object mTag;
    @EffectApplyRange
    private int nApplyRange = 1;
    private VisualFilterConfig mFilterConfig;
    /**
     * Set through setData. Not parcelled, so it is null after unparceling.
     */
    private Object mObject;
    private MediaObject mPIPMediaobject;//画中画媒体

    public EffectInfo() {
    }

    public EffectInfo(final int filterId) {
        setFilterId(filterId);
    }

    protected EffectInfo(final Parcel src) {
        // The position is saved so that an untagged parcel can be read again from its start.
        final int tag_pos = src.dataPosition();
        if (VER_TAG.equals(src.readString())) {
            final int ver = src.readInt();

            if (ver >= 4) {
                mPIPMediaobject = src.readParcelable(MediaObject.class.getClassLoader());
            }
            if (ver >= 3) {
                nApplyRange = src.readInt();
            }
            if (ver >= 2) {
                mFilterConfig = (VisualFilterConfig) src.readValue(VisualFilterConfig.class.getClassLoader());
            }
            mFilterId = src.readInt();
            final int tag = src.readInt();
            switch (tag) {
                case TAG_PARCEL:
                    mTag = src.readParcelable(getClass().getClassLoader());
                    break;
                case TAG_SERIALIZABLE:
                    mTag = src.readSerializable();
                    break;
                // A tag that was neither Parcelable nor Serializable comes back as null.
                default:
                    mTag = null;
                    break;
            }
        } else {
            // Untagged data holds only the type and the two times. All other fields keep their
            // defaults.
            src.setDataPosition(tag_pos);
        }
        // The type is stored as an ordinal, so the EffectType order fixes how stored data decodes.
        mEffectType = EffectType.values()[src.readInt()];
        mStartTime = src.readFloat();
        mEndTime = src.readFloat();
    }

    public EffectInfo(EffectType mEffectType) {
        this.mEffectType = mEffectType;
    }

    /**
     * 创建一个滤镜信息
     *
     * @param filterConfig
     */

    public EffectInfo(final VisualFilterConfig filterConfig) {
        setFilterConfig(filterConfig);
    }

    /**
     * The filter config is deep-copied. The data and tag references are shared. The
     * picture-in-picture media is not copied.
     */
    public EffectInfo copy() {
        EffectInfo f = new EffectInfo();
        f.nApplyRange = nApplyRange;
        if (getFilterConfig() != null) {
            f.mFilterConfig = getFilterConfig().copy();
        }
        // getFilterId returns the config's id when a config exists, so the copy's plain id can
        // differ from the source's field.
        f.setFilterId(getFilterId());
        f.setTimelineRange(getStartTime(), getEndTime());
        f.setEffectType(getEffectType());
        f.setData(getData());
        f.setTag(getTag());
        return f;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @EffectApplyRange
    public int getApplyRange() {
        return nApplyRange;
    }

    @Override
    public Object getData() {
        return mObject;
    }

    /**
     * 获取转场的类型
     */
    public EffectType getEffectType() {
        return mEffectType;
    }

    public float getEndTime() {
        return mEndTime;
    }

    /**
     * 获取滤镜配置文件
     *
     * @return null maybe  EffectFilter no config
     */
    public VisualFilterConfig getFilterConfig() {
        return mFilterConfig;
    }

    /**
     * 获取滤镜的id
     *
     * @return -1 is no id
     */
    public int getFilterId() {
        // The config's id wins over the plain id whenever a config is set.
        if (mFilterConfig != null) {
            return mFilterConfig.getId();
        }
        return mFilterId;
    }

    /**
     * Key identifying this effect
     *
     * @return filter config hash, filter id, or effect type ordinal
     */
    public int getKey() {
        // Order of choice: the config hash, then the filter id, then the type ordinal. For
        // example, with no config and id -1, a type with ordinal 2 gives key 2, the same key as
        // filter id 2.
        if (getFilterConfig() != null)
            return getFilterConfig().hashCode();

        int id = getFilterId();
        if (id == -1) {
            id = getEffectType().ordinal();
        }
        return id;
    }

    public MediaObject getPIPMediaobject() {
        return mPIPMediaobject;
    }

    public float getStartTime() {
        return mStartTime;
    }

    public Object getTag() {
        return mTag;
    }

    /**
     * 是否有效
     */
    public boolean isValid() {
        // Any one of three things makes the effect valid: a real type, a config id above 0, or any
        // plain id other than -1. A plain id of 0 counts as valid, but a config id of 0 does not.
        return ((mEffectType != null && mEffectType != EffectType.NONE))
                || (mFilterConfig != null && mFilterConfig.getId() > 0)
                || mFilterId != -1;
    }

    /**
     * 偏移值
     *
     * @param startOffset 开始偏移值
     */
    public void offset(float startOffset) {
        // Shifts both ends by the same amount, so the duration is unchanged: 2..5 offset by 1.5
        // becomes 3.5..6.5.
        mStartTime += startOffset;
        mEndTime += startOffset;
    }

    /**
     * 设置应用范围
     *
     * @param nApplyRange
     */
    public void setApplyRange(@EffectApplyRange int nApplyRange) {
        this.nApplyRange = nApplyRange;
    }

    @Override
    public void setData(final Object object) {
        mObject = object;
    }

    /**
     * 设置转场类型
     *
     * @param type
     */
    public void setEffectType(final EffectType type) {
        mEffectType = type;
    }

    /**
     * 设置滤镜效果
     *
     * @param filterConfig
     * @return
     */
    public EffectInfo setFilterConfig(final VisualFilterConfig filterConfig) {
        mFilterConfig = filterConfig;
        return this;
    }

    /**
     * 设置滤镜id
     *
     * @param filterId
     */
    public void setFilterId(int filterId) {
        mFilterId = filterId;
    }

    public void setPIPMediaobject(MediaObject mPIPMediaobject) {
        this.mPIPMediaobject = mPIPMediaobject;
    }

    public void setTag(final Object tag) {
        mTag = tag;
    }

    /**
     * 设置转场特效时间
     *
     * @deprecated {@link #setTimelineRange}
     */
    @Deprecated
    public EffectInfo setTimeRange(float startTime, float effectTime) {
        return setTimelineRange(startTime, effectTime);
    }

    /**
     * 设置转场特效时间
     *
     * @param startTime 开始时间
     * @param effectTime 结束时间
     */
    public EffectInfo setTimelineRange(float startTime, float effectTime) {
        // No ordering check is made, so start may exceed end.
        mStartTime = startTime;
        mEndTime = effectTime;
        return this;
    }

    @Override
    public String toString() {
        return "EffectInfo{" +
                "mEffectType=" + mEffectType +
                ", nFilterId=" + mFilterId +
                ", mStartTime=" + mStartTime +
                ", mEndTime=" + mEndTime +
                ", mTag=" + mTag +
                ", mObject=" + mObject +
                '}';
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(VER_TAG);
        dest.writeInt(ver);
        dest.writeParcelable(mPIPMediaobject, flags);
        dest.writeInt(nApplyRange);
        dest.writeValue(mFilterConfig);
        dest.writeInt(mFilterId);
        // Parcelable is checked first, so a tag implementing both interfaces takes the parcel
        // route.
        if (mTag instanceof Parcelable) {
            dest.writeInt(TAG_PARCEL);
            dest.writeParcelable((Parcelable) mTag, flags);
        } else if (mTag instanceof Serializable) {
            dest.writeInt(TAG_SERIALIZABLE);
            dest.writeSerializable((Serializable) this.mTag);
        } else {
            dest.writeInt(TAG_OTHER);
        }
        dest.writeInt(this.mEffectType.ordinal());
        dest.writeFloat(this.mStartTime);
        dest.writeFloat(this.mEndTime);
    }
}
