/*
 * Draws the frame itself in onDraw. The box is painted with the back colour on every frame; that
 * colour starts transparent, so nothing shows until setBackColor is called. The outline is added
 * only while the view is selected, and both setters invalidate so the frame is redrawn.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Frame behind a list item: a rounded box filled with the back colour, outlined in white while
 * selected.
 */
public class ExtListItemStyle extends View {
    private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mRadius;

    public ExtListItemStyle(Context context) {
        this(context, null);
    }

    public ExtListItemStyle(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        mBackPaint.setColor(Color.TRANSPARENT);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(2 * density);
    }

    public void setBackColor(int color) {
        mBackPaint.setColor(color);
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Redraws because onDraw decides on the outline from isSelected().
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The fill and the outline share one rectangle, inset by half the stroke so the 2 dp
        // outline stays inside the view instead of being cut at its edges. At density 2 the stroke
        // is 4 px and the inset is 2 px.
        float inset = mBorderPaint.getStrokeWidth() / 2;
        mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawRoundRect(mRect, mRadius, mRadius, mBackPaint);
        if (isSelected()) {
            canvas.drawRoundRect(mRect, mRadius, mRadius, mBorderPaint);
        }
    }
}
