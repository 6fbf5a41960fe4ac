/*
 * Draws a horizontal ruler whose ticks scroll under a fixed centre marker, and turns horizontal
 * drags into a whole-number value. The value lives only in scrollOffset: tick i is drawn at
 * scrollOffset + i * scaleMargin + screenWidth / 2, so it sits under the marker when scrollOffset
 * is -i * scaleMargin. onTouchEvent changes the offset and reports getCurScale to the
 * ScrollListener, while setCurScale moves it from code. onDraw paints the ticks and then the
 * marker.
 */
package com.dalrivio.publik.ui.edit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.dalrivio.publik.R;

/**
 * 水平刻度
 */
public class HorizontalScaleView extends View {
    private String tag = "ScaleView";
    /**
     * 屏幕宽度
     */
    private int screenWidth;//屏幕宽度

    /**
     * 水平刻度最小值
     */
    private int minScale;

    private float scaleLimit = 1000000;

    /**
     * 水平刻度最大值
     */
    private int maxScale;

    /**
     * 手指按下坐标X
     */
    protected int downX;

    /**
     * 手指按下时的偏移量
     */
    private int downOffset;

    /**
     * 相邻刻度之间的间距
     */
    protected int scaleMargin;

    /**
     * 控件高度
     */
    protected int viewHeight;

    /**
     * 滑动偏移量
     */
    private int scrollOffset;
    /**
     * 绘制画笔
     */
    private Paint paint;
    /**
     * 最大的刻度线高度
     */
    protected int longLineHeight;
    /**
     * 刻度高度
     */
    protected int scaleHeight;

    protected int scaleWidth;


    private int measuredWidth;
    private ScrollListener listener;
    private boolean isScrolling = false;
    private Context context;
    public HorizontalScaleView(Context context) {
        this(context, null);
    }

    public HorizontalScaleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalScaleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Number of ticks that fit in half the measured width, plus minScale; set in onMeasure.
     */
    private int leftScale;
    private int rightScale;
    /**
     * x positions of the minScale and maxScale ticks as of the last draw.
     */
    private int firstLineX = 0;
    private int lastLineX = 0;

    /**
     * 获取当前刻度
     */
    private int getCurScale() {
        // Integer division truncates toward zero, so an offset of -255 with a 10 px margin reads
        // as 25.
        return -(scrollOffset / scaleMargin);
    }

    /**
     * 初始化操作
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        wm.getDefaultDisplay().getHeight();
        screenWidth = width;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(getResources().getColor(R.color.white));
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.vepub_HorizontalScaleView);
        // 1.获取自定义属性配置
        maxScale = attr.getInteger(R.styleable.vepub_HorizontalScaleView_lf_scale_view_max, 100);
        minScale = attr.getInteger(R.styleable.vepub_HorizontalScaleView_lf_scale_view_min, 0);
        // Tick spacing is one hundredth of the display width, for example 10 px on a 1080 px
        // display, so 100 ticks span one screen width.
        scaleMargin = width / 100;
        scaleHeight = attr.getDimensionPixelOffset(R.styleable.vepub_HorizontalScaleView_lf_scale_view_height, 20);
        attr.recycle();
        longLineHeight = scaleHeight * 2;
        // The layout width covers every tick from minScale to maxScale, and the height is four
        // tick heights.
        scaleWidth = (maxScale - minScale) * scaleMargin;


        viewHeight = scaleHeight * 4;
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(scaleWidth, viewHeight);
        setLayoutParams(layoutParams);
    }

    /**
     * 绘制背景
     */
    private void drawBackground(Canvas canvas, Paint paint) {
        paint.setColor(getResources().getColor(R.color.white));
        paint.setStrokeWidth(3);

    }


    /**
     * 绘制刻度
     */
    private void drawScale(Canvas canvas, Paint paint) {
        Log.e(tag, "mScaleMargin==>" + scaleMargin + "，mScaleHeight==>" + scaleHeight);
        paint.setColor(getResources().getColor(R.color.white));

        int start = 0;
        for (int i = minScale, len = minScale; i <= maxScale; i++) {
            // X坐标=当前控件偏移量距离0点位置
            int x = 0 + scrollOffset + scaleMargin * i + screenWidth / 2;
            if (i == minScale) {
                firstLineX = x;
            }
            if (i == maxScale)
                lastLineX = x;
            // Only every fifth tick is drawn: multiples of 25 as long lines and the other
            // multiples of 5 as short, fainter ones; tick 0 also gets a dot.
            int num2 = i % 25;
            // 每25个刻度绘制一个长刻度
            if (i == 0) {//原点
                paint.setColor(getResources().getColor(R.color.white));
                paint.setStrokeWidth(1);
                canvas.drawCircle(x, viewHeight - scaleHeight / 3, 6f, paint);
            }
            if (num2 != 0) {
                paint.setAlpha(90);
                paint.setStrokeWidth(2);
                if (i % 5 == 0 && num2 != 0)//每五格一个细线
                    canvas.drawLine(x, viewHeight - scaleHeight, x, viewHeight - scaleHeight * 2, paint);

            } else {

                Rect bounds = new Rect();
                String text = String.valueOf(len);

                paint.getTextBounds(text, start, text.length(), bounds);// 获取text的矩形范围
                bounds.height();
                bounds.width();

                paint.setColor(getResources().getColor(R.color.white));
                paint.setAlpha(100);
                paint.setStrokeWidth(4);
                canvas.drawLine(x, viewHeight - scaleHeight, x, viewHeight - scaleHeight - longLineHeight, paint);
                // len tracks the value of each long tick, stepping by 25 from minScale.
                len += 25;
            }
        }
    }

    /**
     * 绘制中间线
     */
    private void drawCenterLine(Canvas canvas, Paint paint) {
        // 设置画笔宽度
        paint.setColor(getResources().getColor(R.color.colorAccent));
        paint.setStrokeWidth(4);
        // 原点的线
        canvas.drawLine(screenWidth / 2, viewHeight - scaleHeight, screenWidth / 2, viewHeight - scaleHeight - longLineHeight, paint);
    }

    /**
     * 绘制
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The ticks go over a black fill, and the centre marker is drawn last so it stays on top.
        canvas.drawColor(getResources().getColor(R.color.black));
        drawBackground(canvas, paint);
        // 绘制刻度
        drawScale(canvas, paint);
        // 绘制中间线
        drawCenterLine(canvas, paint);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is capped at viewHeight whatever the parent allows; the width follows the
        // parent's spec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.AT_MOST));
        measuredWidth = getMeasuredWidth();
        // For example, a measured width of 1080 with 10 px ticks gives 54 + minScale.
        leftScale = measuredWidth / scaleMargin / 2 + minScale;
        rightScale = measuredWidth / scaleMargin / 2 + minScale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int mpx = (int) event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = mpx;
                downOffset = scrollOffset;
                break;
            case MotionEvent.ACTION_MOVE:
                // The drag is measured from the finger-down point and added to the offset held
                // then; a 50 px drag to the right from -300 gives -250, which reads as 25.
                scrollOffset = (int) (event.getX() - downX + downOffset);
                // With minScale 0 the offset stays within -maxScale*scaleMargin..0, which is scale
                // 0..maxScale. Otherwise it is limited to
                // -maxScale*scaleMargin..-minScale*scaleMargin.
                if (minScale == 0) {
                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    } else if (scrollOffset < -maxScale * scaleMargin) {
                        scrollOffset = -maxScale * scaleMargin;
                    }

                } else {
                    if (scrollOffset < -(maxScale * scaleMargin))
                        scrollOffset = -(maxScale * scaleMargin);
                    if (scrollOffset > -(minScale * scaleMargin))
                        scrollOffset = -(minScale * scaleMargin);

                }
                // The listener hears every clamped move and once more when the finger lifts.
                if (listener != null)
                    listener.onScaleChanged(getCurScale());

                requestLayout();
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onScaleChanged(getCurScale());
                }
                break;
        }
        return true;
    }

    /**
     * 外部设置刻度
     */
    public void setCurScale(int curScale) {
        // Values outside the range are ignored, and setting a value from code never calls the
        // listener.
        if (curScale >= minScale && curScale <= maxScale) {
            this.scrollOffset = -curScale * scaleMargin;
            invalidate();
        }
    }

    /**
     * 外部设置刻度范围
     */
    public void setNumber(int maxScale, int minScale) {
        // The maximum comes first; only the range fields change, while the tick spacing and layout
        // size from init stay as they were.
        this.maxScale = maxScale;
        this.minScale = minScale;
        invalidate();
    }

    /**
     * 监听刻度变化
     */
    public interface ScrollListener {
        void onScaleChanged(int curScale);
    }

    /**
     * 监听刻度变化
     */
    public void setOnScrollListener(ScrollListener listener) {
        this.listener = listener;
    }
}
