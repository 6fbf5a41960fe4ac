package com.alvaza.utils.aefragment;

import com.alvaza.models.caption.FrameInfo;
import com.alvaza.models.caption.TimeArray;

import java.util.List;

/**
 * Picks the frame of a frame-by-frame caption for a time in ms.
 */
public class FrameUtils {

    /**
     * Returns the frame shown at time + offset: with floor, the last frame starting at or before
     * it; otherwise the first frame starting at or after it. A time past the last time array end
     * shows the last frame. Null for an empty list.
     */
    public static FrameInfo getFrame(int time, List<FrameInfo> frames, List<TimeArray> timeArrays,
                                     boolean floor, int offset) {
        if (frames == null || frames.isEmpty()) {
            return null;
        }
        int target = time + offset;
        if (timeArrays != null && timeArrays.size() > 0) {
            int end = timeArrays.get(timeArrays.size() - 1).getEnd();
            if (end > 0 && target > end) {
                return frames.get(frames.size() - 1);
            }
        }
        FrameInfo result = null;
        if (floor) {
            for (int i = 0, size = frames.size(); i < size; i++) {
                FrameInfo frame = frames.get(i);
                if (frame.time <= target) {
                    if (result == null || frame.time >= result.time) {
                        result = frame;
                    }
                }
            }
            if (result == null) {
                result = frames.get(0);
            }
        } else {
            for (int i = 0, size = frames.size(); i < size; i++) {
                FrameInfo frame = frames.get(i);
                if (frame.time >= target) {
                    if (result == null || frame.time < result.time) {
                        result = frame;
                    }
                }
            }
            if (result == null) {
                result = frames.get(frames.size() - 1);
            }
        }
        return result;
    }
}
