/*
 * onDraw clips the canvas to a rounded rectangle of the view's size before the image view draws,
 * so the image and the shade both get rounded corners. The clip is restored before the border is
 * drawn, so the border is not clipped. setChecked and setProgress only store their value and
 * invalidate.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with rounded corners. While checked it has a white border; a progress (0..100) above
 * 0 darkens the part not yet reached, from the top down.
 */
public class ExtRoundRectSimpleDraweeView extends AppCompatImageView {
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadePaint = new Paint();
    private final float mRadius;
    private boolean mChecked;
    private int mProgress;

    public ExtRoundRectSimpleDraweeView(Context context) {
        this(context, null);
    }

    public ExtRoundRectSimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(2 * density);
        mShadePaint.setColor(0x80000000);
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path and rectangle are rebuilt on every frame, so they follow size changes without a
        // separate size hook.
        mRect.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        // Progress 0 and 100 draw no shade. At 30 the top 70% is darkened, for example 140 px of a
        // 200 px tall view.
        if (mProgress > 0 && mProgress < 100) {
            canvas.drawRect(0, 0, getWidth(), getHeight() * (100 - mProgress) / 100f, mShadePaint);
        }
        canvas.restore();
        if (mChecked) {
            float inset = mBorderPaint.getStrokeWidth() / 2;
            // mRect still holds the full view here, and insetting it by half the stroke keeps the
            // 2 dp border inside the view.
            mRect.inset(inset, inset);
            canvas.drawRoundRect(mRect, mRadius, mRadius, mBorderPaint);
        }
    }
}
