/*
 * Models one layer of an animation template: its name, refId, type, replacement media and path,
 * aspect ratio, and the time lines where it appears. Each time line stores start and end as
 * fractions in [0, 1] of a duration. The layer's start and end times come from the smallest start
 * fraction and the largest end fraction, scaled by the layer's own duration. Layers sort by the
 * start of their earliest time line, which FragmentInfoImpl.setLayers relies on.
 */
package com.alvaza.models.internal;

import android.graphics.RectF;

import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.MediaObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LayerInfoImpl implements AEFragmentInfo.LayerInfo, Comparable {

    private String name;
    //id
    private String refId;
    private float duration;

    //图层类型:未知/非编辑/编辑
    private AEFragmentInfo.LayerType layerType = AEFragmentInfo.LayerType.UNKNOWN;

    //该图层的路径
    private String path;
    //替换用的MediaObject
    private MediaObject mediaObject;

    //图层的宽高比
    private float aspectRatio = 1.0f;

    //图层时间线,某一图层, 可能在多个位子都有时间线.
    private List<AEFragmentInfo.TimeLine> timeLines;

    private AEFragmentInfo.LayerCallBack callBack;


    public LayerInfoImpl(String name, String refId, float duration) {
        this.name = name;
        this.refId = refId;
        this.duration = duration;
        timeLines = new ArrayList<>();

    }

    /**
     * Copy used by duplicate and copy: the media object is copied, the time line list is new but
     * holds the same time line objects, and the callback is not carried over.
     */
    private LayerInfoImpl(LayerInfoImpl item) {
        this.name = item.name;
        this.refId = item.refId;
        this.duration = item.duration;
        this.layerType = item.layerType;
        this.path = item.path;
        if (item.mediaObject != null)
            this.mediaObject = item.mediaObject.copy();
        timeLines = new ArrayList<>();
        if (item.timeLines != null)
            timeLines.addAll(item.timeLines);
        this.aspectRatio = item.aspectRatio;
    }

    @Override
    public void setCallBack(AEFragmentInfo.LayerCallBack callBack) {
        this.callBack = callBack;
    }

    public boolean hasOverlap() {
        // Checks every pair for strict overlap: [0, 2] and [1, 3] overlap, while [0, 2] and [2, 4]
        // only touch and do not. Pairs equal within 0.0001 are skipped as the same time line, so
        // exact duplicates never count as overlapping.
        boolean hasOverlap = false;
        for (AEFragmentInfo.TimeLine one : timeLines) {
            for (AEFragmentInfo.TimeLine two : timeLines) {
                if (!two.equals(one)
                        && one.getStartTime() < two.getEndTime()
                                && one.getEndTime() > two.getStartTime()) {
                    hasOverlap = true;
                    break;
                }
            }
            if (hasOverlap) {
                break;
            }

        }
        return hasOverlap;
    }

    public float getMinStart() {
        // Starts at 1, the largest fraction a TimeLineImpl can hold; with no time lines the result
        // stays 1, so getStartTime returns the full duration. Every time line must be a
        // TimeLineImpl for the cast.
        float minStart = 1;
        for (AEFragmentInfo.TimeLine timeLine : getTimeLine()) {
            if (((TimeLineImpl) timeLine).getStartValue() < minStart) {
                minStart = ((TimeLineImpl) timeLine).getStartValue();

            }

        }
        return minStart;
    }

    public float getMaxEnd() {
        // Starts at 0, the smallest fraction; with no time lines getEndTime is 0.
        float maxEnd = 0;
        for (AEFragmentInfo.TimeLine timeLine : getTimeLine()) {
            if (((TimeLineImpl) timeLine).getEndValue() > maxEnd) {
                maxEnd = ((TimeLineImpl) timeLine).getEndValue();

            }

        }
        return maxEnd;
    }

    /**
     * 根据第一条时间线的起始时间排序
     */
    public int compareByStart(LayerInfoImpl item) {
        // Returns 0 when either layer has no time line, so such layers tie with every other layer
        // in a sort.
        int result = 0;
        AEFragmentInfo.TimeLine firstTimeLine = getFirstTimeLine();
        AEFragmentInfo.TimeLine secondTimeLine = item.getFirstTimeLine();
        if (firstTimeLine != null && secondTimeLine != null) {
            if (firstTimeLine.getStartTime() < secondTimeLine.getStartTime()) {
                result = -1;
            } else if (firstTimeLine.getStartTime() == secondTimeLine.getStartTime()) {
                result = 0;
            } else {
                result = 1;
            }

        }
        return result;
    }

    public AEFragmentInfo.TimeLine getFirstTimeLine() {
        // Picks the earliest start, breaking ties by the earlier end; fully equal time lines keep
        // the first one listed. Null when there are none.
        AEFragmentInfo.TimeLine result = null;
        if (timeLines != null && timeLines.size() > 0) {

            result = timeLines.get(0);
            int size = timeLines.size();
            for (int i = 1; i < size; i++) {
                AEFragmentInfo.TimeLine item = timeLines.get(i);
                if (item.getStartTime() < result.getStartTime()) {
                    result = item;
                } else if (item.getStartTime() == result.getStartTime() && item.getEndTime() < result.getEndTime()) {
                    result = item;
                }


            }


        }
        return result;
    }

    public void setAspectRatio(RectF rectF) {
        // Null bounds give a square ratio of 1.
        if (rectF != null)
            aspectRatio = rectF.width() / rectF.height();
        else
            aspectRatio = 1;
    }

    public void addTimeLine(AEFragmentInfo.TimeLine timeLine) {
        timeLines.add(timeLine);

    }

    public AEFragmentInfo.LayerCallBack getCallBack() {
        return callBack;
    }

    @Override
    public float getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public float getEndTime() {
        return getMaxEnd() * duration;
    }

    @Override
    public AEFragmentInfo.LayerType getLayerType() {
        return layerType;
    }

    @Override
    public MediaObject getMediaObject() {
        return mediaObject;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getRefId() {
        return refId;
    }

    @Override
    public float getStartTime() {
        return getMinStart() * duration;
    }

    @Override
    public List<AEFragmentInfo.TimeLine> getTimeLine() {
        return timeLines;
    }

    public LayerInfoImpl duplicate() {
        return new LayerInfoImpl(this);
    }

    @Override
    public AEFragmentInfo.LayerInfo setLayerType(AEFragmentInfo.LayerType layerType) {
        this.layerType = layerType;
        return this;
    }

    @Override
    public void setMediaObject(MediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 图层的时间轴信息,
     * start-end 为占具体时间的比例值.
     */
    public static class TimeLineImpl implements AEFragmentInfo.TimeLine {
        private float start;
        private float end;
        private float duration;

        public TimeLineImpl(float start, float end, float duration) {
            // Both fractions are clamped to [0, 1], so 1.5 is stored as 1 and -0.2 as 0; the order
            // of start and end is not checked.
            this.start = Math.min(1, Math.max(0, start));
            this.end = Math.min(1, Math.max(0, end));
            ;
            this.duration = duration;

        }

        public float getStartValue() {
            return start;
        }

        /**
         * 判断是否两个值相同。
         */
        boolean isSameValue(float first, float sceond) {
            // Absolute tolerance of 0.0001 in time units.
            return Math.abs(first - sceond) < 0.0001;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Compares scaled times, not fractions, so 0.5 of 4 equals 0.25 of 8. An object that
            // is not a TimeLine falls to Object.equals, which is false here since identity was
            // checked above.
            if (!(o instanceof AEFragmentInfo.TimeLine)) return super.equals(o);
            AEFragmentInfo.TimeLine item = (AEFragmentInfo.TimeLine) o;
            if (!isSameValue(getStartTime(), item.getStartTime())
                    || !isSameValue(getEndTime(), item.getEndTime()))
                return false;
            return true;
        }

        @Override
        public float getEndTime() {
            // Fraction times duration: an end of 0.75 over 8 gives 6.
            return end * duration;
        }

        @Override
        public float getStartTime() {
            return start * duration;
        }

        public float getEndValue() {
            return end;
        }


        @Override
        public String toString() {
            return "Timeline{" +
                    "start:" + start +
                    "end:" + end +
                    '}';
        }
    }

    @Override
    public AEFragmentInfo.LayerInfo copy() {
        return duplicate();
    }

    @Override
    public String toString() {
        return "LayerInfoImpl{" +
                "name='" + name + '\'' +
                ", refId='" + refId + '\'' +
                ", mDuration=" + duration +
                ", mLayerType=" + layerType +
                ", mAspectRatio=" + aspectRatio +
                " ,line=" + getStartTime() + " <>" + getEndTime() +
                '}';
    }

    @Override
    public int compareTo(Object obj) {
        // obj must be a LayerInfoImpl, or the cast throws ClassCastException.
        return compareByStart((LayerInfoImpl) obj);
    }

    private static final Comparator<AEFragmentInfo.TimeLine> TIMELINE_COMPARATOR = new Comparator<AEFragmentInfo.TimeLine>() {

        // Orders by start time only; ties keep their input order since Collections.sort is stable.
        public int compareStart(AEFragmentInfo.TimeLine o1, AEFragmentInfo.TimeLine o2) {
            return Float.compare(o1.getStartTime(), o2.getStartTime());
        }

        @Override
        public int compare(AEFragmentInfo.TimeLine arg0, AEFragmentInfo.TimeLine arg1) {
            return compareStart(arg0, arg1);
        }
    };

    public List<AEFragmentInfo.TimeLine> getSortedTimeLines() {
        // Sorts a copy, so the stored list keeps the order in which time lines were added.
        List<AEFragmentInfo.TimeLine> _timelines = new ArrayList<>(timeLines);
        Collections.sort(_timelines, TIMELINE_COMPARATOR);
        return _timelines;
    }
}
