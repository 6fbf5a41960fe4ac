/*
 * Draws a horizontal row of equal square items, labelled from the sArrays text array in the view's
 * styled attributes, with a larger white indicator square over the checked one. onLayout builds
 * the item rectangles centred in the view and puts the indicator on checkIndex. Touch events go
 * through a GestureDetector whose handler drags the indicator sideways. On tap, fling or release
 * it snaps the indicator to the nearest item through findNearestItem and setLocation, which report
 * the choice to the OnItemCheckedListener. When a minimum duration is set, each move also rescales
 * the stored duration by a power of two and refuses moves that would push it below that minimum.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.publik.R;
import com.dalrivio.publik.utils.DialogUtils;

public class DragItemScrollView extends View {

    /**
     * Only feeds the constructor's startMargin, which onLayout then replaces with a centring
     * value.
     */
    private final int dpValue = 30;
    /**
     * Pixel gap between neighbouring items; it is also the width of the dead zone between snap
     * windows in findNearestItem.
     */
    private final int itemGap = 4;
    private Paint borderPaint = new Paint();
    private Paint selectedPaint = new Paint();
    private Paint selectedTextPaint = new Paint();
    private Rect selectedRect = new Rect();
    private Rect borderRect = new Rect();

    /**
     * Index of the checked item: the constructor centres it, findNearestItem moves it, and onDraw
     * and setLocation index labels and itemRects with it.
     */
    private int checkIndex = 3;
    private Paint itemPaint = new Paint();
    private Paint textPaint = new Paint();

    /**
     * Indicator position in view coordinates, always one item in size; it is recreated from the
     * checked item's rect by onLayout, setLocation and setCheckIndex, and shifted in between while
     * dragging.
     */
    private Rect indicatorRect;

    private CharSequence[] labels = null;
    private Rect[] itemRects = null;
    private int textOffset = 0;

    private int startMargin = 60;
    private int normalSize = 0;
    private int halfItemSize;

    private int itemSize;
    private int selectedSize = 0;
    private int growPadding = 0;
    private GestureDetector gestureDetector;
    /**
     * True from finger-down until a snap; while true onDraw adds the black border, and a plain
     * ACTION_UP still snaps.
     */
    private boolean pressed = false;
    private OnItemCheckedListener checkedListener;

    private int labelBaselineY;
    private int selectedBaselineY;
    private int selectedTextOffset;

    /**
     * Current duration, rescaled by findNearestItem each time checkIndex moves while minDuration
     * is non-zero.
     */
    private float duration;
    /**
     * Zero switches the duration check off.
     */
    private float minDuration = 0.0f;

    public DragItemScrollView(Context context) {
        this(context, null, 0);
    }

    public DragItemScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragItemScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.vepub_extdragarray);

        labels = a.getTextArray(R.styleable.vepub_extdragarray_sArrays);
        a.recycle();
        // Starts on the middle item and rounds toward the left for an even count: 5 labels give
        // ceil(1.5) = 2, and 4 labels give ceil(1.0) = 1.
        checkIndex = (int) Math.ceil(labels.length / 2.0 - 1);

        itemRects = new Rect[labels.length];
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getResources().getColor(R.color.black));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4);

        itemPaint.setAntiAlias(true);
        itemPaint.setColor(getResources().getColor(R.color.vepub_speed_line_button_back_color));
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(R.color.vepub_speed_line_button_text_color));
        textPaint.setTextSize(getResources().getDimension(R.dimen.text_size_16));
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Distance from a line's vertical centre to its baseline: ascent -30, leading 0 and
        // descent 8 give 38 / 2 - 8 = 11, so adding it to a rect's centre y centres the text
        // vertically.
        textOffset = (int) ((Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.leading) + Math
                .abs(fontMetrics.descent)) / 2 - Math.abs(fontMetrics.descent));


        selectedTextPaint.setAntiAlias(true);
        selectedTextPaint.setColor(getResources().getColor(R.color.vepub_public_menu_back_color));
        selectedTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_30));
        Paint.FontMetrics fts = selectedTextPaint.getFontMetrics();
        // Same centring offset for the larger selected-label font.
        selectedTextOffset = (int) ((Math.abs(fts.ascent) + Math.abs(fts.leading) + Math
                .abs(fts.descent)) / 2 - Math.abs(fts.descent));


        startMargin = CoreUtils.dpToPixel(dpValue);
        gestureDetector = new GestureDetector(context, new GestureHandler());

        normalSize = getResources().getDimensionPixelSize(R.dimen.speed_item_size_n);
        selectedSize = getResources().getDimensionPixelSize(R.dimen.speed_item_size_p);
        // Amount the selected square grows on each side beyond a normal item; normal 40 and
        // selected 60 give 10.
        growPadding = (selectedSize - normalSize) / 2;
    }

    /**
     * Centres the indicator on the last touch x, ends the pressed state, and snaps to the matching
     * item, which also notifies the listener; touchX must already hold the release position.
     */
    private void snapToNearest() {
        indicatorRect.offsetTo((int) touchX - itemSize / 2, indicatorRect.top);
        pressed = false;
        findNearestItem(true, true);
    }

    private float touchX = -1;

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Only marks the press so onDraw shows the border; returning true lets the detector go
            // on to report scrolls, taps and flings.
            pressed = true;
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // A tap snaps to the tapped spot; pressed is cleared here before onTouchEvent checks
            // ACTION_UP, so the same release is not snapped twice.
            touchX = event.getX();
            snapToNearest();
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            // Moves only while the finger is more than half an item from both view edges.
            // distanceX is the previous x minus the current x, so negating it makes the indicator
            // follow the finger. findNearestItem(false, ...) updates checkIndex live without
            // snapping or notifying.
            if (event2.getX() > itemSize / 2 && event2.getX() < (getWidth() - itemSize / 2)) {
                indicatorRect.offset(-(int) distanceX, 0);
                findNearestItem(false, true);
            }
            // Recorded even outside the limits, so a later snap uses the real finger position.
            touchX = event2.getX();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // a fling snaps the indicator to the nearest item
            snapToNearest();
            return true;
        }
    }

    /**
     * Finds the item whose snap window holds the indicator and makes it the checked one; with
     * isStop it then snaps the indicator there and notifies the listener.
     */
    private void findNearestItem(boolean isStop, boolean animate) {
        tooShort = false;
        for (int i = 0; i < itemRects.length; i++) {
            Rect ir = itemRects[i];
            // An item matches when the indicator's left edge lies in [ir.left - halfItemSize,
            // ir.left + halfItemSize), since the indicator's right is its left plus itemSize.
            // Neighbouring windows are itemGap apart, so a position in that gap matches nothing
            // and checkIndex keeps its earlier value.
            if (indicatorRect.left < ir.left - halfItemSize || indicatorRect.right >= ir.right + halfItemSize) {
                continue;
            }
            if (minDuration != 0) {
                // each step away from the current item doubles or halves the factor
                int diff = i - checkIndex;
                // result becomes 2 to the power diff: moving from index 2 to 4 gives 4, and moving
                // to 1 gives 0.5.
                float result = 1.0f;
                if (diff > 0) {
                    for (int n = 0; n < diff; n++) {
                        result = result * 2;
                    }
                } else {
                    for (int n = 0; n < Math.abs(diff); n++) {
                        result = result / 2;
                    }
                }
                // A move is refused if it would shrink the duration below minDuration: duration 8
                // moved two items right gives 8 / 4 = 2, which with minDuration 3 sets tooShort
                // and keeps the old index. Duration is divided relative to the current checkIndex,
                // which then moves, so live updates during a drag add up consistently.
                if ((duration / result) < minDuration) {
                    tooShort = true;
                    break;
                } else {
                    tooShort = false;
                    duration = duration / result;
                }
            }

            checkIndex = i;
            break;
        }

        // Only a stop snaps; if the last move was refused, a message is shown and the indicator
        // returns to the unchanged checkIndex.
        if (isStop) {
            if (tooShort)
                DialogUtils.show(getContext(), 0, R.string.video_speed_duration_too_short_to_change, 2000);
            setLocation(animate);
        }
    }

    /**
     * Snaps the indicator onto the checked item by copying its rect, then reports the index with
     * animate passed through.
     */
    private void setLocation(boolean animate) {
        Rect without = itemRects[checkIndex];
        indicatorRect = new Rect(without);
        if (null != checkedListener) {
            checkedListener.onItemChecked(animate, checkIndex);
        }
    }

    private boolean tooShort;

    @Override
    protected void onDraw(Canvas canvas) {
        // Adds bitmap filtering and antialiasing to every paint drawn on this canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        //normal state
        for (int i = 0, l = itemRects.length; i < l; i++) {
            Rect without = itemRects[i];
            canvas.drawRect(without, itemPaint);
            // The cast needs each label to be a plain String, not styled text.
            String text = (String) labels[i];
            int textWidth = (int) textPaint.measureText(text);
            // (2 * right - itemSize) / 2 is the item's centre x, so the label is centred on it;
            // all items share labelBaselineY because they share one top.
            canvas.drawText(text, (2 * without.right - itemSize) / 2 - textWidth / 2, labelBaselineY, textPaint);
        }
        //draw selected
        selectedRect.set(indicatorRect.left - growPadding, indicatorRect.top - growPadding, indicatorRect.right + growPadding,
                indicatorRect.bottom + growPadding);
        if (pressed) {
            // While pressed, a border 4 pixels outside the selected square is drawn before the
            // white fill.
            borderRect.set(selectedRect.left - 4, selectedRect.top - 4, selectedRect.right + 4, selectedRect.bottom + 4);
            canvas.drawRect(borderRect, borderPaint);
        }
        canvas.drawRect(selectedRect, selectedPaint);
        // The indicator shows the checked label, which changes during a drag as findNearestItem
        // updates checkIndex.
        String text = (String) labels[checkIndex];
        int textWidth = (int) selectedTextPaint.measureText(text);
        int left = (selectedRect.width() - textWidth) / 2;
        canvas.drawText(text, selectedRect.left + left, selectedBaselineY, selectedTextPaint);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int arrayLength = labels.length;
        itemSize = normalSize;
        // Centres the row: width 400, 5 items of 40 and gap 4 give (400 - 16 - 200) / 2 = 92, so
        // items start at 92, 136, 180, 224 and 268.
        startMargin = (getWidth() - (arrayLength - 1) * itemGap - normalSize * arrayLength) / 2;
        halfItemSize = itemSize / 2;
        int lastEdge = startMargin;
        for (int i = 0; i < arrayLength; i++) {
            int top1 = (getHeight() - itemSize) / 2;
            Rect without = new Rect(lastEdge, top1, lastEdge + itemSize, top1 + itemSize);
            itemRects[i] = without;
            lastEdge += (itemSize + itemGap);
        }
        // Baseline is the item's vertical centre plus textOffset.
        labelBaselineY = 0 + itemRects[checkIndex].height() / 2 + textOffset + itemRects[checkIndex].top;
        // Every layout puts the indicator back on the checked item, dropping any drag offset.
        indicatorRect = new Rect(itemRects[checkIndex]);
        selectedBaselineY = 0 + indicatorRect.height() / 2 + selectedTextOffset + indicatorRect.top;
        selectedPaint.setColor(getResources().getColor(R.color.white));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first, so onSingleTapUp or onFling may already have snapped and
        // cleared pressed on this ACTION_UP; the check below then snaps only releases the detector
        // did not handle, such as the end of a scroll.
        gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (pressed) {
                touchX = event.getX();
                snapToNearest();
            }
        }
        invalidate();
        // Always consumes the event, so the whole gesture keeps arriving here.
        return true;
    }

    /**
     * Sets the checked item without notifying the listener or touching duration. An out-of-range
     * index falls back to the middle, as in the constructor (5 labels give 2, 4 give 1). The
     * indicator copies an item rect built in onLayout.
     */
    public void setCheckIndex(int index) {
        this.checkIndex = index;
        if (this.checkIndex >= labels.length || this.checkIndex < 0) {
            this.checkIndex = (int) (Math.ceil((double) labels.length / 2) - 1);
        }
        indicatorRect = new Rect(itemRects[checkIndex]);
        invalidate();
    }

    public void setCheckedChangedListener(OnItemCheckedListener checkedListener) {
        this.checkedListener = checkedListener;
    }

    /**
     * Receives the index each time the indicator snaps, even when a refused move returns it to the
     * same item.
     */
    public interface OnItemCheckedListener {
        void onItemChecked(boolean animate, int checkIndex);
    }


    /**
     * Base value that findNearestItem halves or doubles as the selection moves; used only while
     * minDuration is non-zero.
     */
    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void setMinDuration(float minDuration) {
        this.minDuration = minDuration;
    }
}
