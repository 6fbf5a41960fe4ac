/*
 * Sweeps a float from a start value to an end value over a set duration using one Android
 * ValueAnimator. Each frame's value goes to an optional update listener, and the finish goes to an
 * optional end listener. setRange and the listener setters only store state. start reads the
 * range, duration and interpolator when it is called and builds a fresh animator, so a range
 * change affects only the next start. Both listener fields are read on each callback, so replacing
 * a listener during a run takes effect on the next frame.
 */
package com.sr.uisdk.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class FloatValueAnimator {

    /**
     * Read on each frame rather than captured in start, so a listener set after start still
     * receives later values.
     */
    private ValueUpdateListener updateListener;
    private AnimationEndListener endListener;
    private ValueAnimator animator;
    /**
     * No setter replaces it, so values move evenly with elapsed time.
     */
    private Interpolator interpolator = new LinearInterpolator();
    /**
     * With these defaults, a start before any setRange call sweeps 0 to 1 over 1000 ms.
     */
    private long duration = 1000;
    private float startValue = 0;
    private float endValue = 1;

    public interface ValueUpdateListener {
        void onValueUpdate(float value);
    }

    public interface AnimationEndListener {
        void onAnimationEnd(Animator animator);
    }

    public FloatValueAnimator() {
        interpolator = new LinearInterpolator();
    }

    public void start() {
        if (animator != null) {
            // The replaced run is cancelled silently, so only the new run reports its end.
            animator.removeAllListeners();
            animator.cancel();
        }
        // A new animator is built on each start from the current fields; ofFloat produces Float
        // values, which the update listener unboxes.
        animator = ValueAnimator.ofFloat(startValue, endValue);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (updateListener == null) return;
                final float value = (float) valueAnimator.getAnimatedValue();
                updateListener.onValueUpdate(value);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {

            @Override public void onAnimationStart(Animator animator) {

            }

            @Override public void onAnimationEnd(Animator animator) {
                if (endListener == null) return;
                endListener.onAnimationEnd(animator);
            }

            @Override public void onAnimationCancel(Animator animator) {

            }

            @Override public void onAnimationRepeat(Animator animator) {

            }
        });

        animator.start();
    }

    /**
     * Only stores the values; a run already in progress keeps its old range until start is called
     * again.
     */
    public void setRange(float startVal, float endVal, long durationMillis) {
        startValue = startVal;
        endValue = endVal;
        duration = durationMillis;
    }

    public void setEndListener(AnimationEndListener listener) {
        endListener = listener;
    }

    public void setUpdateListener(ValueUpdateListener listener) {
        updateListener = listener;
    }
}
