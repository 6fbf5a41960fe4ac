/*
 * Draws a two-handle trimming bar over a track: selectedMinValue and selectedMaxValue, in the
 * units of duration, map to pixel rectangles for a left handle, a right handle and a thin
 * playhead, and the track outside the selection is dimmed. In move mode each handle is dragged on
 * its own and changes go to an OnRangSeekBarChangeListener. Otherwise the pair moves as a window
 * of length itemDuration, reported to a RangeChangeListener. Every value-to-pixel mapping divides
 * by duration, so setDuration comes first. onTouchEvent classifies a press, then setMin, setMax
 * and setProgress move their rectangles and trigger a redraw.
 */
package com.dalrivio.publik.ui.extrangseekbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.publik.R;

public class ExtRangeSeekbarPlus extends RangSeekBarBase {
    private final String tag = "ExtRangeSeekbarPlus";
    /**
     * Times in the units of duration. pressedMaxValue holds the end value at the moment of a
     * trim-mode press, so drags are applied as an offset from it. downX is the press x in pixels.
     */
    private long pressedMaxValue, selectedMinValue, selectedMaxValue, downX, duration;
    private int transparentColor;
    private RangeChangeListener videoListener;
    private OnRangSeekBarChangeListener rangeChangeListener;
    private Drawable leftHandleDrawable, rightHandleDrawable;
    private int trackTop, trackBottom;
    private Paint textPaint, shaderPaint, progressPaint, strokePaint, dimPaint;
    private Rect leftHandleRect, rightHandleRect, progressRect, leftDimRect, rightDimRect,
            trimLineRect, tipRect;
    private int[] highLights;
    /**
     * Values of currentHandle. touchedHandle uses its own codes: 1 left, 2 right, 3 the playhead
     * or the space between the handles, 0 nothing.
     */
    public final int handleLeft = 1, handleRight = 2, handleNone = 0;
    private final int initialOffset = 0;
    private int progressWidth = 10;
    public int currentHandle = 0;
    private int handleWidth = 20, pointRadius = 10;
    private final int maxRange = 1000;
    /**
     * Smallest gap, in duration units, that a move-mode drag keeps between the two selected
     * values.
     */
    private int minDistance = 1000, touchedHandle;
    private Paint pointPaint;
    private boolean moveMode, showTip = false;
    private Resources res;
    private Drawable trimLine, tipBg;
    private int itemDuration = 0, trackHeight, barHeight, interceptMarginTop, tipWidth,
            tipHeight;

    // 构造方法
    public ExtRangeSeekbarPlus(Context context, AttributeSet attr) {
        super(context, attr);
        shaderPaint = new Paint();
        progressPaint = new Paint();
        strokePaint = new Paint();
        dimPaint = new Paint();
        textPaint = new Paint();
        leftHandleRect = new Rect();
        rightHandleRect = new Rect();
        progressRect = new Rect();
        leftDimRect = new Rect();
        rightDimRect = new Rect();
        trimLineRect = new Rect();
        tipRect = new Rect();
        moveMode = true;
        res = getResources();
        leftHandleDrawable = res.getDrawable(R.drawable.vepub_seekbar_hand_left);
        rightHandleDrawable = res.getDrawable(R.drawable.vepub_seekbar_hand_right);

        tipBg = res.getDrawable(R.drawable.vepub_edit_duration_bg);
        shaderPaint.setAntiAlias(true);
        progressPaint.setColor(res.getColor(R.color.white));
        progressPaint.setAntiAlias(true);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(res.getColor(R.color.white));
        strokePaint.setStrokeWidth(3);
        textPaint.setColor(res.getColor(R.color.white));
        textPaint.setAntiAlias(true);

        dimPaint.setAntiAlias(true);
        dimPaint.setStyle(Paint.Style.FILL);
        dimPaint.setColor(res.getColor(R.color.transparent_black80));

        handleWidth = res.getDimensionPixelSize(R.dimen.handWidth);
        progressWidth = res.getDimensionPixelSize(R.dimen.progressbarWidth);
        trackHeight = (int) res.getDimensionPixelSize(R.dimen.preview_rangseekbarplus_height);
        barHeight = (int) res.getDimensionPixelSize(R.dimen.preview_rangseekbarplus_height);
        interceptMarginTop = res.getDimensionPixelSize(R.dimen.preview_intercept_margintop);
        // Scale factor for the tip and its text. Since tipHeight is 52 times this ratio, it equals
        // interceptMarginTop: for example 104 px gives ratio 2, a 168 by 104 tip and 36 px text.
        double ratio = interceptMarginTop / 52.0;

        tipWidth = (int) (84 * ratio);
        tipHeight = (int) (52 * ratio);

        textPaint.setTextSize((int) (18 * ratio));

        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(res.getColor(R.color.vepub_trim_point_color));
        pointRadius = res.getDimensionPixelSize(R.dimen.point_width);

        transparentColor = res.getColor(R.color.transparent);
    }

    public long getDuration() {
        return duration;
    }

    public long getSelectedMaxValue() {
        return selectedMaxValue;
    }

    public long getSelectedMinValue() {
        return selectedMinValue;
    }

    /**
     * 获取滑块预计要触摸的位置
     */
    private int getTouchedHandle(float touchX) {
        // Each handle rectangle is widened by handleWidth on both sides for hit testing, so the
        // two areas overlap when the handles are close. In that case a touch past the middle of
        // the view returns 1 and any other touch returns 2. Without a handle hit, the widened
        // playhead area or any x strictly between the handles gives 3.
        boolean inLeftHandle = isWithinHandleRange(touchX, leftHandleRect);
        boolean inRightHandle = isWithinHandleRange(touchX, rightHandleRect);
        boolean inProgress = isWithinHandleRange(touchX, progressRect);
        if (inLeftHandle && inRightHandle) {
            float pos = touchX / getWidth();
            if (pos > .5f)
                return 1;
            return 2;
        } else if (inLeftHandle)
            return 1;
        else if (inRightHandle)
            return 2;
        else if (inProgress)
            return 3;
        // 在两个滑块之间
        if (leftHandleRect.right < touchX && touchX < rightHandleRect.left)
            return 3;

        return 0;
    }

    /**
     * 更新滑块的顶部和底部
     */
    private void updateTrackBounds() {
        // barHeight and trackHeight are read from the same dimension, so trackTop is 0 here.
        // trackBottom uses getBottom(), the bottom edge in the parent's coordinates.
        trackTop = barHeight - trackHeight + initialOffset;
        trackBottom = getBottom() + initialOffset;
    }

    /**
     * 判断是否在滑块范围内
     */
    private boolean isWithinHandleRange(float touchX, Rect handleRect) {
        return (touchX > (handleRect.left - handleWidth) && touchX < (handleRect.right + handleWidth));
    }

    private void selectHandleDrawables() {
        leftHandleDrawable = res.getDrawable(R.drawable.vepub_seekbar_hand_left_selected);
        rightHandleDrawable = res.getDrawable(R.drawable.vepub_seekbar_hand_right_selected);
    }

    private void resetHandleDrawables() {
        leftHandleDrawable = res.getDrawable(R.drawable.vepub_seekbar_hand_left);
        rightHandleDrawable = res.getDrawable(R.drawable.vepub_seekbar_hand_right);
    }

    private double getSeekbarWith() {
        // Pixel span available for values: the view width less one handle width at each side. For
        // example, 1000 px wide with 20 px handles gives 960.
        return getWidth() - handleWidth * 2 + 0.0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateTrackBounds();
        // Adds the anti-alias and bitmap-filter paint flags (1 and 2) to everything drawn in this
        // pass.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));

        // Covers the gap between the handles, overlapping each by 10 px. Its gradient runs from
        // transparentColor to transparentColor.
        Rect shaderRect = new Rect(leftHandleRect.right - 10, trackTop,
                rightHandleRect.left + 10, trackBottom);
        LinearGradient la = new LinearGradient(0, 0, shaderRect.width(), shaderRect.height(),
                transparentColor, transparentColor, Shader.TileMode.MIRROR);
        shaderPaint.setShader(la);

        // Same mappings as setMin and setMax. With a 960 px span, duration 10000, min 2500 and max
        // 7500, left is 240 and right is 20 + 720 = 740. So the dim areas end at the left handle's
        // right edge and start at the right handle's left edge.
        int left = (int) (getSeekbarWith() * selectedMinValue / duration);
        int right = (int) (handleWidth + getSeekbarWith() / duration * selectedMaxValue);
        int padding = CoreUtils.dpToPixel(10);
        leftDimRect.set(getLeft() + padding, trackTop, left + handleWidth, trackBottom);
        rightDimRect.set(right, trackTop, getRight() - padding, trackBottom);
        canvas.drawRect(leftDimRect, dimPaint);
        canvas.drawRect(rightDimRect, dimPaint);

        canvas.drawRect(shaderRect, shaderPaint);

        if (highLights != null) {
            int num = highLights.length;
            // Highlight dots sit at the vertical middle of the left handle. Each x uses the
            // trim-mode playhead offset of half a handle width.
            int x = trackTop + leftHandleRect.height() / 2;
            for (int i = 0; i < num; i++) {
                int cx = (int) (handleWidth / 2 + (highLights[i] + 0.0) / duration * getSeekbarWith());
                canvas.drawCircle(cx, x, pointRadius, pointPaint);
            }
        }
        if (moveMode) {
            leftHandleDrawable.setBounds(leftHandleRect);
            leftHandleDrawable.draw(canvas);
            rightHandleDrawable.setBounds(rightHandleRect);
            rightHandleDrawable.draw(canvas);
            // Keeps the playhead no further left than where setProgress places selectedMinValue in
            // move mode, which is leftHandleRect.left plus handleWidth.
            if (progressRect.left < leftHandleRect.left + handleWidth) {
                progressRect.set(
                        leftHandleRect.left + handleWidth,
                        trackTop,
                        leftHandleRect.left + handleWidth + progressWidth,
                        trackBottom);
            }
        } else {
            trimLine.setBounds(trimLineRect);
            trimLine.draw(canvas);
            // Same clamp for trim mode, whose progress mapping is offset by half a handle width.
            if (progressRect.left < leftHandleRect.left + handleWidth / 2) {
                progressRect.set(
                        leftHandleRect.left + handleWidth / 2,
                        trackTop,
                        leftHandleRect.left + handleWidth / 2 + progressWidth,
                        trackBottom);
            }
        }
        canvas.drawRect(progressRect, progressPaint);

        // tipRect is centred on the playhead. For example, a 10 px playhead at x 500 with an 84 px
        // tip gives a tip from 463 to 547.
        if (showTip) {
            int sl = progressRect.left + progressRect.width() / 2 - tipWidth / 2;
            tipRect.set(sl, getTop(), sl + tipWidth, getTop() + tipHeight);
        }
    }

    /***
     * 当控件位置和大小发生变化的时候，更新滑块的顶部和底部
     */
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputes the track bounds after layout, since trackBottom depends on getBottom().
        updateTrackBounds();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // In both modes a press outside every hit area goes to the nearer end: left of the
                // left handle selects 1 and right of the right handle selects 2. Anything else
                // returns false, so the gesture is not consumed.
                downX = (int) event.getX();
                if (moveMode) {
                    touchedHandle = getTouchedHandle(downX);
                    if (touchedHandle == 0) {
                        if (leftHandleRect.right < downX
                                && downX < rightHandleRect.left) {
                        } else {
                            if (downX < leftHandleRect.left) {
                                touchedHandle = 1;
                            } else if (downX > rightHandleRect.right) {
                                touchedHandle = 2;
                            } else {
                                showTip = false;
                                return false;
                            }
                        }
                    }
                    // Pressing the already selected handle again clears the selection. A press on
                    // the playhead area also clears it and turns on the tip.
                    if (1 == touchedHandle) { // down在左滑块
                        if (currentHandle == handleLeft) {
                            setHandle(handleNone);
                        } else {
                            setHandle(handleLeft);
                        }
                    } else if (2 == touchedHandle) { // down在右滑块
                        if (currentHandle == handleRight) {
                            setHandle(handleNone);
                        } else {
                            setHandle(handleRight);
                        }
                    } else if (3 == touchedHandle) {
                        showTip = true;
                        // down在中间滑块，表示移动
                        setHandle(handleNone);
                    }
                    // rangeChangeListener is used here, on release and on move without a null
                    // check. It must therefore be set before touches arrive in move mode.
                    rangeChangeListener.onHandleTouched(touchedHandle);
                } else {
                    touchedHandle = getTouchedHandle(downX);
                    if (touchedHandle == 0) {
                        if (leftHandleRect.right < downX
                                && downX < rightHandleRect.left) {

                        } else {
                            if (downX < leftHandleRect.left) {
                                touchedHandle = 1;
                            } else if (downX > rightHandleRect.right) {
                                touchedHandle = 2;
                            } else {
                                showTip = false;
                                return false;
                            }
                        }
                    } else if (touchedHandle == 3) {
                        showTip = true;
                    }
                    // Trim mode records the end value at press time, and ACTION_MOVE shifts the
                    // window relative to it.
                    pressedMaxValue = selectedMaxValue;
                    selectHandleDrawables();
                    if (videoListener != null) {
                        videoListener.onItemChanged((int) selectedMinValue);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                showTip = false;
                if (moveMode) {
                    if (touchedHandle != 0) {
                        // Inverse of the setMin, setMax and setProgress mappings. With a 960 px
                        // span and duration 10000, a left handle at 240 gives s = 2500 and a right
                        // handle at 740 gives e = 7500.
                        long s = (long) (leftHandleRect.left / getSeekbarWith() * duration);
                        long e = (long) ((rightHandleRect.left - handleWidth) / getSeekbarWith() * duration);
                        long t = (long) ((progressRect.left - handleWidth)
                                / getSeekbarWith() * duration);
                        rangeChangeListener.onRangeChanged(s, e, t);
                    }
                } else {
                    resetHandleDrawables();
                    // On a trim-mode release the window is re-derived from the right handle alone:
                    // the start becomes the end minus itemDuration.
                    if (videoListener != null && touchedHandle != 3) {
                        long e = (long) ((rightHandleRect.left - handleWidth) / getSeekbarWith() * duration);
                        if (e <= duration) {
                            selectedMinValue = e - itemDuration;
                            videoListener.onRangeChanged(selectedMinValue, e);
                        }
                    }
                }
                invalidate();
                touchedHandle = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // A pointer leaving the view on any side ends the gesture early, in either mode.
                // The window is derived from the right handle and sent to videoListener, as on a
                // trim-mode release, and false is returned.
                if (event.getY() > getHeight()) {
                    if (videoListener != null) {
                        long e = (long) ((rightHandleRect.left - handleWidth) / getSeekbarWith() * duration);
                        if (e <= duration) {
                            selectedMinValue = e - itemDuration;
                            videoListener.onRangeChanged(selectedMinValue, e);
                        }
                    }
                    invalidate();
                    showTip = false;
                    return false;
                } else if (0 > event.getY()) {
                    if (videoListener != null) {
                        long e = (long) ((rightHandleRect.left - handleWidth) / getSeekbarWith() * duration);
                        if (e <= duration) {
                            selectedMinValue = e - itemDuration;
                            videoListener.onRangeChanged(selectedMinValue, e);
                        }
                    }
                    invalidate();
                    showTip = false;
                    return false;
                }
                // OUT OF RANGE FOR WIDGET TOUCH
                if (event.getX() < 0) {
                    if (videoListener != null) {
                        long e = (long) ((rightHandleRect.left - handleWidth) / getSeekbarWith() * duration);
                        if (e <= duration) {
                            selectedMinValue = e - itemDuration;
                            videoListener.onRangeChanged(selectedMinValue, e);
                        }
                    }
                    invalidate();
                    showTip = false;
                    return false;
                }
                if (event.getX() > getWidth()) {
                    if (videoListener != null) {
                        long e = (long) ((rightHandleRect.left - handleWidth) / getSeekbarWith() * duration);
                        if (e <= duration) {
                            selectedMinValue = e - itemDuration;
                            videoListener.onRangeChanged(selectedMinValue, e);
                        }
                    }
                    invalidate();
                    showTip = false;
                    return false;
                }
                if (moveMode) {
                    if (touchedHandle != 0) {
                        // Pointer x is mapped back to a value with the move-mode offset. For
                        // example, x 740 gives 720 / 960 * 10000 = 7500.
                        long v = (long) ((event.getX() - handleWidth) / getSeekbarWith() * duration);
                        if (1 == touchedHandle) { // 左
                            // The left value stays at least minDistance below the right one. With
                            // max 7500, a drag to 7500 is held at 6500, and setMin then turns any
                            // negative result into 0.
                            long min = selectedMaxValue - minDistance;
                            if (v > min) {
                                v = min;
                            }
                            setHandle(handleLeft);
                            setMin(v);
                            rangeChangeListener.onSingleValueChanged(v);
                        } else if (2 == touchedHandle) { // 右
                            // The right value stays at least minDistance above the left one, and
                            // setMax caps it at duration.
                            long max = selectedMinValue + minDistance;
                            if (v < max) {
                                v = max;
                            }
                            setHandle(handleRight);
                            setMax(v);
                            rangeChangeListener.onSingleValueChanged(v);
                        } else if (3 == touchedHandle) { // 中间
                            // The playhead moves only strictly inside the selection; other
                            // positions are ignored.
                            if (selectedMinValue < v && v < selectedMaxValue) {
                                setProgress(v);
                                rangeChangeListener.onSingleValueChanged(v);
                            }
                        }
                    }
                } else {
                    selectHandleDrawables();
                    if (videoListener != null) {
                        if (touchedHandle != 3) {
                            // d is the drag offset in value units. Despite their names, min holds
                            // the new end and max the new start, kept itemDuration apart. For
                            // example, end 6000 at press, itemDuration 2000 and a 96 px drag over
                            // a 960 px span with duration 10000 give d = 1000, end 7000 and start
                            // 5000.
                            long d = (long) ((event.getX() - downX) / getSeekbarWith() * duration);
                            long min = pressedMaxValue + d;
                            long max = min - itemDuration;
                            // Pushes the window back inside 0 to duration while keeping its
                            // length. A negative start yields 0 to itemDuration, and an end past
                            // duration yields duration minus itemDuration to duration.
                            if (max < 0) {
                                min = itemDuration * 1;
                                max = 0;
                            } else if (min > duration) {
                                min = duration;
                                max = min - itemDuration;
                            }
                            setSeekBarRangeValues(max, min);
                            videoListener.onRangeDragged(max, min);
                        } else {
                            long v = (long) ((event.getX() - handleWidth) / getSeekbarWith() * duration);
                            if (selectedMinValue < v && v < selectedMaxValue) {
                                setProgress(v);
                                videoListener.onProgressChanged(v);
                            } else if (v > selectedMaxValue) {
                                setProgress(selectedMaxValue);
                                videoListener.onProgressChanged(selectedMaxValue);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Every handled event other than the early returns above is consumed.
        return true;
    }

    public void setDuration(long paramLong) {
        // Only the values change: selectedMinValue is kept, and the handle rectangles stay where
        // they are until setMin, setMax or setSeekBarRangeValues runs.
        duration = paramLong;
        selectedMaxValue = paramLong;
        invalidate();
    }

    // 设置当前使用的滑块
    public void setHandle(int paramInt) {
        // Drawables are swapped only when the selection changes, and the new look appears at the
        // next draw.
        if (currentHandle == paramInt)
            return;
        this.currentHandle = paramInt;
        if (paramInt == handleLeft) {
            // 左滑块
            rightHandleDrawable = res.getDrawable(R.drawable.vepub_seekbar_hand_right);
            leftHandleDrawable = res.getDrawable(R.drawable.vepub_seekbar_hand_left_selected);
        } else if (paramInt == handleRight) {
            // 右滑块
            rightHandleDrawable = res.getDrawable(R.drawable.vepub_seekbar_hand_right_selected);
            leftHandleDrawable = res.getDrawable(R.drawable.vepub_seekbar_hand_left);
        } else {
            // 重置为默认样式
            rightHandleDrawable = res.getDrawable(R.drawable.vepub_seekbar_hand_right);
            leftHandleDrawable = res.getDrawable(R.drawable.vepub_seekbar_hand_left);
        }
    }

    public void setHighLights(int[] highlights) {
        highLights = highlights;
        invalidate();
    }

    public void setItemDuration(int duration) {
        // Negative lengths count as 0. The window keeps its start when it fits, or else is moved
        // to end at duration: for example, duration 10000, start 9000 and length 2000 give 8000 to
        // 10000.
        itemDuration = Math.max(0, duration);
        long min = getSelectedMinValue();
        long max = (int) (min + itemDuration);
        if (max <= this.duration) {
            setSeekBarRangeValues(min, max);
        } else {
            setSeekBarRangeValues(getDuration() - itemDuration,
                    getDuration());
        }
    }

    public void setItemVideo(RangeChangeListener videolistener) {
        this.videoListener = videolistener;
    }

    // 设置右滑块
    public void setMax(long v) {
        // Values above duration are capped. The right handle's left edge is handleWidth plus the
        // scaled value, and the trim line's right edge follows the handle. The playhead is then
        // reset to the start value.
        this.selectedMaxValue = v > duration ? duration : v;
        int min = (int) (handleWidth + (getSeekbarWith() * selectedMaxValue) / duration);
        rightHandleRect.set(min, trackTop, min + handleWidth, trackBottom);
        trimLineRect.set(trimLineRect.left, trackTop, rightHandleRect.right, trackBottom);
        setProgress(selectedMinValue);
    }

    // 设置左滑块
    public void setMin(long v) {
        // trackBottom is still 0 before the first layout or draw, so the bounds are computed here
        // to give the handle a height.
        if (trackBottom == 0) {
            updateTrackBounds();
        }
        // A value below 0 or above selectedMaxValue becomes 0, not the nearest limit.
        this.selectedMinValue = v > selectedMaxValue || v < 0 ? 0 : v;
        int max = (int) ((getSeekbarWith() * selectedMinValue / duration));
        leftHandleRect.set(max, trackTop, max + handleWidth, trackBottom);
        trimLineRect.set(leftHandleRect.left, trackTop, trimLineRect.right, trackBottom);
        setProgress(selectedMinValue);
    }

    public void setMoveMode(boolean mode) {
        moveMode = mode;
        // trimLine is loaded only here, and onDraw needs it only when moveMode is false, so trim
        // mode is entered through this method.
        if (!mode) {
            trimLine = res.getDrawable(R.drawable.vepub_trim_line);
        }
        updateTrackBounds();
    }

    public void setOnRangSeekBarChangeListener(OnRangSeekBarChangeListener paramOnRangSeekBarChangeListener) {
        rangeChangeListener = paramOnRangSeekBarChangeListener;
    }

    public void setProgress(long v) {
        int dis = 0;
        if (duration > 0) {
            if (moveMode) {
                // Move mode offsets the playhead by a full handle width and trim mode by half. For
                // example, value 5000 of 10000 over a 960 px span gives x 500 or 490. A duration
                // of 0 or less leaves the rectangle unchanged.
                dis = (int) ((handleWidth + (v + 0.0) / duration * getSeekbarWith()));
            } else {
                dis = (int) ((handleWidth / 2 + (v + 0.0) / duration * getSeekbarWith()));
            }
            progressRect.set(dis, trackTop, dis + progressWidth, trackBottom);
        }
        invalidate();
    }

    public void setSeekBarRangeValues(long paramLong1, long paramLong2) {
        // setMax runs first because setMin resets any value above selectedMaxValue to 0, so it
        // must check against the new end.
        setMax(paramLong2);
        setMin(paramLong1);
    }

    /**
     * seekbar视频相关操作的监听
     */
    public interface RangeChangeListener {
        /**
         * Receives selectedMinValue, cast to int, when a trim-mode press starts.
         */
        void onItemChanged(int paramInt);

        void onProgressChanged(long paramLong);

        /**
         * Called with a start and end itemDuration apart, on a trim-mode release away from the
         * playhead or when the pointer leaves the view.
         */
        void onRangeChanged(long paramLong1, long paramLong2);

        /**
         * Called during a trim-mode drag with the clamped start and end.
         */
        void onRangeDragged(long paramLong1, long paramLong2);
    }

}
