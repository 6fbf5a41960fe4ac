package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Seek bar of a filter adjustment. A dot marks the default value (a progress on a 0..100 scale);
 * it is filled while the value is still the default and hollow once the user has changed it by
 * hand.
 */
public class ExtFilterSeekBar extends ExtSeekBar2 {
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mDefaultValue = -1;
    private boolean mChangedByHand;
    private final float mDotRadius;

    public ExtFilterSeekBar(Context context) {
        this(context, null);
    }

    public ExtFilterSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDotRadius = 3 * getResources().getDisplayMetrics().density;
        mDotPaint.setColor(Color.WHITE);
        mDotPaint.setStrokeWidth(mDotRadius / 2);
    }

    public void setDefaultValue(int defaultValue) {
        mDefaultValue = defaultValue;
        invalidate();
    }

    public void setChangedByHand(boolean changedByHand) {
        mChangedByHand = changedByHand;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDefaultValue < 0) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float x = getPaddingLeft() + width * mDefaultValue / 100f;
        mDotPaint.setStyle(mChangedByHand ? Paint.Style.STROKE : Paint.Style.FILL);
        // The bar is drawn half the prompt space lower (ExtSeekBar2.onDraw); the dot goes with it.
        float dy = mShowPrompt ? mPromptHeight / 2f : 0;
        canvas.drawCircle(x, getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - getPaddingBottom() + dy,
                mDotRadius, mDotPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any drag by the user changes the value by hand.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mChangedByHand = true;
        }
        return super.onTouchEvent(event);
    }
}
