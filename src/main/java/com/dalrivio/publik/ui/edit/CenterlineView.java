/*
 * Draws a white vertical guide line at the horizontal centre of the view, and keeps a touch
 * rectangle at the right edge, sized to a bitmap, that calls a listener when a single finger lands
 * inside it. The mode field picks between two layouts. Mode 0 puts the line against the bottom
 * inset. Any other mode puts the line near the top, and can add a slanted red line when
 * setLevel(true) has been called. The touch rectangle is rebuilt in every onDraw, so touches are
 * tested against the geometry of the last frame drawn.
 */
package com.dalrivio.publik.ui.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.publik.R;
import com.dalrivio.publik.utils.DisplayConfig;

public class CenterlineView extends View {

    /**
     * The red line set here is drawn only while mode is not 0. Calling invalidate makes the change
     * show on the next frame.
     */
    public void setLevel(boolean show) {
        this.showLevel = show;
        invalidate();
    }

    private Context context;

    public CenterlineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CenterlineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Values from DisplayConfig are read once, here in the constructor, so later changes to them
     * do not reach a view that already exists.
     */
    private void init(Context context) {
        this.context = context;
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(4);
        linePaint.setColor(0XFFFFFFFF);
        areaHeight = DisplayConfig.areaHeight;
        topOffset = DisplayConfig.padding / 2;
        // Only the width and height of this bitmap are used, to size thumbRect in onDraw.
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_add_media);
        lineHeight = getResources().getDimensionPixelSize(R.dimen.thumb_line_height);

        redPaint.setStrokeWidth(6);
        redPaint.setColor(ContextCompat.getColor(context, R.color.red));

    }

    private Rect thumbRect = new Rect();
    private Paint linePaint = new Paint();
    private Bitmap bitmap;
    private int lineHeight;
    private int areaHeight;

    /**
     * A value of 0 selects the layout anchored to the bottom. Every other value selects the layout
     * anchored to the top.
     */
    private int mode = 1;
    private int topOffset = 0;
    private boolean showLevel = false;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;

        if (mode == 0) {
            int i = CoreUtils.dip2px(context, 54);
            // For example, with a height of 300, a topOffset of 10 and 54dp equal to 162px, the
            // line runs from y=128 to y=290.
            canvas.drawLine(centerX, getHeight() - topOffset -i, centerX, getHeight() - topOffset, linePaint);
            // For example, with an areaHeight of 200, a bitmap height of 60 and a topOffset of 10,
            // top = 70 + 20 = 90.
            float top = (areaHeight - bitmap.getHeight()) / 2f + topOffset * 2;
            thumbRect.set(getWidth() - bitmap.getWidth(), (int) top, getWidth(), (int) (top + bitmap.getHeight()));
        } else {
            int i = CoreUtils.dip2px(context, 26);
            canvas.drawLine(centerX, i, centerX, i + lineHeight, linePaint);
            float top = (areaHeight - bitmap.getHeight()) / 2f + topOffset;
            thumbRect.set(getWidth() - bitmap.getWidth(), (int) top, getWidth(), (int) (top + bitmap.getHeight()));
            if (showLevel) {
                // The line runs from the left edge at one fifth of the height down to the right
                // edge, 10px above the bottom.
                canvas.drawLine(0, getHeight() / 5, getWidth(), getHeight() - 10, redPaint);
            }
        }

    }

    private TapListener listener;
    private Paint redPaint = new Paint();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }

        if (event.getPointerCount() == 1 && listener != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (thumbRect.contains((int) event.getX(), (int) event.getY())) {
                    listener.onTap();
                    return true;
                }
            }

        }
        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * While the listener is null, no touch is consumed.
     */
    public void setListener(TapListener listener) {
        this.listener = listener;
    }

    public interface TapListener {
        void onTap();
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }
}
