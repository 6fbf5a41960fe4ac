/*
 * Splits a single video visual into up to three pieces for a slow-motion effect. An optional head
 * plays up to the effect start. A middle piece plays a shorter stretch of the source over the
 * effect window. An optional tail plays the rest. Lists already holding more than one visual, or
 * holding no video, are returned unchanged. Each new piece is registered on the source media with
 * the given start time when a source is given.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.MediaObject;

import java.util.List;

class SlowTimeEffect implements EffectPackage.Effect {
    private final int minDuration;
    private final float splitRatio;
    String tag = "SlowTimeEffectGenerator";

    /**
     * Defaults to a minimum duration of 1000 and a ratio of 0.5.
     */
    public SlowTimeEffect() {
        this(1000, 0.5f);
    }

    /**
     * 慢速记忆
     *
     * @param minDuration 最小时长
     * @param splitRatio  分割比例（当前未使用）
     */
    public SlowTimeEffect(int minDuration, float splitRatio) {
        this.minDuration = minDuration;
        this.splitRatio = splitRatio;
    }

    @Override
    public List<VisualM> apply(MediaObject source, float startTime, List<VisualM> visualMS, float start, float end, Object... extras) {
        if (visualMS.size() > 1) { // 已被其它画面分割过
            return visualMS;
        }
        VideoObject parent = EffectPackage.firstVideo(visualMS);
        if (parent == null) {
            return visualMS;
        }
        // The in point is both the segment end when the out point is 0 and the limit that decides
        // whether a tail exists.
        int max = parent.getInPoint();
        // Converts effect bounds by a factor of 1000: start 1.2 and end 2.0 give 1200 and 2000,
        // and the duration is max(1000, 800) = 1000.
        int start1 = (int) (start * 1000);
        int end1 = (int) (1000 * end);
        int duration = Math.max(minDuration, end1 - start1);
        visualMS.clear();
        int startPoint = parent.getStartPoint();
        int mSegmentEnd;
        if (parent.getOutPoint() == 0) {
            mSegmentEnd = max;
        } else {
            mSegmentEnd = parent.getOutPoint();
        }
        int base = 0 + startPoint;

        //头部
        VideoObject header = EffectPackage.duplicate(parent);
        int headEnd = 0;
        // A head exists only when the effect starts after 0 and still inside the segment; its
        // source length is start1 scaled by speed.
        if (start1 > 0 && base + start1 < mSegmentEnd) {
            int headStart = parent.getStartTime();
            headEnd = (int) (headStart + start1 * header.getSpeed());
            header.setRange(headStart, headEnd);
            int tmp = Math.min(base + start1, mSegmentEnd);
            header.setTimeRange(base, tmp);
            visualMS.add(header);
            if (source != null) {
                source.addBindedImageObjectInternal(header, startTime);
            }
            base = tmp;
        }
        // 中间段
        VideoObject mid = EffectPackage.duplicate(parent);
        // Continuing the example with start point 0, speed 1 and parent start 0: headEnd is 1200,
        // the middle source runs from 1200 to 1700, and its timeline from 1200 to 2000.
        int midDuration = duration / 2;
        int midEnd = headEnd + (int) (parent.getSpeed() * midDuration);
        mid.setRange(headEnd, midEnd);
        int tmp = Math.min(mSegmentEnd, startPoint + end1);
        mid.setTimeRange(base, tmp);
        // Speed is source length over timeline length, here 500 / 800 = 0.625, so the middle plays
        // slower.
        mid.setSpeed((float) (mid.getEndTime() - mid.getStartTime()) / (float) (tmp - base));
        mid.setLoopEnabled(false);
        if (source != null) {
            source.addBindedImageObjectInternal(mid, startTime);
        }
        visualMS.add(mid);


        //尾部
        int end2 = midEnd + (int) (midDuration * parent.getSpeed());
        VideoObject tail = EffectPackage.duplicate(parent);
        // When the effect reaches the in point there is no tail, and the spare duplicate is
        // released.
        if (end1 < max) {
            tail.setRange(end2, parent.getEndTime());
            tail.setTimeRange(tmp, mSegmentEnd);
            int splitDur = tail.getOutPoint() - tail.getStartPoint();
            tail.setSpeed((float) (tail.getEndTime() - tail.getStartTime()) / (float) (splitDur));
            if (source != null) {
                source.addBindedImageObjectInternal(tail, startTime);
            }
            visualMS.add(tail);
        } else {
            tail.release();
        }
        return visualMS;

    }

}
