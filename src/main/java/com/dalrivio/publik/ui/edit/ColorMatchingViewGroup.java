/*
 * Lays out a horizontal strip of CircleIndexView dials, one for each title, with a white dot above
 * the screen centre. A drag does not scroll the view. Instead it changes offset, and onLayout
 * shifts every child by that amount. When the finger lifts, snapping is set, so the next onLayout
 * rounds offset to a whole item width. The tapped item, or the item under the screen centre,
 * becomes selectedIndex. Each dispatchDraw marks that dial as selected and reports its index and
 * value to the listener. setCurrentNumber writes a value into the dial chosen by the last draw.
 */
package com.dalrivio.publik.ui.edit;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Scroller;

import com.dalrivio.publik.R;

import java.util.ArrayList;

public class ColorMatchingViewGroup extends ViewGroup {

    /**
     * offset is the horizontal shift, in px, of the first child's left edge. downOffset holds
     * offset as it was when the finger went down, and drag distance is added to it.
     */
    float offset;
    float downOffset;
    private Context context;
    private int contentWidth;
    private int contentHeight;
    private int screenWidth;
    /**
     * This holds the width of the last child measured. Every child is a CircleIndexView of width
     * screenWidth/5, so this one value serves all of them.
     */
    private float itemWidth;
    private float downX;
    private Scroller scroller;
    private Paint centerPaint;
    private CircleIndexView selectedView;
    private boolean hasMoved;

    private SelectListener listener;

    private String tag = "ColorMatchingViewGroup";

    /**
     * This array is indexed in parallel with titles. init loops over titles.length, so only the
     * first six icons are used.
     */
    private int[] iconIds = {R.drawable.vepub_filter_brightness_n, R.drawable.vepub_filter_contrast_n, R.drawable.vepub_filter_saturation_n, R.drawable.vepub_filter_sharpen_n, R.drawable.vepub_filter_vignette_n, R.drawable.vepub_filter_sharpen_n, R.drawable.vepub_filter_temperature_n, R.drawable.vepub_filter_vignette_n};
    private String[] titles = {"亮度", "对比度", "饱和度", "锐度", "白平衡", "暗角",};
    /**
     * There is one rect per child, refreshed on every layout, and these rects are the hit areas
     * tested in onTouchEvent.
     */
    private ArrayList<Rect> itemRects = new ArrayList<>();
    private ArrayList<CircleIndexView> views = new ArrayList<>();

    public void setOnClickListenner(SelectListener listener) {
        this.listener = listener;
    }

    public ColorMatchingViewGroup(Context context) {
        this(context, null);
        init(context);
    }

    public ColorMatchingViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    public ColorMatchingViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private final int padding = 36;

    /**
     * The lists and the child views are cleared before rebuilding, so calling this again leaves
     * exactly one dial per title.
     */
    public void init(Context context) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();
        this.context = context;
        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setDither(true);
        centerPaint.setColor(getResources().getColor(R.color.white));
        scroller = new Scroller(getContext());
        itemRects.clear();
        views.clear();
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {

            CircleIndexView view = new CircleIndexView(getContext());
            view.setNmae(titles[i]);
            // A value of 0 leaves hasProgress false, so every dial starts in the negative palette
            // with an empty arc.
            view.setCurrentNum(0);
            view.setBitmap(BitmapFactory.decodeResource(getResources(), iconIds[i]));
            addView(view);

            views.add(view);
            Rect rect = new Rect();

            itemRects.add(rect);
        }
    }

    private Rect tempRect = new Rect();


    /**
     * While the scroller's animation is running, each frame scrolls to its current position and
     * asks for another frame.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    /**
     * This is set on ACTION_UP and cleared on DOWN and MOVE. While it is true, onLayout rounds
     * offset to the nearest item.
     */
    private boolean snapping = false;
    int firstIndex = 0;
    /**
     * A value of -1 means nothing has been chosen yet. The first draw then selects index 2.
     */
    int selectedIndex = -1;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        canvas.drawCircle(screenWidth / 2, padding / 2, 6, centerPaint);
        if (selectedIndex == -1) {
            selectedIndex = 2;
        }
        for (int i = 0; i < views.size(); i++) {

            if (i == selectedIndex) {
                selectedView = views.get(i);
                selectedView.setIsSelet(true);
                if (listener != null) {
                    listener.onSelected(i, selectedView.getCurrentNum());
                }
            } else {
                views.get(i).setIsSelet(false);
            }

        }
    }

    private long downTime = 0;
    private boolean atLimit = false;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int top = padding;
        if (snapping) {
            // snap the offset to the nearest whole item
            int fold = (int) (offset / itemWidth);
            if (Math.abs(offset) % itemWidth >= itemWidth / 2) {
                if (offset >= 0) {
                    offset = itemWidth * (fold + 1);
                } else {
                    offset = itemWidth * (fold - 1);
                }
            } else {
                offset = itemWidth * fold;
            }
        }
        int left = (int) (0 + offset);

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int right = left + child.getMeasuredWidth();
            // Children span from the top padding band down to contentHeight, so each one gets
            // exactly its measured height.
            child.layout(left, top, right, contentHeight);
            itemRects.get(i).set(left, top, right, contentHeight);
            left = right;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = 0;
        int height = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            itemWidth = child.getMeasuredWidth();
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        contentWidth = width;
        contentHeight = height + 36;
        setMeasuredDimension(width, contentHeight);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();

        if (event.getPointerCount() == 1) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    snapping = false;
                    hasMoved = false;
                    downTime = 0;
                    downX = x;
                    downOffset = (int) offset;
                    break;
                case MotionEvent.ACTION_MOVE:

                    snapping = false;
                    // offset is clamped to the range from -3 to 2 item widths, which is -648 to
                    // 432 at 216px. atLimit records that a clamp happened, so a clamped drag is
                    // not treated as a tap.
                    offset = event.getX() - downX + downOffset;
                    if (offset < -3 * itemWidth) {
                        offset = -3 * itemWidth;
                        atLimit = true;
                    } else if (offset > 2 * itemWidth) {
                        offset = 2 * itemWidth;
                        atLimit = true;
                    }
                    requestLayout();
                    postInvalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    snapping = true;
                    // An unchanged offset means a tap. The tapped item's centre is moved to the
                    // screen centre. For example, with a 1080px screen, downOffset 0 and item 0 at
                    // 0..216, offset = 540 - 108 = 432, which snapping keeps, since 432 is exactly
                    // 2*216.
                    if (offset == downOffset && !atLimit) {
                        for (int i = 0; i < itemRects.size(); i++) {
                            Rect rect = itemRects.get(i);
                            if (rect.contains(x, y)) {
                                selectedIndex = i;
                                offset = screenWidth / 2 - (rect.right - itemWidth / 2) + downOffset;
                                requestLayout();
                            }
                        }
                    } else {
                        atLimit = false;
                        for (int i = 0; i < itemRects.size(); i++) {
                            Rect rect = itemRects.get(i);
                            // The item whose rect straddles the screen centre is taken from the
                            // last layout of the drag, before snapping moves the items.
                            if (rect.left < screenWidth / 2 && screenWidth / 2 < rect.right) {
                                selectedIndex = i;

                                requestLayout();
                                break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Until the first dispatchDraw, selectedView is null and this call does nothing.
     */
    public void setCurrentNumber(int number) {
        if (selectedView != null) {
            selectedView.setCurrentNum(number);
            invalidate();
        }
    }


    /**
     * pos is the index into titles, and currentNumber is that dial's value at the time of the
     * draw.
     */
    public interface SelectListener {
        void onSelected(int pos, int currentNumber);
    }
}
