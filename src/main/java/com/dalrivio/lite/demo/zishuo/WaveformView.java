/*
 * Draws recorded volume samples as a horizontally scrolling strip of bars behind a fixed centre
 * line, with time ticks along the top. Each value given to addSample becomes one bar standing for
 * 50 ms. onDraw clamps scrollOffset between minus the strip width and 0, where 0 puts the newest
 * sample just left of the line, and reports the time under the line to the WaveformListener. Touch
 * drags and flings change scrollOffset only while the recording flag is set, and setTime jumps it
 * to a given time.
 */
package com.dalrivio.lite.demo.zishuo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import androidx.annotation.Nullable;

import com.dalrivio.lite.R;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class WaveformView extends View {
    /**
     * 0 draws bars centred vertically; 1 anchors them to the bottom edge.
     */
    private Integer waveStyle = 0;

    private int waveColor = Color.RED;

    private int centerLineWidth = 4;

    private Paint centerPaint;

    private int barWidth = 2;

    /**
     * Each sample takes barWidth + barGap = 10 px horizontally. This unit converts between
     * scrollOffset and sample indexes throughout onDraw.
     */
    private int barGap = 8;

    private Paint linePaint;

    private int tickWidth = 2;

    private Paint tickPaint;

    private int shortTickHeight = 8;

    private int longTickHeight = shortTickHeight * 2;

    private List<Integer> samples = new ArrayList<>();

    /**
     * Volumes are mapped between minValue and maxValue. addSample also uses minValue + 25, which
     * is 70, as the loudness threshold.
     */
    private int minValue = 45;

    private int maxValue = 90;

    private Paint textPaint;

    private boolean recording = false;

    private WaveformListener listener;

    private Rect textBounds = new Rect();

    private VelocityTracker velocityTracker;

    private int lastTouchX;

    /**
     * Number of samples above 70, read by hasEnoughSamples.
     */
    private int loudCount = 0;

    /**
     * After onDraw it lies between -(samples × 10) and 0. Zero is the newest end; more negative
     * values go further back in time.
     */
    private int scrollOffset = 0;

    /**
     * Set by onDraw when it had to clamp scrollOffset. It ends flings and limits drags to the
     * direction away from the edge.
     */
    private boolean atEdge = false;

    private Animation scrollAnimation;

    private float flingVelocity = 0;

    public WaveformView(Context context) {
        super(context);
        initPaints();
    }

    public WaveformView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public WaveformView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void drawBar(int drawX, int volume, Canvas canvas) {
        // Volume is scaled into 0 to 80% of the view height: 90 gives 0.8 × height, and 46 gives
        // 1/45 of that. drawStartX and drawEndX hold the vertical start and end of the line.
        int drawLength = (int) ((volume - minValue + 0f) / (maxValue - minValue) * getHeight() * 0.8);
        int drawStartX = 0;
        int drawEndX = 0;
        int endX;
        switch (waveStyle) {
            case 0:
                drawStartX = (getHeight() - drawLength) / 2;
                drawEndX = (getHeight() - drawLength) / 2 + drawLength;
                endX = drawX;
                break;
            case 1:
                drawStartX = getHeight() - drawLength;
                drawEndX = getHeight();
                endX = drawX;
                break;
            default:
                endX = 0;
                break;
        }
        canvas.drawLine(drawX, drawStartX, endX, drawEndX, linePaint);
    }

    private void drawTime(Canvas canvas, int x, long time) {
        String text = TimeFormatter.formatMillis(time);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        int w = textBounds.width();
        int h = textBounds.height();
        // The label is centred horizontally on x, just below the long tick.
        canvas.drawText(text, x - w / 2, longTickHeight + h, textPaint);
    }

    private void initPaints() {
        centerPaint = new Paint();
        centerPaint.setStrokeWidth(centerLineWidth);
        centerPaint.setColor(waveColor);

        linePaint = new Paint();
        linePaint.setStrokeWidth(barWidth);
        linePaint.setAntiAlias(true);
        linePaint.setColor(getContext().getResources().getColor(R.color.veliteuisdk_one_key_make_solid));

        tickPaint = new Paint();
        tickPaint.setStrokeWidth(tickWidth);
        tickPaint.setColor(getContext().getResources().getColor(R.color.veliteuisdk_edit_text_gray));

        textPaint = new Paint();
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.veliteuisdk_text_size_10));
        textPaint.setAntiAlias(true);
        textPaint.setColor(getContext().getResources().getColor(R.color.veliteuisdk_edit_text_gray));

    }

    private void startFling() {
        // Flings slower than 300 px/s are dropped; the velocity comes from
        // computeCurrentVelocity(1000), so it is in pixels per second.
        if (Math.abs(flingVelocity) < 300) {
            return;
        }
        if (scrollAnimation == null) {
            // Created once and reused. Each frame moves scrollOffset by (1 - t) × velocity / 100,
            // so a 1200 px/s fling starts at about 12 px per frame and tapers to zero over 2000
            // ms. A positive, rightward velocity moves back in time, and reaching an edge flagged
            // by onDraw ends it.
            scrollAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (atEdge) {
                        stopFling();
                    } else {
                        scrollOffset -= (1 - interpolatedTime) * flingVelocity / 100;
                        invalidate();
                    }
                }
            };
            scrollAnimation.setInterpolator(new DecelerateInterpolator());
        }
        // Any running fling is cancelled first, so the reused animation restarts from the
        // beginning.
        stopFling();
        scrollAnimation.setDuration(2000);
        startAnimation(scrollAnimation);
    }

    private void stopFling() {
        if (scrollAnimation != null && !scrollAnimation.hasEnded()) {
            scrollAnimation.cancel();
            clearAnimation();
        }
    }

    public void addSample(int value) {
        // Values are clamped to 90, and anything under 70 is flattened to 46, so quiet input draws
        // as a near-empty bar. For example, 95 becomes 90 and counts as loud, while 60 becomes 46.
        // Exactly 70 is kept but not counted.
        if (value > maxValue) {
            value = maxValue;
        }
        if (value < minValue + 25) {
            value = minValue + 1;
        }
        samples.add(value);
        if (value > minValue + 25) {
            loudCount++;
        }
        invalidate();
    }

    /**
     * True once more than 20 samples, over a second of input at 50 ms each, exceeded 70.
     */
    public boolean hasEnoughSamples() {
        return loudCount > 20;
    }

    public void reset() {
        samples.clear();
        loudCount = 0;
        invalidate();
    }

    /**
     * This sets samples to null, so it must be the last call: drawing or adding samples afterwards
     * would dereference null.
     */
    public void release() {
        samples.clear();
        loudCount = 0;
        stopFling();
        scrollAnimation = null;
        samples = null;
    }

    public void resetScroll() {
        scrollOffset = 0;
        invalidate();
    }

    public long getDuration() {
        // At 50 ms per sample, 100 samples give 5000 ms.
        return samples.size() * 50;
    }



    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerX = getWidth() / 2;
        canvas.drawLine(centerX - centerLineWidth / 2, 0, centerX - centerLineWidth / 2, getHeight(), centerPaint);
        int barUnitWidth = barGap + barWidth;

        // For example, 100 samples give a range of -1000 to 0 px. Overshooting either end pins the
        // offset and sets atEdge, which the fling and drag logic read.
        int maxScrollOffset = samples.size() * barUnitWidth;
        int effectiveScrollOffset = scrollOffset + maxScrollOffset;
        if (effectiveScrollOffset < 0) {
            scrollOffset = -maxScrollOffset;
            atEdge = true;
        } else if (scrollOffset > 0) {
            scrollOffset = 0;
            atEdge = true;
        } else {
            atEdge = false;
        }

        // While the flag is set, every draw tells the listener whether the view is at the newest
        // end, offset 0. The listener must be set before the first draw, because onTimeChanged
        // below is called unconditionally.
        if (recording) {
            if (scrollOffset == 0) {
                listener.onScrollStateChanged(true);
            } else {
                listener.onScrollStateChanged(false);
            }
        }

        // Left of the line, indexes count down from the sample ending at the centre. Java's / and
        // % truncate toward zero, so with 100 samples and offset -35 the start index is -3 + 99 =
        // 96 and pixelOffset is -5, which puts bar 96 at centreX - 5.
        int startArrayIndex = scrollOffset / barUnitWidth + samples.size() - 1;
        int pixelOffset = scrollOffset % barUnitWidth;

        int incrementIndex = 1;
        while (startArrayIndex >= 0) {
            int drawX = centerX - barUnitWidth * incrementIndex - pixelOffset;
            if (drawX < 0) {
                break;
            }
            drawBar(drawX, samples.get(startArrayIndex), canvas);
            startArrayIndex--;
            incrementIndex++;
        }

        // Right of the line, indexes count upward. In the same example index 97 is drawn at
        // centreX + 5. At offset 0 the index equals the sample count, so nothing is drawn here.
        startArrayIndex = scrollOffset / barUnitWidth + samples.size();
        int decrementIndex = 0;
        while (startArrayIndex < samples.size() && startArrayIndex >= 0) {
            int drawX = barUnitWidth * decrementIndex + centerX - pixelOffset;
            if (drawX > getWidth()) {
                break;
            }
            drawBar(drawX, samples.get(startArrayIndex), canvas);
            startArrayIndex++;
            decrementIndex++;
        }

        startArrayIndex = scrollOffset / barUnitWidth + samples.size();
        // The time under the centre line is that first right-hand index × 50 ms, which is 4850 ms
        // in the example.
        listener.onTimeChanged(startArrayIndex * 50 - pixelOffset / barUnitWidth * 50);
        int startTick = 0;
        // Steps back to the nearest multiple of 5, so ticks fall every 5 samples (50 px, 250 ms).
        // In the example 97 steps to 95, and startTick becomes its x, centreX - 15.
        while (startArrayIndex % 5 != 0) {
            startArrayIndex--;
            startTick++;
        }

        startTick = centerX - pixelOffset - startTick * barUnitWidth;
        incrementIndex = 1;
        while (startTick + incrementIndex * 5 * barUnitWidth <= getWidth()) {
            int relativeArrayIndex = startArrayIndex + incrementIndex * 5;
            int drawX = startTick + incrementIndex * 5 * barUnitWidth;
            // Every 20th sample, each full second, gets a long tick and a time label; the rest get
            // a short tick.
            if (relativeArrayIndex % 20 == 0) {
                drawTime(canvas, drawX, relativeArrayIndex * 50);
                canvas.drawLine(drawX, 0, drawX, longTickHeight, tickPaint);
            } else {
                canvas.drawLine(drawX, 0, drawX, shortTickHeight, tickPaint);
            }
            incrementIndex++;
        }

        decrementIndex = 0;
        // The leftward pass starts at startTick itself and stops at sample 0 or at the left edge.
        while (startTick - decrementIndex * 5 * barUnitWidth >= 0) {
            int relativeArrayIndex = startArrayIndex - decrementIndex * 5;
            if (relativeArrayIndex < 0) {
                break;
            }
            int drawX = startTick - decrementIndex * 5 * barUnitWidth;
            if (relativeArrayIndex % 20 == 0) {
                drawTime(canvas, drawX, relativeArrayIndex * 50);
                canvas.drawLine(drawX, 0, drawX, longTickHeight, tickPaint);
            } else {
                canvas.drawLine(drawX, 0, drawX, shortTickHeight, tickPaint);
            }
            decrementIndex++;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed but ignored while the recording flag is false.
        if (!recording) {
            return true;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = (int) event.getRawX();
                stopFling();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                flingVelocity = velocityTracker.getXVelocity();
                startFling();
                velocityTracker.clear();
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getRawX();
                // At an edge only a drag away from it is applied: rightward at the newest end
                // (offset 0), leftward at the oldest. A rejected move leaves lastTouchX unchanged.
                // An applied drag moves 0.7 px per finger pixel, so 20 px to the right subtracts
                // 14 from the offset.
                if (!atEdge || (scrollOffset >= 0 && x - lastTouchX > 0) || (scrollOffset < 0 && x - lastTouchX < 0)) {
                    scrollOffset += (lastTouchX - x) * 0.7;
                    lastTouchX = x;
                    listener.onScroll();
                    // Velocity is recomputed in px/s on each applied move, and ACTION_UP reads it
                    // to start the fling.
                    velocityTracker.computeCurrentVelocity(1000);
                    invalidate();
                }
                break;
        }
        return true;
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public void setRecordingPause(boolean recording) {
        this.recording = recording;
    }

    public void setTime(float time) {
        // Converts the time to a sample index at 50 ms each and scrolls so that index sits under
        // the line. With 100 samples and 2000 ms, index 40 gives drawIndex 60 and offset -600,
        // after which onDraw reports 2000 ms. Times past the end clamp drawIndex to 0, the newest
        // end.
        int drawIndex = samples.size() - TimeUtils.toMillis(time) / 50;
        if (drawIndex < 0) {
            drawIndex = 0;
        }

        scrollOffset = -drawIndex * (barGap + barWidth);

        invalidate();
    }

    /**
     * onScroll fires on each applied drag move. onScrollStateChanged fires on every draw while
     * recording, with true at offset 0. onTimeChanged fires on every draw with the centre time in
     * ms.
     */
    public interface WaveformListener {
        void onScroll();

        void onScrollStateChanged(boolean leftScrollAvailable);

        void onTimeChanged(long time);
    }
}
