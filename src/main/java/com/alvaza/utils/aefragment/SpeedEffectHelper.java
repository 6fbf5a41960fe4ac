/*
 * Re-cuts video pieces so a slow-motion or reverse window plays as its own piece. apply picks the
 * effect for the resource's type, runs it on the list and writes the pieces back into the caller's
 * list, so callers keep their list reference. REVERSE splits one video into head, reversed middle
 * and tail, and can bind each piece to the media. Effect times arrive in seconds, while piece
 * ranges and timelines are in milliseconds.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.EffectType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.internal.EffectResourceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the speed effects (slow motion, reverse) by re-cutting video objects. With a media the
 * effect window is relative to that media and its render list is re-cut in place; without one it
 * is on the whole timeline and each video object it overlaps is re-cut.
 */
class SpeedEffectHelper {

    static void apply(MediaObject obj, float sceneAspectRatio, EffectResourceImpl effectParam,
                      List<VisualM> visuals, Object[] extraArgs) {
        if (visuals == null || visuals.isEmpty() || effectParam == null) {
            return;
        }
        EffectPackage.Effect effect = effectFor(effectParam.getEffectType());
        if (effect == null) {
            return;
        }
        // Effects always get an array, never null, so they can read extras without a null check.
        Object[] extras = extraArgs != null ? extraArgs : new Object[0];
        if (obj != null) {
            List<VisualM> result = effect.apply(obj, obj.getTimelineFrom(), visuals,
                    effectParam.getStartTime(), effectParam.getEndTime(), extras);
            // If the effect built a new list, the caller's list is refilled with its contents; if
            // it edited the list in place, nothing is copied.
            if (result != visuals) {
                visuals.clear();
                visuals.addAll(result);
            }
            // the new pieces get the media's filters
            List<ImageObject> pieces = new ArrayList<>();
            // This collects every ImageObject now in the list, both untouched and newly cut ones.
            for (VisualM visual : visuals) {
                if (visual instanceof ImageObject) {
                    pieces.add((ImageObject) visual);
                }
            }
            MediaHelper.applyFilters(obj, sceneAspectRatio, pieces);
            return;
        }
        for (int i = 0; i < visuals.size(); i++) {
            VisualM visual = visuals.get(i);
            if (!(visual instanceof VideoObject)) {
                continue;
            }
            // Timeline bounds are in milliseconds, and the effect window is in seconds.
            float start = visual.getTimelineStart() / 1000f;
            float end = visual.getTimelineEnd() / 1000f;
            if (effectParam.getEndTime() <= start || effectParam.getStartTime() >= end) {
                continue;
            }
            List<VisualM> single = new ArrayList<>();
            single.add(visual);
            // The window is made relative to this video and clamped to it. Example: a video at
            // 2000..8000 ms gives start 2 and end 8; an effect at 5..10 s becomes 3..6, and one at
            // 1..4 s becomes 0..2.
            List<VisualM> result = effect.apply(null, start, single,
                    Math.max(0, effectParam.getStartTime() - start),
                    Math.min(end, effectParam.getEndTime()) - start, extras);
            visuals.remove(i);
            visuals.addAll(i, result);
            // This skips past the inserted pieces so they are not cut again. If the result is
            // empty, i drops by one and the next element, now at the same index, is still visited.
            i += result.size() - 1;
        }
    }

    private static EffectPackage.Effect effectFor(EffectType type) {
        if (type == EffectType.SLOW) {
            // A new SlowTimeEffect is made on each call, while REVERSE is one shared instance.
            return new SlowTimeEffect();
        } else if (type == EffectType.REVERSE) {
            return REVERSE;
        }
        return null;
    }

    /**
     * Plays the window backwards: a head up to start, the reversed window, and a tail after end.
     */
    private static final EffectPackage.Effect REVERSE = new EffectPackage.Effect() {
        @Override
        public List<VisualM> apply(MediaObject source, float startTime, List<VisualM> visualMS,
                                   float start, float end, Object... extras) {
            // Only a single video is cut, and a list of more than one is returned unchanged.
            if (visualMS.size() > 1) {
                return visualMS;
            }
            VideoObject parent = EffectPackage.firstVideo(visualMS);
            if (parent == null || end <= start) {
                return visualMS;
            }
            int start1 = (int) (start * 1000);
            int end1 = (int) (end * 1000);
            int rangeStart = parent.getStartTime();
            int rangeEnd = parent.getEndTime();
            int base = parent.getStartPoint();
            // When no out point is set, the timeline end is worked out from the trim range and the
            // speed.
            int segmentEnd = parent.getOutPoint() == 0
                    ? base + (int) ((rangeEnd - rangeStart) / parent.getSpeed())
                    : parent.getOutPoint();
            visualMS.clear();
            // Timeline offsets are turned into source positions through the speed and clamped to
            // the range end. Example: range 0..10000, speed 2, base 0 and window 1..2 s give
            // segmentEnd 5000 and cuts at 2000 and 4000. That makes a head of 0..2000 on timeline
            // 0..1000, a reversed middle of 2000..4000 on 1000..2000, and a tail of 4000..10000 on
            // 2000..5000.
            int cutStart = Math.min(rangeEnd, rangeStart + (int) (start1 * parent.getSpeed()));
            int cutEnd = Math.min(rangeEnd, rangeStart + (int) (end1 * parent.getSpeed()));
            // A head exists only when the window starts after the trimmed start.
            if (cutStart > rangeStart) {
                VideoObject head = EffectPackage.duplicate(parent);
                head.setRange(rangeStart, cutStart);
                head.setTimeRange(base, Math.min(base + start1, segmentEnd));
                add(source, startTime, visualMS, head);
            }
            VideoObject mid = EffectPackage.duplicate(parent);
            mid.setRange(cutStart, cutEnd);
            mid.setTimeRange(Math.min(base + start1, segmentEnd), Math.min(base + end1, segmentEnd));
            mid.setReversed(true);
            // The reversed middle plays once and does not loop.
            mid.setLoopEnabled(false);
            add(source, startTime, visualMS, mid);
            if (cutEnd < rangeEnd) {
                VideoObject tail = EffectPackage.duplicate(parent);
                tail.setRange(cutEnd, rangeEnd);
                tail.setTimeRange(Math.min(base + end1, segmentEnd), segmentEnd);
                add(source, startTime, visualMS, tail);
            }
            return visualMS;
        }

        private void add(MediaObject source, float startTime, List<VisualM> list, VideoObject piece) {
            list.add(piece);
            if (source != null) {
                source.addBindedImageObjectInternal(piece, startTime);
            }
        }
    };
}
