package com.alvaza.internal.utils.curve;

import com.alvaza.models.SpeedCurvePoint;

import java.util.List;

/**
 * Turns speed-curve points into the timeline length they give a source span.
 */
public class SpeedCurveConverter {

    /**
     * Between two points the speed changes linearly with the source time, so a segment of source
     * length d played from speed s0 to s1 lasts d * ln(s1 / s0) / (s1 - s0), or d / s0 at a
     * constant speed.
     *
     * @param points   curve points, time factors in [0, 1]
     * @param duration source length in ms
     * @param result   result[0] receives the played length in ms
     * @param reversed true when the span is played backwards (time factors mirrored)
     * @return the number of curve segments
     */
    public static long convert(List<SpeedCurvePoint> points, int duration, long[] result, boolean reversed) {
        if (points == null || points.isEmpty() || duration <= 0) {
            if (result != null && result.length > 0) {
                result[0] = Math.max(duration, 0);
            }
            return 0;
        }
        final int count = points.size();
        double played = 0;
        long segments = 0;
        // Before the first point and after the last one the speed stays at that point's value.
        float lastFactor = 0;
        float lastSpeed = speedAt(points, 0, reversed, count);
        for (int i = 0; i < count; i++) {
            final SpeedCurvePoint point = points.get(reversed ? count - 1 - i : i);
            final float factor = reversed ? 1 - point.timeFactor : point.timeFactor;
            final float speed = point.speed;
            if (factor > lastFactor) {
                played += segmentLength((factor - lastFactor) * duration, lastSpeed, speed);
                segments++;
            }
            lastFactor = Math.max(lastFactor, factor);
            lastSpeed = speed;
        }
        if (lastFactor < 1) {
            played += segmentLength((1 - lastFactor) * duration, lastSpeed, lastSpeed);
            segments++;
        }
        if (result != null && result.length > 0) {
            result[0] = Math.round(played);
        }
        return segments;
    }

    private static float speedAt(List<SpeedCurvePoint> points, int index, boolean reversed, int count) {
        return points.get(reversed ? count - 1 - index : index).speed;
    }

    private static double segmentLength(double length, float s0, float s1) {
        if (Math.abs(s1 - s0) < 1e-6f) {
            return length / s0;
        }
        return length * Math.log(s1 / s0) / (s1 - s0);
    }
}
