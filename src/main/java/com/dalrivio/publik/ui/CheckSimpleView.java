package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image of a timeline item in a list. While checked it has a white border; with dots enabled, a
 * dot under the image marks an item that belongs to the current time.
 */
public class CheckSimpleView extends AppCompatImageView {
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mChecked;
    private boolean mBelong;
    private boolean mDrawDots;
    private final float mDensity;

    public CheckSimpleView(Context context) {
        this(context, null);
    }

    public CheckSimpleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(2 * mDensity);
        mDotPaint.setColor(Color.WHITE);
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    /**
     * Whether the item belongs to the current time.
     */
    public void setBelong(boolean belong) {
        mBelong = belong;
        invalidate();
    }

    public void setIsDrawDots(boolean drawDots) {
        mDrawDots = drawDots;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mChecked) {
            float inset = mBorderPaint.getStrokeWidth() / 2;
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, mBorderPaint);
        }
        if (mDrawDots && mBelong) {
            canvas.drawCircle(getWidth() / 2f, getHeight() - 4 * mDensity, 2 * mDensity, mDotPaint);
        }
    }
}
