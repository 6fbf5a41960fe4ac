/*
 * Makes room for the prompt by adding mPromptHeight to the measured height. It shifts the bar down
 * by half of that while drawing, then paints the text above the thumb. Touch down sets mTracking
 * and up or cancel clears it; every touch event invalidates, so the prompt appears, follows the
 * thumb and goes away with the finger. Subclasses read mShowPrompt and mPromptHeight to line their
 * own drawing up with the shifted bar.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.Locale;

/**
 * SeekBar that shows its value in a prompt above the thumb: while the user drags, or always with
 * setIsAlwayPrompt(true), and never with setIsShowPrompt(false). The value shown is minValue plus
 * the progress scaled to proportion (progress * proportion / max, one decimal), or the progress
 * itself when no proportion is set.
 */
public class ExtSeekBar2 extends AppCompatSeekBar {
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mTextBounds = new Rect();
    protected boolean mShowPrompt = true;
    private boolean mAlwaysPrompt = false;
    private boolean mTracking = false;
    private int mProportion = 0;
    private int mMinValue = 0;
    /**
     * Space above the bar kept for the prompt, in px.
     */
    protected final int mPromptHeight;

    public ExtSeekBar2(Context context) {
        this(context, null);
    }

    public ExtSeekBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(12 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mPromptHeight = (int) (18 * density);
    }

    public void setIsShowPrompt(boolean showPrompt) {
        mShowPrompt = showPrompt;
        // Layout is requested too, because the prompt space changes the measured height.
        requestLayout();
        invalidate();
    }

    public void setIsAlwayPrompt(boolean alwaysPrompt) {
        mAlwaysPrompt = alwaysPrompt;
        invalidate();
    }

    /**
     * The value shown at max progress; 0 shows the progress itself.
     */
    public void setProportion(int proportion) {
        mProportion = proportion;
        invalidate();
    }

    /**
     * The value shown at progress 0.
     */
    public void setMinValue(int minValue) {
        mMinValue = minValue;
        invalidate();
    }

    public void setProgressColor(int color) {
        setProgressTintList(ColorStateList.valueOf(color));
        setThumbTintList(ColorStateList.valueOf(color));
    }

    private String getPromptText() {
        if (mProportion > 0 && getMax() > 0) {
            // With min 10, proportion 5 and max 100, progress 40 gives 10 + 200 / 100f = 12.0. The
            // float divisor keeps fractions that int division would drop.
            float value = mMinValue + getProgress() * mProportion / (float) getMax();
            // Locale.US keeps a dot as the decimal sign whatever the device locale.
            return String.format(Locale.US, "%.1f", value);
        }
        // With no proportion, or with max 0, the value is min plus the raw progress, with no
        // decimal.
        return String.valueOf(mMinValue + getProgress());
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mShowPrompt) {
            // The space is added after the parent has measured, so the bar keeps its own height.
            // At density 3, 18 dp adds 54 px.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + mPromptHeight);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int dy = mShowPrompt ? mPromptHeight : 0;
        canvas.save();
        // Moves the bar and thumb down by half the added space; save and restore leave the prompt
        // text unshifted.
        canvas.translate(0, dy / 2f);
        super.onDraw(canvas);
        canvas.restore();
        if (mShowPrompt && (mAlwaysPrompt || mTracking) && getThumb() != null) {
            String text = getPromptText();
            mTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
            // Padding is added and the thumb offset taken away to turn the thumb's bounds into
            // view coordinates.
            float x = getPaddingLeft() - getThumbOffset() + getThumb().getBounds().centerX();
            // A baseline at the text height plus 2 px puts the text just below the top edge.
            canvas.drawText(text, x, mTextBounds.height() + 2, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                break;
            default:
                break;
        }
        boolean handled = super.onTouchEvent(event);
        invalidate();
        return handled;
    }
}
