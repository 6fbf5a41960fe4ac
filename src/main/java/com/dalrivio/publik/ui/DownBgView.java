/*
 * Fills a dark grey quarter disc, size pixels in radius, centred on the top-right corner of a
 * size-by-size square at the view's origin, with that corner rounded by radius.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.alvaza.base.lib.utils.CoreUtils;

public class DownBgView extends View {
    private int size = 20;
    private int radius = 3;
    private Paint fillPaint;
    private Path path;
    public DownBgView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        fillPaint = new Paint();
        init(context);
    }

    public DownBgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint = new Paint();
        init(context);
    }

    private void init(Context context) {
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.parseColor("#414141"));
        path = new Path();
        // Both fields start in dp and are converted to pixels once here.
        size = CoreUtils.dip2px(context, size);
        radius = CoreUtils.dip2px(context, radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rectF = new RectF(0, -size, size * 2, size);
        RectF rect2 = new RectF(size - radius * 2, 0, size, radius * 2);
        path.moveTo(0, 0);
        path.lineTo(size - radius, 0);
        // Arcs from the top edge at (size - radius, 0) to the right edge at (size, radius),
        // rounding the corner.
        path.arcTo(rect2, -90, 90);
        path.lineTo(size, size);
        // A quarter of the circle centred at (size, 0), running from (size, size) back to the
        // origin.
        path.arcTo(rectF, 90, 90);
        path.close();
        canvas.drawPath(path, fillPaint);
    }
}
