/*
 * Draws a one-line horizontal menu of strings: the selected one is centred in red above a red dot,
 * and its neighbours in white spread outwards until they pass the view's edges. onDraw records
 * each drawn item's bounds in itemRects. onTouchEvent hit-tests those bounds to turn a short tap
 * into a selection, while a horizontal drag steps the selection one item at a time. Both paths
 * call selectIndex, which clamps and notifies the listener; setItems and setIndex do neither.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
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

import java.util.ArrayList;

public class CustomMenuView extends View {

    private ArrayList<String> items = new ArrayList<>();
    private Paint textPaint;
    private int selectedIndex = 0;
    private Rect[] itemRects;

    private Rect textBounds = new Rect(); // 计算出来的各项的text的范围矩形
    private int textBaseline = 0; //基数，主要是保证居中
    private int itemSpacing = 30;// 每项间距像素
    private long lastSwitchTime = 0;//记录最后一次滑动中的切换项时间
    private Context context;

    //Touch Info
    private float downX, downY;
    private long downTime;
    private boolean isDragging;

    private OnIndexChangeListener listener;

    public CustomMenuView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public CustomMenuView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        this.context = context;
        itemSpacing = CoreUtils.dip2px(context, 20.0F);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(CoreUtils.dpToPixel(14));
        textPaint.setStrokeWidth(4);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * currentWidth is the distance from centerX to the left edge of the last placed item. With
     * centerX 500, a centre item 80 wide, spacing 60 and a 100-pixel text, the text centres at 350
     * and its rect spans 300 to 400.
     */
    private void drawLeftItems(Canvas canvas, int centerX, int halfCenterItemWidth) {
        int currentWidth = halfCenterItemWidth;//当前已计算的宽度
        for (int i = selectedIndex - 1; i >= 0; i--) {
            String text = items.get(i);
            //计算出当前Text的绘制范围
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, centerX - currentWidth - itemSpacing - textBounds.width() / 2.0F, textBaseline, textPaint);
            currentWidth += itemSpacing + textBounds.width();
            itemRects[i].set(centerX - currentWidth
                    , 0, centerX - currentWidth + textBounds.width(), getHeight());
            // The item that crosses the left edge is still drawn and recorded; all rects further
            // left are zeroed so taps skip them.
            if (currentWidth > centerX) {//当前宽度已超过半宽，后续的不看了
                for (int j = i - 1; j >= 0; j--) {
                    itemRects[j].set(0, 0, 0, 0);
                }
                break;
            }
        }
    }

    /**
     * Unlike drawLeftItems, currentWidth here is an absolute x: the right edge of the last placed
     * item, starting at the centre item's right edge. That is 540 in the example above, so the
     * next 100-pixel text spans 600 to 700.
     */
    private void drawRightItems(Canvas canvas, int centerX, int halfCenterItemWidth) {
        //绘制右侧各项
        int currentWidth = centerX + halfCenterItemWidth;
        for (int i = selectedIndex + 1; i < items.size(); i++) {
            String text = items.get(i);
            //计算出当前Text的绘制范围
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, itemSpacing + currentWidth + textBounds.width() / 2.0F, textBaseline, textPaint);
            currentWidth += itemSpacing + textBounds.width();
            itemRects[i].set(currentWidth - textBounds.width()
                    , 0, currentWidth, getHeight());

            if (currentWidth > getWidth()) {//当前宽度已超过边界，后续的不看了
                for (int j = i + 1; j < items.size(); j++) {
                    itemRects[j].set(0, 0, 0, 0);
                }
                break;
            }
        }
    }

    public void selectIndex(int index) {
        selectedIndex = index;
        // Clamps to [0, size - 1] and notifies even when the index is unchanged. With no items the
        // result is -1, and onDraw returns before using it.
        selectedIndex = Math.min(items.size() - 1, Math.max(0, selectedIndex));
        if (null != listener) {
            listener.onIndexChanged(selectedIndex);
        }
        invalidate();
    }

    /**
     * Every rect starts empty, so taps match nothing until the next draw. The index is stored
     * unclamped, and onDraw resets it to 0 if it is out of range.
     */
    public void setItems(ArrayList<String> items, int selectIndex) {
        this.items.clear();
        selectedIndex = selectIndex;
        if (null != items && items.size() > 0) {
            this.items.addAll(items);
        }
        itemRects = new Rect[this.items.size()];
        for (int i = 0; i < itemRects.length; i++) {
            itemRects[i] = new Rect();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items.size() <= 0) {
            return;
        }
        if (selectedIndex < 0 || selectedIndex >= items.size()) {
            selectedIndex = 0;
        }
        int centerX = (int) (getWidth() / 2.0F);

        // The dot and the centre text share the red paint colour, which switches to white before
        // the side items are drawn.
        textPaint.setColor(ContextCompat.getColor(context, R.color.red));
        canvas.drawCircle(centerX, getHeight() - 20, 8f, textPaint);

        if (textBaseline == 0) {
            // Computed on the first draw and then reused: the height minus the font's
            // top-to-bottom span, e.g. height 120 with top -40 and bottom 10 gives 70.
            textBaseline = (int) (getHeight() - (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top));
        }

        String text = items.get(selectedIndex); //先绘制中心项
        canvas.drawText(text, centerX, textBaseline, textPaint);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        itemRects[selectedIndex].set(centerX - textBounds.width() / 2
                , 0, centerX + textBounds.width() / 2, getHeight());
        textPaint.setColor(ContextCompat.getColor(context, R.color.white));

        drawLeftItems(canvas, centerX, textBounds.width() / 2);
        drawRightItems(canvas, centerX, textBounds.width() / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() != 1) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = false;
                lastSwitchTime = 0;
                downTime = System.currentTimeMillis();
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap is a lift or cancel with no drag within 1000 ms; it picks the first
                // non-empty rect holding the down point. downX still holds the touch-down value
                // here, because stepping needs a move of over 20 pixels, which has already set
                // isDragging.
                if (!isDragging && (System.currentTimeMillis() - downTime) < 1000) {
                    for (int i = 0; itemRects != null && i < itemRects.length; i++) {
                        Rect rect = itemRects[i];
                        if (null != rect && rect.width() != 0
                                && rect.contains((int) downX, (int) downY)) {
                            selectIndex(i);
                            break;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (!isDragging
                        && (Math.abs(event.getX() - downX) > 10
                        || Math.abs(event.getY() - downY) > 10)) {
                    isDragging = true;
                }
                //可切换
                if (System.currentTimeMillis() - lastSwitchTime > 800
                        || Math.abs(event.getX() - downX) > 200) {
                    //滑动距离大于该值，就切换一次
                    if (event.getX() - downX > 20) {
                        // A step is allowed when 800 ms have passed since the last one or the
                        // finger is over 200 pixels from downX. A move right by more than 20
                        // pixels selects the previous item, and a move left selects the next.
                        // Resetting downX makes each step count from the current finger position,
                        // so a slow steady drag gives at most one step per 800 ms.
                        lastSwitchTime = System.currentTimeMillis();
                        selectIndex(selectedIndex - 1);
                        downX = event.getX();
                    } else if (event.getX() - downX < -20) {
                        lastSwitchTime = System.currentTimeMillis();
                        selectIndex(selectedIndex + 1);
                        downX = event.getX();
                    }
                }
                break;
        }
        return true;
    }

    public void setIndex(int index) {
        this.selectedIndex = index;
        invalidate();
    }

    public void setListener(OnIndexChangeListener listener) {
        this.listener = listener;
    }

    public interface OnIndexChangeListener {
        void onIndexChanged(int index);
    }
}
