/*
 * Draws a row of fixed colour swatches and turns touches along the row into a picked index. Touch
 * handling and the setters update checkedIndex, and onDraw draws from it. Only a touch that lands
 * on a different swatch reaches the listener; setChecked and setCheckIndex change the mark
 * silently. Cell width comes from the current width minus padding, so drawing and hit-testing
 * agree.
 */
package com.sr.uisdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A strip of colour swatches across the view's width. Touching or dragging along it picks the
 * swatch under the finger; the picked one is drawn raised with a white ring.
 */
public class ColorDragScrollView extends View {
    /**
     * The order fixes each swatch's index, which setCheckIndex, getColorIndex and the listener all
     * share; getColorIndex matches exact ARGB values only.
     */
    private static final int[] COLORS = {
            Color.RED, 0xFFFF6D00, 0xFFFFD600, 0xFF64DD17, 0xFF00C853, 0xFF00B8D4,
            0xFF2962FF, 0xFF6200EA, 0xFFD500F9, 0xFFFF4081, 0xFF795548, 0xFF9E9E9E,
            Color.WHITE, Color.BLACK
    };
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts on the first swatch, so getColor returns COLORS[0] before any pick.
     */
    private int checkedIndex = 0;
    private ColorChangedListener listener;

    public interface ColorChangedListener {
        void onColorChanged(int color, int index);
    }

    public ColorDragScrollView(Context context) {
        this(context, null);
    }

    public ColorDragScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setColorChangedListener(ColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the swatch of that colour; a colour not in the strip leaves the mark where it is.
     */
    public void setChecked(int color) {
        int index = getColorIndex(color);
        if (index >= 0) {
            setCheckIndex(index);
        }
    }

    /**
     * Marks the swatch at index without telling the listener; out-of-range indexes are ignored.
     */
    public void setCheckIndex(int index) {
        if (index >= 0 && index < COLORS.length) {
            checkedIndex = index;
            invalidate();
        }
    }

    /**
     * The swatch index of that colour, -1 when the strip has none.
     */
    public int getColorIndex(int color) {
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) {
                return i;
            }
        }
        return -1;
    }

    public int getColor() {
        return COLORS[checkedIndex];
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is 36dp unless the parent demands an exact height; the width always takes the
        // spec's size, whatever its mode.
        int height = (int) (36 * getResources().getDisplayMetrics().density);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getCellWidth();
        float cy = getHeight() / 2f;
        // Radius is 35% of the smaller of cell and height. E.g. a 700px-wide strip with no padding
        // gives 50px cells; at 36px height the radius is 12.6 and the picked one 15.75.
        float radius = Math.min(cell, getHeight()) * 0.35f;
        for (int i = 0; i < COLORS.length; i++) {
            float cx = getPaddingLeft() + cell * (i + 0.5f);
            paint.setColor(COLORS[i]);
            if (i == checkedIndex) {
                canvas.drawCircle(cx, cy, radius * 1.25f, paint);
                // The ring is stroked on the same circle as the fill, so it sits on the swatch's
                // edge.
                canvas.drawCircle(cx, cy, radius * 1.25f, ringPaint);
            } else {
                canvas.drawCircle(cx, cy, radius, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Stops a scrolling parent from taking over a sideways drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            // The cast truncates toward zero and the clamp catches both ends: x = -10 gives 0, and
            // x = 720 with 50px cells gives 14, clamped to 13.
            int index = (int) ((event.getX() - getPaddingLeft()) / getCellWidth());
            index = Math.max(0, Math.min(COLORS.length - 1, index));
            // Moving within one swatch reports nothing, so the listener hears once per change.
            if (index != checkedIndex) {
                checkedIndex = index;
                invalidate();
                if (listener != null) {
                    listener.onColorChanged(COLORS[index], index);
                }
            }
            // Consuming ACTION_DOWN is what makes the later ACTION_MOVE events arrive.
            return true;
        }
        return super.onTouchEvent(event);
    }

    private float getCellWidth() {
        // The floor of 1 keeps the divisor in onTouchEvent above zero before layout.
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight()) / (float) COLORS.length;
    }
}
