/*
 * Draws short white lines, 10 pixels thick, at the view's edges, each pair shown by its own flag.
 * The horizontal pair sits at mid-height touching the left and right sides. The vertical pair sits
 * at mid-width touching the top and bottom.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.alvaza.base.lib.utils.CoreUtils;

public class DragBorderLineView extends View {
    private Paint paint;
    private int lineLength = 20;
    private boolean horizontalVisible = false;
    private boolean verticalVisible = false;

    public DragBorderLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(10);
        // The initial 20 is replaced by 25 dp in pixels.
        lineLength = CoreUtils.dpToPixel(25);
    }

    public void setHorizontalVisible(boolean horizontalVisible) {
        this.horizontalVisible = horizontalVisible;
        invalidate();
    }

    public void setVerticalVisible(boolean verticalVisible) {
        this.verticalVisible = verticalVisible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (horizontalVisible) {
            // getHeight() / 2 is integer division, so the line sits on a whole pixel, e.g. height
            // 41 gives y 20.
            float y = getHeight() / 2;
            canvas.drawLine(0, y, lineLength, y, paint);
            canvas.drawLine(getWidth() - lineLength, y, getWidth(), y, paint);
        }
        if (verticalVisible) {
            float x = getWidth() / 2;
            canvas.drawLine(x, 0, x, lineLength, paint);
            canvas.drawLine(x, getHeight() - lineLength, x, getHeight(), paint);
        }
    }
}
