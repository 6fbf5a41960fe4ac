/*
 * Draws a square dial cell one fifth of the screen wide. A title sits at the bottom. Above it is a
 * ring, with an arc that sweeps from twelve o'clock in proportion to currentNum, where 100 is a
 * full turn. While the cell is selected, the value text is drawn in the centre; otherwise the icon
 * is drawn there. setCurrentNum decides which palette is used: values above zero use the progress
 * colours and a "+" prefix, and zero or below use the negative colour. Every setter except
 * setBitmap and setNmae calls invalidate or requestLayout itself.
 */
package com.dalrivio.publik.ui.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.dalrivio.publik.R;

public class CircleIndexView extends View {

    /**
     * The screen size is read once in init, and it sets the fixed size of the cell in onMeasure.
     */
    int screenWidth;
    int screenHeight;
    private int viewWidth;
    private int viewHeight;

    private Paint bgPaint;        //最外层圆圈的画笔
    private Paint progressPaint;//滑动进度颜色画笔
    private Paint negativePaint;//滑动负数状态下颜色
    private Paint textPaint;        //绘制文字的画笔
    private Paint whitePaint;        //白色画笔
    private String title = "对比度";//调节组件名字
    private Bitmap icon;
    private String tag = "CircleIndexView";
    private boolean isSelect = false;
    private Rect rect = new Rect();

    public CircleIndexView(Context context) {
        this(context, null);
        init();
    }

    public CircleIndexView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public CircleIndexView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setDither(true);
        bgPaint.setStrokeWidth(12);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setColor(getResources().getColor(R.color.vepub_bottomColor));
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setDither(true);
        progressPaint.setStrokeWidth(12);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(getResources().getColor(R.color.vepub_justColor));
        negativePaint = new Paint();
        negativePaint.setAntiAlias(true);
        negativePaint.setDither(true);
        negativePaint.setStrokeWidth(12);
        negativePaint.setStyle(Paint.Style.STROKE);
        negativePaint.setColor(getResources().getColor(R.color.vepub_negativeColor));
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setDither(true);
        whitePaint.setColor(getResources().getColor(R.color.white));
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.vepub_filter_contrast_n);
    }

    /**
     * This value is treated as a percentage of a full turn of the arc.
     */
    private int currentNum = 0;

    /**
     * This is true only while currentNum is above zero. setCurrentNum keeps it in step with
     * currentNum.
     */
    private boolean hasProgress = false;

    public int getCurrentNum() {
        return currentNum;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(getResources().getColor(R.color.black));

        Rect bounds = new Rect();
        String name = title;
        textPaint.setStrokeWidth(80);
        textPaint.setTextSize(36);
        textPaint.getTextBounds(name, 0, name.length(), bounds);
        int height = bounds.height();
        int width = bounds.width();
        textPaint.setColor(getResources().getColor(R.color.white));
        // The title is centred horizontally. Its baseline sits one third of its text height above
        // the bottom edge.
        canvas.drawText(name, viewWidth / 2 - width / 2, viewHeight - height / 3, textPaint);

//        绘制当前值

        String string = String.valueOf(currentNum);
        textPaint.setStrokeWidth(80);
        textPaint.setTextSize(46);
        textPaint.getTextBounds(string, 0, string.length(), bounds);
        int height1 = bounds.height();
        int width1 = bounds.width();

        // The oval is inset 6px on every side. The title height is also taken off the left and
        // right sides, and twice the title height off the bottom, so the ring stays clear of the
        // title. For example, in a 216px cell with a title 26px tall, the oval is 32..184 across
        // and 6..158 down, which is a 152px square.
        RectF oval = new RectF(height + 6, 6, viewWidth - 6 - height, viewHeight - 6 - height * 2);// 设置个新的长方形，扫描测量

        if (hasProgress) {
            if (isSelect) {
                textPaint.setColor(getResources().getColor(R.color.vepub_justColor));
                canvas.drawText("+" + string, viewWidth / 2 - width1, viewHeight / 2 + height1 / 2 - height, textPaint);
            } else {
                // The icon is scaled into a 72x72 px box that ends at the vertical centre.
                rect.set(viewWidth / 2 - 36, viewHeight / 2 - 72, viewWidth / 2 + 36, viewHeight / 2);
                canvas.drawBitmap(icon, null, rect, null);
            }

            bgPaint.setColor(getResources().getColor(R.color.vepub_justBColor));
            canvas.drawArc(oval, -90, 360, false, bgPaint);
            // The sweep is currentNum/100*360, truncated to an int. For example, 25 gives 90
            // degrees clockwise from the top, and values above 100 give more than a full turn.
            canvas.drawArc(oval, -90, (int) (currentNum * 1.0 / 100 * 360), false, progressPaint);
        } else {
            if (isSelect) {
                textPaint.setColor(getResources().getColor(R.color.vepub_negativeColor));
                canvas.drawText(string, viewWidth / 2 - width1 / 2, viewHeight / 2 + height1 / 2 - height, textPaint);
            } else {
                rect.set(viewWidth / 2 - 36, viewHeight / 2 - 72, viewWidth / 2 + 36, viewHeight / 2);
                canvas.drawBitmap(icon, null, rect, null);
            }
            bgPaint.setColor(getResources().getColor(R.color.vepub_bottomColor));
            canvas.drawArc(oval, -90, 360, false, bgPaint);
            // In this branch currentNum is zero or below, so the sweep is zero or negative. For
            // example, -30 gives -108.
            canvas.drawArc(oval, -90, (int) (currentNum * 1.0 / 100 * 360), false, negativePaint);
        }


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int size = screenWidth / 5;//view的默认宽高
        setMeasuredDimension(screenWidth / 5, size);
        viewWidth = this.getMeasuredWidth();
        viewHeight = this.getMeasuredHeight();
    }

    /**
     * No redraw is requested, so the new icon appears on the next frame drawn for another reason.
     */
    public void setBitmap(Bitmap bitmap) {
        this.icon = bitmap;
    }

    public void setCurrentNum(int currentNum) {
        this.currentNum = currentNum;
        if (this.currentNum > 0) {
            hasProgress = true;
        } else {
            hasProgress = false;
        }
        invalidate();
    }

    /**
     * Forces a new measure and a redraw, for example after the screen size used by onMeasure has
     * to be applied again.
     */
    public void setInit() {
        requestLayout();
        invalidate();

    }

    public void setIsSelet(boolean isSelet) {
        this.isSelect = isSelet;
        invalidate();
    }

    /**
     * The new title shows only on the next redraw.
     */
    public void setNmae(String name) {
        this.title = name;
    }
}
