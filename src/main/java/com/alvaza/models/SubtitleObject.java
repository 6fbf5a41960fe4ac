/*
 * Wraps CaptionLiteObject so that callers keep a SubtitleObject type. Constructors and parcelling
 * are passed to the parent. The overridden setters call the parent and return this with the
 * narrower type, so chained calls stay on SubtitleObject. moveToDraft relocates the subtitle file
 * and hands back a new object rather than changing this one.
 */
package com.alvaza.models;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.caption.CaptionLiteObject;

import java.io.File;

/**
 * 字幕对象
 *
 */
@Deprecated
public class SubtitleObject extends CaptionLiteObject {
    public SubtitleObject(Context context, String tempalteName) {
        super(context, tempalteName);
    }

    public SubtitleObject(String subTitlePath, int width, int height) {
        super(subTitlePath, width, height);
    }

    @Deprecated
    public SubtitleObject(String subTitlePath, int width, int height, int lastOneTime, int timeFromZeroToThis) {
        // lastOneTime and timeFromZeroToThis are ignored; only the path, width and height reach
        // the parent.
        this(subTitlePath, width, height);
    }

    public SubtitleObject(String restorePath, int duration, int width, boolean isVertical, int subtitleCount) throws InvalidArgumentException {
        super(restorePath, duration, width, isVertical, subtitleCount);
    }

    public SubtitleObject(SubtitleObject subtitleObject) {
        super(subtitleObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds nothing of its own, so the parcel layout is entirely the parent's.
        super.writeToParcel(dest, flags);
    }

    protected SubtitleObject(Parcel in) {
        super(in);
    }

    /**
     * Restores as SubtitleObject rather than as the parent type.
     */
    public static final Parcelable.Creator<SubtitleObject> CREATOR = new Parcelable.Creator<SubtitleObject>() {
        @Override
        public SubtitleObject createFromParcel(Parcel source) {
            return new SubtitleObject(source);
        }

        @Override
        public SubtitleObject[] newArray(int size) {
            return new SubtitleObject[size];
        }
    };

    /**
     * 设置字幕在时间轴上的范围
     *
     * @param startTime 起始时间
     * @param endTime   结束时间
     * @return this
     */
    @Override
    public SubtitleObject setTimelineRange(float startTime, float endTime) {
        // Ignores whatever the parent returns and returns this, so the caller gets SubtitleObject
        // back.
        super.setTimelineRange(startTime, endTime);
        return this;
    }


    /**
     * 设置字幕显示的矩形区域
     *
     * @param rectf 显示区域
     * @return this
     */
    @Override
    public SubtitleObject setShowRectangle(RectF rectf) {
        super.setShowRectangle(rectf);
        return this;
    }


    /**
     * 设置淡入淡出时长
     *
     * @param fadeIn  淡入
     * @param fadeOut 淡出
     * @return this
     */
    @Override
    public SubtitleObject setFadeInOut(float fadeIn, float fadeOut) {
        super.setFadeInOut(fadeIn, fadeOut);
        return this;
    }

    /**
     * 设置是否应用于遮罩
     *
     * @param appliedByMask 是否应用于遮罩
     * @return this
     */
    @Override
    public SubtitleObject setAppliedByMask(boolean appliedByMask) {
        super.setAppliedByMask(appliedByMask);
        return this;
    }

    /**
     * 设置字幕显示的四个顶点
     *
     * @param LB left bottom
     * @param RT right top
     * @param LT left top
     * @param RB right bottom
     * @return this
     */
    @Override
    public SubtitleObject setShowPointFs(PointF LB, PointF RT, PointF LT, PointF RB) {
        super.setShowPointFs(LB, RT, LT, RB);
        return this;
    }

    // 将字幕文件移动到草稿目录，返回指向新路径的副本；目录不存在时返回null
    @Override
    public SubtitleObject moveToDraft(String draftRoot) {
        if (FileUtils.isExist(draftRoot)) {
            // A path that already contains draftRoot as a substring counts as inside the draft and
            // is only copied.
            if (!getPath().contains(draftRoot)) {
                File f = new File(getPath());
                // The file keeps its name, so a file x.srt in another folder becomes
                // draftRoot/x.srt.
                File target = new File(draftRoot, f.getName());
                // If the rename fails, the returned copy still points at the old path.
                if (!f.renameTo(target)) {
                    return new SubtitleObject(this);
                }

                SubtitleObject obj = new SubtitleObject(this);
                // Only the copy gets the new path. This object still names the old location, which
                // no longer holds the file after a successful move.
                obj.mPath = target.getAbsolutePath();
                return obj;
            } else {
                return new SubtitleObject(this);
            }
        }
        return null;
    }


}
