package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * SeekBar whose thumb is highlighted by a soft halo while the user holds it.
 */
public class HighLightSeekBar extends AppCompatSeekBar {
    private final Paint mHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HighLightSeekBar(Context context) {
        this(context, null);
    }

    public HighLightSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHaloPaint.setColor(0x40FFFFFF);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (isPressed() && getThumb() != null) {
            Rect bounds = getThumb().getBounds();
            float cx = getPaddingLeft() - getThumbOffset() + bounds.centerX();
            float cy = getPaddingTop() + bounds.centerY();
            canvas.drawCircle(cx, cy, bounds.width(), mHaloPaint);
        }
        super.onDraw(canvas);
    }
}
