/*
 * Draws a horizontal strip of colour swatches, one itemWidth-wide cell per entry of colors, and
 * selects one by touch. Touches go through a GestureDetector whose listener moves indicatorRect
 * under the finger. A tap, fling or lift calls finishDrag, which places the indicator at the last
 * x, snaps it to the first cell it fits and reports the colour to the listener. onLayout must run
 * before any touch, since it builds itemRects and indicatorRect from the measured height.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.publik.R;

/**
 * 拖动取色
 * 
 */
public class ColorDragView extends View {
	/**
	 * Item colours, indexed in parallel with itemRects; itemRects is sized from this array in the
	 * constructor and in setColorArr.
	 */
	protected int[] colors;
	private GestureDetector gestureDetector; // 手势事件
	// for paint
	private Paint paint = new Paint();
	private int selectedIndex = 3;// 默认选择
	private int itemWidth = CoreUtils.dpToPixel(20);// 每个item宽度
	private Rect indicatorRect;// Indicator的矩形
	private Rect[] itemRects = null;// 各个颜色的矩形
	private ColorPicker.ColorChangeListener colorListener; // 颜色改变监听器
	private int cornerRadius = CoreUtils.dpToPixel(3);// 圆角半径

	private int touchTolerance;// 指示器与item相交时，容忍度
	private boolean dragging = false;// 是否正在拖动(不考虑多指并发
	private float touchX = -1;// 缓存手指触摸位置
	private boolean scrolling = false;

	/**
	 * Raw pixels, not dp: it is the margin around the strip and also how far drawColorItem
	 * enlarges the selected cell on each side.
	 */
	private int padding = 5;// 展示的View四边的padding，主要给圆角、圆环size

	public ColorDragView(Context context) {
		this(context, null);
	}

	public ColorDragView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorDragView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.vepub_extdragarray);
		// No attribute is read, and colors is still null here, so the 24-colour default below
		// always applies until setColorArr replaces it.
		a.recycle();
		// default values
		if ((colors == null || colors.length == 0)) {
			colors = new int[] { 0xffffffff, Color.parseColor("#ADADAD"),
					Color.parseColor("#3C3C3C"), Color.parseColor("#171916"),
					Color.BLACK, Color.parseColor("#FECEC2"),
					Color.parseColor("#F5998C"), Color.parseColor("#E5434E"),
					Color.parseColor("#BD1D35"), Color.parseColor("#C1131C"),
					Color.parseColor("#FFF3C9"), Color.parseColor("#F5DF69"),
					Color.parseColor("#FBAD4B"), Color.parseColor("#FF711F"),
					Color.parseColor("#FF0016"), Color.parseColor("#FFF1F1"),
					Color.parseColor("#FEDEE3"), Color.parseColor("#FF97B6"),
					Color.parseColor("#FF3C9A"), Color.parseColor("#FF0070"),
					Color.parseColor("#71369a"), Color.parseColor("#6720d4"),
					Color.parseColor("#164c6e"), Color.parseColor("#9f9f9f") };
		}

		// init
		itemRects = new Rect[colors.length];
		paint.setAntiAlias(true);
		gestureDetector = new GestureDetector(context, new DragGestureListener());
	}

	/**
	 * 完成拖动
	 */
	private void finishDrag() {
		// Clearing scrolling first lets notifyColorChanged pass its check. Clearing dragging keeps
		// onTouchEvent from finishing the same gesture again on ACTION_UP.
		dragging = false;
		scrolling = false;
		indicatorRect.offsetTo(((int) touchX) - itemWidth / 2,
				indicatorRect.top);
		snapToNearestItem();
	}

	private void drawColorItem(Canvas canvas, int index) {
		RectF rect = new RectF(itemRects[index]);
		rect.inset(-padding, -padding);
		int color = colors[index];
		paint.setColor(color);
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
	}

	/**
	 * 取色
	 *
	 * @return 选取的颜色
	 */
	public int getColor() {
		return (colors != null && colors.length > selectedIndex) ? colors[selectedIndex]
				: 0xFF000000;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// The first cell is drawn rounded and then its right edge is refilled square, so only its
		// left corners stay round. The last cell gets the mirror treatment, giving the strip
		// rounded ends.
		RectF rect = new RectF(itemRects[0]);
		int classicColor = colors[0];
		paint.setColor(classicColor);
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
		canvas.drawRect(rect.right - cornerRadius, rect.top, rect.right,
				rect.bottom, paint);
		for (int i = 1, len = itemRects.length - 1; i < len; i++) {
			Rect itemRect = itemRects[i];
			int color = colors[i];
			paint.setColor(color);
			canvas.drawRect(itemRect, paint);
		}
		rect = new RectF(itemRects[itemRects.length - 1]);
		classicColor = colors[itemRects.length - 1];
		paint.setColor(classicColor);
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
		canvas.drawRect(rect.left, rect.top, rect.left + cornerRadius,
				rect.bottom, paint);
		// The selection is drawn over the strip; a 40-pixel cell grown by padding 5 on each side
		// becomes 50 pixels wide.
		if (selectedIndex >= 0) {
			drawColorItem(canvas, selectedIndex);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		touchTolerance = itemWidth / 2;
		int len = colors.length;
		int left2 = padding;
		Rect itemRect;
		// Cells sit side by side from x = padding, inset by padding top and bottom; with itemWidth
		// 40 and padding 5, cell 0 spans 5 to 45 and cell 1 spans 45 to 85.
		for (int i = 0; i < len; i++) {
			itemRect = new Rect(left2, padding, left2 + itemWidth, getHeight()
					- padding);
			itemRects[i] = itemRect;
			left2 += itemWidth;
		}
		indicatorRect = new Rect(itemRects[selectedIndex]);
	}

	/**
	 * 测量
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is every cell plus both paddings, e.g. 24 × 40 + 10 = 970; the height size is used
		// whatever the spec mode.
		int computedWidth = itemWidth * colors.length + padding * 2;
		setMeasuredDimension(computedWidth,
				MeasureSpec.getSize(heightMeasureSpec));
	}

	/**
	 * 手势监听器
	 */
	private class DragGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			scrolling = false;
			dragging = true;
			touchX = e.getX();
			indicatorRect.offsetTo(((int) touchX) - itemWidth / 2,
					indicatorRect.top);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			touchX = e2.getX();
			finishDrag();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// The indicator is not moved during a scroll; its final position comes from the lift
			// point in onTouchEvent.
			scrolling = true;
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			touchX = e.getX();
			finishDrag();
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// The detector runs first, so after a tap or fling finishDrag has already cleared
		// dragging; only a drag that ends without one of them is finished here.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (dragging) {
				touchX = event.getX();
				finishDrag();
			}
			scrolling = false;
		}
		invalidate();
		return true;
	}

	private void notifyColorChanged() {
		Rect itemRect = itemRects[selectedIndex];
		indicatorRect = new Rect(itemRect);
		if (colorListener != null && scrolling == false) {
			colorListener
					.onColorChanged(colors[selectedIndex], selectedIndex);
		}
	}

	/**
	 * 选择最近点
	 */
	private void snapToNearestItem() {
		for (int i = 0; i < itemRects.length; i++) {
			Rect itemRect = itemRects[i];
			// The first cell whose bounds, widened by touchTolerance (half a cell), hold the
			// indicator wins. In the layout above, a lift at x 70 gives an indicator of 50 to 90:
			// cell 0 fails since 90 is not below 65, while cell 1 passes with 50 ≥ 25 and 90 <
			// 105. With no match the old selection is kept and reported again.
			if ((indicatorRect.left >= (itemRect.left - touchTolerance))
					&& (indicatorRect.right < (itemRect.right + touchTolerance))) {
				selectedIndex = i;
				break;
			}
		}
		notifyColorChanged();
	}

	public void setColor(int color) {
		int index = -1;
		// Picks the first exact match. An unknown colour changes nothing, and neither the listener
		// nor indicatorRect is updated.
		for (int i = 0, len = colors.length; i < len; i++) {
			if (colors[i] == color) {
				index = i;
				break;
			}
		}
		if (index >= 0) {
			selectedIndex = index;
			invalidate();
		}
	}

	public void setColorArr(int[] colors) {
		this.colors = colors;
		// requestLayout remeasures the width and lets onLayout rebuild the rects; the selection is
		// clamped to the new last index.
		itemRects = new Rect[colors.length];
		selectedIndex = Math.min(selectedIndex, colors.length - 1);
		requestLayout();
	}

	/**
	 * 设置颜色改变监听器
	 *
	 * @param colorChangeListener
	 *            ColorChangeListener
	 */
	public void setColorChangedListener(ColorPicker.ColorChangeListener colorChangeListener) {
		this.colorListener = colorChangeListener;
	}
}
