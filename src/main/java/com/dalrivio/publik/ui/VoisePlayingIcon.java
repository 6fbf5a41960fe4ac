/*
 * Draws four white bars as fractions of the view's height, spaced a bar's width apart. While
 * playing, a Runnable posted every 100 ms moves each height by its own signed step, bounces it
 * between 0.1 and 1, and redraws. stop removes the pending tick and puts the bars back to their
 * fixed low staircase. Detaching removes the tick, and attaching again reposts it if the icon is
 * still playing.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * "Music playing" icon: four bars that rise and fall while started, and stand still, low, when
 * stopped.
 */
public class VoisePlayingIcon extends View {
    private static final int BAR_COUNT = 4;
    private static final long FRAME_DELAY = 100;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] mHeights = new float[BAR_COUNT];
    /**
     * The step each bar moves per tick. Its sign flips at each bound, so these values change while
     * playing; stop resets only the heights, so after a restart each bar keeps its last direction.
     */
    private final float[] mSteps = {0.15f, -0.2f, 0.25f, -0.1f};
    private boolean mPlaying;

    public VoisePlayingIcon(Context context) {
        this(context, null);
    }

    public VoisePlayingIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        resetBars();
    }

    private void resetBars() {
        for (int i = 0; i < BAR_COUNT; i++) {
            // The still staircase, from left to right: 0.2, 0.4, 0.6 and 0.8 of the height.
            mHeights[i] = 0.2f + 0.2f * i;
        }
    }

    public void start() {
        if (!mPlaying) {
            mPlaying = true;
            // Removing first keeps only one tick chain pending, so the bars never move at double
            // speed.
            removeCallbacks(mTick);
            post(mTick);
        }
    }

    public void stop() {
        mPlaying = false;
        removeCallbacks(mTick);
        resetBars();
        invalidate();
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mPlaying) {
                return;
            }
            for (int i = 0; i < BAR_COUNT; i++) {
                mHeights[i] += mSteps[i];
                // Example: a bar at 0.95 with step 0.15 reaches 1.1, so its step turns to -0.15
                // and the height is clamped to 1.
                if (mHeights[i] > 1f || mHeights[i] < 0.1f) {
                    mSteps[i] = -mSteps[i];
                    mHeights[i] = Math.max(0.1f, Math.min(1f, mHeights[i]));
                }
            }
            invalidate();
            postDelayed(this, FRAME_DELAY);
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Four bars and three gaps, each a bar wide, so the width is split in seven and bar i
        // starts at 2i bar widths.
        float barWidth = getWidth() / (BAR_COUNT * 2f - 1);
        for (int i = 0; i < BAR_COUNT; i++) {
            float left = i * 2 * barWidth;
            float top = getHeight() * (1 - mHeights[i]);
            canvas.drawRect(left, top, left + barWidth, getHeight(), mPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mPlaying) {
            removeCallbacks(mTick);
            post(mTick);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this the tick would keep reposting itself while the view is off screen.
        removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }
}
