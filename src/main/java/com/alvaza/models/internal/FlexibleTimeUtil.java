package com.alvaza.models.internal;

import com.alvaza.models.AEFragmentInfo;

/**
 * Maps a time on a stretched fragment back onto its source.
 */
public class FlexibleTimeUtil {

    /**
     * @return the source progress (0..1) for targetTime; all times in seconds
     */
    public static float computeFragmentTime(AEFragmentInfo.FlexibleTimeParam params,
                                            float srcDuration, float duration, float targetTime) {
        return FragTimeLineInfo.computeProgress(params, srcDuration, duration, targetTime);
    }
}
