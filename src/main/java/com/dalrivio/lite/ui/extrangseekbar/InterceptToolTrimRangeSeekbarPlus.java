/*
 * Implements a video trim bar in which two handles pick a minimum and maximum time within
 * `duration`, and a white bar (`progressRect`) marks the play position. With `shadowType` 1 the
 * area outside the selection is masked and the selection is framed. With 2 the selection itself is
 * masked and the parts on either side are framed. Touch flows from ACTION_DOWN (`getTouchedHandle`
 * picks a target), through ACTION_MOVE (pixels become time, are clamped, and go to
 * `setMin`/`setMax`/`setProgress`), to ACTION_UP (the range and cursor time are reported and the
 * tip shows). `setDuration` and both listeners are assumed set before any of this, because times
 * are divided by `duration` and the listeners are called without null checks.
 */
package com.dalrivio.lite.ui.extrangseekbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.dalrivio.lite.R;
import com.dalrivio.lite.demo.ThemeColors;
import com.dalrivio.publik.ui.extrangseekbar.RangSeekBarBase;

public class InterceptToolTrimRangeSeekbarPlus extends RangSeekBarBase
{
	/**
	 * Handle ids used by `setHandle` and `touchedHandle`. `getTouchedHandle` also returns 3 for
	 * the play cursor, which has no named constant.
	 */
	public final int           handleLeft    = 1;
	public final int           handleRight   = 2;
	public final int           handleNone    = 0;
	private Context            context;
	/**
	 * The last value passed to `setHandle`. A repeat call with the same value returns early, so
	 * drawables are only reloaded on a change.
	 */
	public int                 currentHandle = 0;
	private Resources          res;
	private boolean            dragging      = false;
	private Paint              shadePaint    = new Paint();
	private Paint              whitePaint    = new Paint();
	private Paint              strokePaint   = new Paint();
	private Paint              maskPaint     = new Paint();
	private Paint              borderPaint   = new Paint();
	private Paint              textPaint     = new Paint();

	private Drawable           leftHandDrawable;
	private Drawable           rightHandDrawable;
	private Drawable           trimLine;
	private Drawable           durationBgDrawable;
	private Drawable           dottedLineDrawable;

	private Rect               leftHandleRect = new Rect();
	private Rect               rightHandleRect = new Rect();
	private Rect               progressRect  = new Rect();
	private Rect               leftMaskRect  = new Rect();
	private Rect               rightMaskRect = new Rect();
	private Rect               innerLeftRect = new Rect();
	private Rect               innerRightRect = new Rect();
	private Rect               touchRect     = new Rect();
	private Rect               spareRect     = new Rect();
	private Rect               dottedRect    = new Rect();
	private Rect               selectedMaskRect = new Rect();
	private final int          shadowNone    = 0;
	private int                progressBarWidth = 10;
	private int                pointRadius   = 10;
	private int                innerInset    = 2;

	private int                verticalPadding = 10;
	private int                previewMarginTop;
	private int                previewHeightOffset;
	private int                previewHeight;
	private int                barTop;                 // The Y offset to draw the range bar
	/**
	 * Set from `getBottom()` in `updateBounds`, so it is in parent coordinates.
	 */
	private int                barBottom;
	private int                handWidth     = 20;

	/**
	 * The view x of the dotted marker line, or -1 when none is shown. `showTips` copies it from
	 * `savedCursorX`, and `snapToCursor` snaps handles to it.
	 */
	private int                cursorX       = -1;

	/**
	 * The usable track width is the view width minus `dp_20`, matching the `dp_10` margin that
	 * `getSeekbarLeft`/`getSeekbarRight` leave on each side. For example, a 1080 px view with
	 * `dp_20` = 60 px gives 1020 px.
	 */
	public double getSeekbarWith()
	{
		return getWidth() - getResources().getDimension(R.dimen.dp_20);
	}

	// 左边距离屏幕左边的距离
	private int getSeekbarLeft()
	{
		return (int) (getResources().getDimension(R.dimen.dp_10));
	}

	// 右边距离屏幕右边的距离
	private int getSeekbarRight()
	{
		// `getRight()` is in parent coordinates, so this equals the view width minus the margin
		// only when the view starts at x 0 in its parent.
		return (int) (getRight() - getResources().getDimension(R.dimen.dp_10));
	}

	/**
	 * The cursor x recorded by `setProgress` only while `playing` is true. `showTips(1/2)` turns
	 * it into the visible marker.
	 */
	private int                  savedCursorX  = -1;
	/**
	 * Makes `snapToCursor` vibrate once on entering the snap zone. It is cleared by the first call
	 * that does not snap.
	 */
	private boolean              vibrated      = false;
	private int                  touchFactor   = 2;
	private final int            maxStep       = 1000;
	/**
	 * The range of the active `shadowType`, loaded in `updateRange`.
	 */
	long                         currentMin;
	long                         currentMax;
	private ItemVideoListener    itemVideoListener;
	private RangSeekBarBase.OnRangeAdjustListener activityListener;
	private RangSeekBarBase.OnRangSeekBarChangeListener rangeChangeListener;
	private long                 selectedMinValue;
	private long                 selectedMaxValue;

	public long getSelectedMinValue()
	{
		return selectedMinValue;
	}

	public long getSelectedMaxValue()
	{
		return selectedMaxValue;
	}

	/**
	 * A saved range for each mode: left* for `shadowType` 1 and right* for `shadowType` 2.
	 * `setMin`/`setMax` write into the pair of the current mode, so `updateRange` restores each
	 * mode's own range after a switch.
	 */
	long                         leftMinValue;
	long                         leftMaxValue;
	long                         rightMinValue;
	long                         rightMaxValue;
	/**
	 * Uses the same units as `duration`. In mode 1 it is the least gap between the handles. In
	 * mode 2 it is the least time left over after removing the selection.
	 */
	private int                  minSelectDuration = 1000;

	public long getDuration()
	{
		return duration;
	}

	/**
	 * Resets the maximum to the full length and seeds the mode-2 range to the middle half:
	 * duration 8000 gives 2000..6000. Handle rects are not moved until the next `setMin`/`setMax`.
	 */
	public void setDuration(long duration)
	{
		this.duration = duration;
		selectedMaxValue = this.duration;
		rightMinValue = this.duration / 4;
		rightMaxValue = this.duration - rightMinValue;
		invalidate();
	}

	private long                 duration;
	private Paint                dotPaint      = new Paint();
	/**
	 * Times in `duration` units, drawn as dots along the bar in `onDraw`.
	 */
	private int[]                highLights;

	/**
	 * set the highlights，point to show only paint.
	 */
	public void setHighLights(int[] rect)
	{
		highLights = rect;
		invalidate();
	}

	/**
	 * 滑块开始拖动之前，按下时的x值（用于判断是否静止不拖动 ）
	 */
	private long                 downX;

	/**
	 * When true, handles and the marker are drawn, touches move things, and `setProgress` maps
	 * time over the track minus the cursor width. When false, touches are ignored and the cursor
	 * is offset by half a handle.
	 */
	private boolean              moveMode      = true;

	private int                  handleSide    = 0;
	/**
	 * The target chosen on ACTION_DOWN (0–3). It steers MOVE and UP and is reset to `handleNone`
	 * after UP.
	 */
	private int                  touchedHandle;
	/**
	 * 1 masks outside the selection and 2 masks the selection itself. `shadowTypeCopy` is set
	 * alongside it by `setShaowType` and picks handle art and handle offsets.
	 */
	private int                  shadowType    = 1;

	private int                  shadowTypeCopy = 1;
	private boolean              handleActive  = false;

	/**
	 * Used for both gradient stops, so the shade rect in `onDraw` is a single flat color.
	 */
	private int                  transparentColor;
	private boolean              tipPending;
	/**
	 * Set by the caller. Releasing a dragged handle while it is true shows the popup once, and
	 * `showTips` then clears it.
	 */
	private Vibrator             vibrator;
	private boolean              snapped;
	private boolean              playing;
	private int                  itemDuration  = 0;

	private PopupDottedTips      popupTips;

	/**
	 * Shown while a handle is selected and hidden when `setHandle` gets `handleNone`.
	 */
	private View                 adjustView;
	private int                  tipWidth;
	private int                  tipHeight;

	public InterceptToolTrimRangeSeekbarPlus(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		res = getResources();
		leftHandDrawable = res.getDrawable(R.drawable.veliteuisdk_tool_seekbar_hand_left);
		rightHandDrawable = res.getDrawable(R.drawable.veliteuisdk_too_seekbar_hand_right);
		durationBgDrawable = res.getDrawable(R.drawable.veliteuisdk_tool_edit_duration_bg_white);
		dottedLineDrawable = res.getDrawable(R.drawable.veliteuisdk_dotted_line);
		shadePaint.setAntiAlias(true);
		whitePaint.setColor(res.getColor(R.color.veliteuisdk_white));
		whitePaint.setAntiAlias(true);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(res.getColor(R.color.veliteuisdk_white));
		strokePaint.setStrokeWidth(3);
		textPaint.setColor(res.getColor(R.color.veliteuisdk_black));
		textPaint.setAntiAlias(true);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(res.getColor(R.color.veliteuisdk_white));
		borderPaint.setStrokeWidth(3);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAlpha(1000);
		maskPaint.setAntiAlias(true);
		maskPaint.setStyle(Paint.Style.FILL);
		maskPaint.setColor(res.getColor(R.color.veliteuisdk_transparent_black80));
		handWidth = res.getDimensionPixelSize(R.dimen.veliteuisdk_handWidth);
		progressBarWidth = res.getDimensionPixelSize(R.dimen.veliteuisdk_progressbarWidth);
		previewHeightOffset = res.getDimensionPixelSize(R.dimen.veliteuisdk_preview_rangseekbarplus_height);
		previewHeight = res.getDimensionPixelSize(R.dimen.veliteuisdk_preview_rangseekbarplus_height);
		previewMarginTop = res.getDimensionPixelSize(R.dimen.veliteuisdk_preview_intercept_margintop);
		// Tip size and text size scale with `previewMarginTop` against a base of 52. For example,
		// a margin of 104 px gives ratio 2, a tip of 168×104 and text size 36.
		double ratio = previewMarginTop / 52.0;
		tipWidth = (int) (84.0 * ratio);
		tipHeight = (int) (52.0 * ratio);
		int textsize = (int) (18.0 * ratio);
		textPaint.setTextSize(textsize);
		dotPaint.setAntiAlias(true);
		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setColor(res.getColor(R.color.veliteuisdk_trim_point_color));
		pointRadius = res.getDimensionPixelSize(R.dimen.veliteuisdk_point_width);
		transparentColor = res.getColor(R.color.veliteuisdk_transparent);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		popupTips = new PopupDottedTips(context, R.layout.veliteuisdk_popup_dotted_tips, (int) getResources().getDimension(R.dimen.dp_295),
                (int) getResources().getDimension(R.dimen.dp_125));
		// When the popup is closed with its close icon, the dotted marker is cleared.
		popupTips.setOnInterceptPopupDottedListener(new RangSeekBarBase.OnTouchReleaseListener()
		{
			@Override
			public void onTouchReleased()
			{
				InterceptToolTrimRangeSeekbarPlus.this.showTips(0);
			}
		});
	}

	/**
	 * A horizontal hit test that widens the rect by `handWidth` on each side. With `handWidth` 30
	 * and a rect spanning 100..130, any x strictly between 70 and 160 hits.
	 */
	private boolean isInHandle(float posX, Rect rect)
	{
		return (posX > rect.left - handWidth && posX < rect.right + handWidth);
	}

	/**
	 * 判断按下的左右移动瑟柄
	 */
	private int getTouchedHandle(float posX)
	{
		// Order of precedence: overlap of both handles, then the left handle, then the right
		// handle, then the cursor (3). Otherwise a touch between the handles in mode 1, or outside
		// them in mode 2, falls through to return 3, and anything else returns 0.
		boolean isLeftInHandleSpec = isInHandle(posX, leftHandleRect);
		boolean isRightInHandleSpec = isInHandle(posX, rightHandleRect);
		boolean isSpareInHandleSpec = isInHandle(posX, progressRect);
		if (isLeftInHandleSpec && isRightInHandleSpec)
		{
			// When both handle zones overlap, a touch past the track midpoint returns
			// `handleLeft`, and any other touch returns `handleRight`.
			return posX / getSeekbarWith() > 0.5 ? handleLeft : handleRight;
		}
		else
		{
			if (isLeftInHandleSpec)
			{
				return handleLeft;
			}
			else
			{
				if (isRightInHandleSpec)
				{
					return handleRight;
				}
				else
				{
					if (isSpareInHandleSpec)
					{
						return 3;
					}
					else
					{
						// These empty branches do not return here, so they reach the final `return
						// 3` and the touch drives the cursor.
						if (shadowType == 1 && leftHandleRect.right < posX && posX < rightHandleRect.left)
						{

						}
						else if (shadowType == 2 && (leftHandleRect.right > posX || posX > rightHandleRect.left))
						{

						}
						else
						{
							return 0;
						}
					}
				}
			}
		}
		return 3;
	}

	private void updateBounds()
	{
		// `previewHeight` and `previewHeightOffset` are read from the same dimension in the
		// constructor, so `barTop` comes out as 0.
		barTop = previewHeight - previewHeightOffset;
		barBottom = getBottom();
	}

	/**
	 * `posX` is relative to the track, while `cursorX` is a view x, hence the `getSeekbarLeft()`
	 * subtraction. With bar 10, `touchFactor` 2, left 30 and `cursorX` 330, the track cursor is at
	 * 300. Mode 1 and a mode-2 right handle snap for 280 < posX < 310, and a mode-2 left handle
	 * snaps for 290 < posX < 320.
	 */
	public float snapToCursor(float posX)
	{
		if (shadowType == 1)
		{
			if (cursorX != -1 && (posX > cursorX - progressBarWidth * touchFactor - getSeekbarLeft()) && (posX < cursorX + (progressBarWidth * touchFactor) / 2 - getSeekbarLeft()))
			{
				posX = cursorX - getSeekbarLeft();
				snapped = true;
			}
		}
		else if (shadowType == 2)
		{
			if (touchedHandle == handleRight)
			{
				if (cursorX != -1 && (posX > cursorX - progressBarWidth * touchFactor - getSeekbarLeft()) && (posX < cursorX - getSeekbarLeft() + (progressBarWidth * touchFactor) / 2))
				{
					posX = cursorX - getSeekbarLeft();
					snapped = true;
				}
			}
			else
			{
				if (cursorX != -1 && (posX > cursorX - progressBarWidth - getSeekbarLeft()) && (posX < cursorX - getSeekbarLeft() + progressBarWidth * touchFactor))
				{
					posX = cursorX - getSeekbarLeft();
					snapped = true;
				}
			}
		}
		// `snapped` is cleared at once, so it only signals the current call. The 60 ms vibration
		// fires once per entry into the zone.
		if (snapped)
		{
			if (!vibrated)
			{
				vibrator.vibrate(60);
				vibrated = true;
			}
			snapped = false;
		}
		else
		{
			vibrated = false;
		}
		return posX;
	}

	/**
	 * Loads the saved pair for the current mode. `setMin`/`setMax` write the values back into that
	 * same pair. The listener gets -1 as the time, and the cursor is then placed just right of the
	 * left handle (mode 1) or at the track start (mode 2). This overrides the placement
	 * `setMin`/`setMax` made through `setProgress`.
	 */
	public void updateRange()
	{
		if (shadowType == 1)
		{
			currentMin = leftMinValue;
			currentMax = leftMaxValue;
		}
		else
		{
			currentMin = rightMinValue;
			currentMax = rightMaxValue;
		}
		setMin(currentMin);
		setMax(currentMax);
		rangeChangeListener.onRangeChanged(currentMin, currentMax, -1);
		if (shadowType == 1)
		{
			progressRect.set(leftHandleRect.left + handWidth, barTop - verticalPadding, leftHandleRect.left + handWidth + progressBarWidth, barBottom + verticalPadding);
		}
		else if (shadowType == 2)
		{
			progressRect.set(getSeekbarLeft(), barTop - verticalPadding, getSeekbarLeft() + progressBarWidth, barBottom + verticalPadding);
		}
		activityListener.onRangeAdjusted(currentMin, currentMax, shadowType);
		invalidate();
	}

	/**
	 * 1 / 2: show the dotted line at the saved cursor (2 may also show the popup), 0: clear it
	 */
	public void showTips(int actionStatus)
	{
		switch (actionStatus)
		{
			case 1:
			case 2:
			{
				// If nothing was recorded while playing, `savedCursorX` is -1 and no marker is
				// drawn.
				cursorX = savedCursorX;

				if (cursorX != -1)
				{
					dottedRect.set(cursorX, barTop - verticalPadding, cursorX + progressBarWidth, barBottom + verticalPadding);

					// Popup placement depends on which third of the track holds the cursor: left,
					// right-aligned to the view, or centered. `offY` becomes the arrow shift
					// inside the popup. For a 1000 px view, a 980 px track, left margin 10, a 600
					// px tip and cursor 500, the middle third applies: offX is 200 and the arrow
					// shift is 500 − 200 + 10 − 10 = 300.
					if (tipPending && actionStatus == 2)
					{
						int gravity = Gravity.LEFT;
						int offX = -1;
						int offY = -1;
						int paddingX = progressBarWidth;
						if (cursorX <= getSeekbarWith() / 3.0)
						{
							gravity = Gravity.LEFT;
							offY = cursorX + paddingX;
						}
						else if (cursorX >= (getSeekbarWith() / 3.0 * 2.0))
						{
							gravity = Gravity.RIGHT;
							offX = getWidth() - popupTips.tipsWidth;
							offY = cursorX - offX + paddingX;
						}
						else
						{
							gravity = Gravity.CENTER;
							offX = (getWidth() - popupTips.tipsWidth) / 2;
							offY = cursorX - offX + paddingX;
						}
						offY -= getSeekbarLeft();
						popupTips.showAsDropDown(this, offX, 0, gravity, offY);
						// Cleared so one `setTipPending(true)` yields at most one popup.
						tipPending = false;
					}
				}
			}
			break;
			case 0:
				cursorX = -1;
				dottedRect.set(0, 0, 0, 0);
				break;
		}
		invalidate();
	}

	public void setTipPending(boolean tipPending)
	{
		this.tipPending = tipPending;
	}

	/**
	 * Duration that the width of one handle plus the cursor covers.
	 */
	public long getCutoffminmax()
	{
		// The time span covered by one handle plus the cursor. With hand 30, bar 10, track 1000
		// and duration 60000, it is 40/1000 × 60000 = 2400.
		return (long) ((handWidth * 1 + progressBarWidth) / getSeekbarWith() * duration);
	}

	/**
	 * Marks the selected handle with the theme's selected art. In mode 2 the handle images are
	 * swapped, so each handle faces into the kept side. Drawables are fetched from resources again
	 * on every change.
	 */
	public void setHandle(int handle)
	{
		if (currentHandle == handle)
		{
			return;
		}
		currentHandle = handle;
		if (handle == handleLeft)
		{
			handleSide = 1;
			if (shadowTypeCopy == 1)
			{
				rightHandDrawable = res.getDrawable(R.drawable.veliteuisdk_too_seekbar_hand_right);
				leftHandDrawable = res.getDrawable(ThemeColors.seekbarHandLeftSelected);
			}
			else if (shadowTypeCopy == 2)
			{
				rightHandDrawable = res.getDrawable(R.drawable.veliteuisdk_tool_seekbar_hand_left);
				leftHandDrawable = res.getDrawable(ThemeColors.seekbarHandRightSelected);
			}
		}
		else
		{
			if (handle == handleRight)
			{
				handleSide = 2;
				if (shadowTypeCopy == 1)
				{
					rightHandDrawable = res.getDrawable(ThemeColors.seekbarHandRightSelected);
					leftHandDrawable = res.getDrawable(R.drawable.veliteuisdk_tool_seekbar_hand_left);
				}
				else if (shadowTypeCopy == 2)
				{
					rightHandDrawable = res.getDrawable(ThemeColors.seekbarHandLeftSelected);
					leftHandDrawable = res.getDrawable(R.drawable.veliteuisdk_too_seekbar_hand_right);
				}
			}
			else
			{
				handleSide = 0;
				if (shadowTypeCopy == 1)
				{
					rightHandDrawable = res.getDrawable(R.drawable.veliteuisdk_too_seekbar_hand_right);
					leftHandDrawable = res.getDrawable(R.drawable.veliteuisdk_tool_seekbar_hand_left);
				}
				else
				{
					rightHandDrawable = res.getDrawable(R.drawable.veliteuisdk_tool_seekbar_hand_left);
					leftHandDrawable = res.getDrawable(R.drawable.veliteuisdk_too_seekbar_hand_right);
				}
			}
		}
		// The adjust panel is visible exactly while a handle is selected.
		if (adjustView != null)
		{
			if (handle != handleNone)
			{
				adjustView.setVisibility(View.VISIBLE);
			}
			else
			{
				adjustView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * set the flag which determine the current state of the video.
	 */
	public void setPlayingStatus(boolean playing)
	{
		this.playing = playing;
	}

	/**
	 * move the range bar 主动触发移动
	 */
	public void setProgress(long progress)
	{
		int transX = 0;
		if (duration > 0)
		{
			// In move mode, time maps over the track minus the cursor width so that `duration`
			// ends flush right. With track 1000, cursor 10, left 10 and progress at half, transX
			// is 495 and the cursor starts at 505. A `duration` of 0 or less leaves the rect
			// unchanged.
			if (moveMode)
			{
				if (shadowType == 1)
				{
					transX = (int) ((progress + 0.0) / duration * (getSeekbarWith() - progressRect.width()));
				}
				else if (shadowType == 2)
				{
					transX = (int) ((progress + 0.0) / duration * (getSeekbarWith() - progressRect.width()));
				}
			}
			else
			{
				transX = (int) (handWidth / 2 + (progress + 0.0) / duration * getSeekbarWith());
			}
			int distance = transX + getSeekbarLeft();
			// Only playback, or dragging the cursor, records the marker position.
			if (playing)
			{
				savedCursorX = distance;
			}
			progressRect.set(distance, barTop - verticalPadding, distance + progressBarWidth, barBottom + verticalPadding);
		}
		invalidate();
	}

	/**
	 * Sets the selected minimum value and moves the left handle.
	 */
	public void setMin(long value)
	{
		// Bounds are computed lazily if layout has not happened yet. Negative values are clamped
		// to 0.
		if (barBottom == 0)
			updateBounds();
		selectedMinValue = value < 0 ? 0 : value;
		if (shadowType == 1)
		{
			leftMinValue = selectedMinValue;
		}
		else
		{
			rightMinValue = selectedMinValue;
		}
		// With track 1000, bar 10, hand 30, left 10, duration 10000 and min 5000, this gives 495.
		// Mode 1 puts the handle left of that point (475..505), and mode 2 starts it there
		// (505..535).
		int left = (int) (((getSeekbarWith() - progressBarWidth) * (selectedMinValue) / (duration)));
		if (shadowTypeCopy == 1)
		{
			left = left - handWidth + getSeekbarLeft();
		}
		else if (shadowTypeCopy == 2)
		{
			left = left + getSeekbarLeft();
		}
		leftHandleRect.set(left, barTop, handWidth + left, barBottom);
		touchRect.set(leftHandleRect.left, barTop, touchRect.right, barBottom);
		// The cursor jumps to the new minimum.
		setProgress(selectedMinValue);
	}

	/**
	 * Sets the selected maximum value (at most the duration) and moves the right handle.
	 */
	public void setMax(long value)
	{
		// Only the upper end is clamped. The same numbers with max 5000 give 525, then 520..550 in
		// mode 1 or 490..520 in mode 2.
		selectedMaxValue = value > duration ? duration : value;
		if (shadowType == 1)
		{
			leftMaxValue = selectedMaxValue;
		}
		else
		{
			rightMaxValue = selectedMaxValue;
		}
		int left = (int) (handWidth + (getSeekbarWith() - progressBarWidth) * (selectedMaxValue) / (duration));
		if (shadowTypeCopy == 1)
		{
			left = left - getSeekbarLeft() / 2;
		}
		else if (shadowTypeCopy == 2)
		{
			left = left - getSeekbarLeft() / 2 - handWidth;
		}

		rightHandleRect.set(left, barTop, handWidth + left, barBottom);
		touchRect.set(touchRect.left, barTop, rightHandleRect.right, barBottom);
		setProgress(selectedMaxValue);
	}

	public void setItemVideo(ItemVideoListener itemVideoListener)
	{
		this.itemVideoListener = itemVideoListener;
	}

	/**
	 * An empty interface, whose instance is only stored by `setItemVideo`.
	 */
	public interface ItemVideoListener
	{
	}

	/**
	 * Drawing order is masks, borders, the shade, highlight dots, handles and marker, then the
	 * cursor last so it stays on top. A new Rect and LinearGradient are created on every frame.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		updateBounds();

		// Spans the gap between the inner edges of the handles, widened by 10 px on each side.
		Rect transparent = new Rect(leftHandleRect.right - 10, barTop, rightHandleRect.left + 10, barBottom);
		LinearGradient shader = new LinearGradient(0, 0, transparent.width(), transparent.height(), transparentColor, transparentColor, Shader.TileMode.MIRROR);
		shadePaint.setShader(shader);

		if (shadowType == 2)
		{
			int cutLeft = (int) ((getSeekbarWith()) * (selectedMinValue) / (duration)) + getSeekbarLeft();
			int cutRight = (int) (getSeekbarWith() / duration * selectedMaxValue);
			selectedMaskRect.set(cutLeft, barTop, cutRight, barBottom);
			canvas.drawRect(selectedMaskRect, maskPaint);
			int leftX = (int) ((getSeekbarWith()) * (selectedMinValue) / (duration)) + getSeekbarLeft();
			int rightX = (int) (getSeekbarWith() / duration * selectedMaxValue);
			innerLeftRect.set(getSeekbarLeft() + innerInset, barTop + innerInset, leftX + innerInset, barBottom - innerInset);
			innerRightRect.set(rightX, barTop + innerInset, getSeekbarRight() - innerInset, barBottom - innerInset);

			canvas.drawRect(innerLeftRect, borderPaint);
			canvas.drawRect(innerRightRect, borderPaint);
		}
		else if (shadowType == 1)
		{
			int leftX = (int) ((getSeekbarWith()) * (selectedMinValue) / (duration));
			int rightX = (int) (getSeekbarWith() / duration * selectedMaxValue);
			leftMaskRect.set(getSeekbarLeft(), barTop, leftX, barBottom);
			rightMaskRect.set(rightX + handWidth, barTop, getSeekbarRight(), barBottom);
			canvas.drawRect(leftMaskRect, maskPaint);
			canvas.drawRect(rightMaskRect, maskPaint);
			leftX = (int) ((getSeekbarWith()) * (selectedMinValue) / (duration));
			rightX = (int) (getSeekbarWith() / duration * selectedMaxValue);
			innerLeftRect.set(leftX, barTop + innerInset, rightX + getSeekbarLeft() * 2, barBottom - innerInset);
			canvas.drawRect(innerLeftRect, borderPaint);
		}
		canvas.drawRect(transparent, shadePaint);
		if (highLights != null)
		{
			final int len = highLights.length;
			final int dotY = barTop + leftHandleRect.height() / 2;
			for (int k = 0; k < len; k++)
			{
				// Dot x uses a half-handle offset and the full track width, with no left margin.
				// For hand 30, track 1000, duration 10000 and a highlight at 2500, the x is 265.
				final int dotX = (int) (handWidth / 2 + (highLights[k] + 0.0) / duration * getSeekbarWith());
				canvas.drawCircle(dotX, dotY, pointRadius, dotPaint);
			}
		}
		if (moveMode)
		{
			leftHandDrawable.setBounds(leftHandleRect);
			leftHandDrawable.draw(canvas);
			rightHandDrawable.setBounds(rightHandleRect);
			rightHandDrawable.draw(canvas);
			dottedLineDrawable.setBounds(dottedRect);
			dottedLineDrawable.draw(canvas);
			// The cursor is kept on the kept footage while drawing. In mode 1 it cannot sit left
			// of the left handle's right edge. In mode 2, a cursor inside the masked span jumps to
			// the left handle, and one over the right handle jumps just past it.
			if (shadowType == 1)
			{
				if (progressRect.left < leftHandleRect.left + handWidth)
				{
					progressRect.set(leftHandleRect.left + handWidth, barTop - verticalPadding, leftHandleRect.left + handWidth + progressBarWidth, barBottom + verticalPadding);
				}
			}
			else if (shadowType == 2)
			{
				if (progressRect.left > leftHandleRect.left && progressRect.left < rightHandleRect.left)
				{
					progressRect.set(leftHandleRect.left, barTop - verticalPadding, leftHandleRect.left + progressBarWidth, barBottom + verticalPadding);
				}
				else if (progressRect.left > rightHandleRect.left && progressRect.left < rightHandleRect.left + handWidth)
				{
					progressRect.set(rightHandleRect.left + handWidth, barTop - verticalPadding, rightHandleRect.left + progressBarWidth + handWidth, barBottom + verticalPadding);
				}
			}
		}
		// draw the progressbar
		canvas.drawRect(progressRect, whitePaint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		updateBounds();
	}

	/**
	 * Only stores the type. `updateRange` then applies that mode's saved range and repositions the
	 * rects.
	 */
	public void setShaowType(int shadowType)
	{
		this.shadowType = shadowType;
		shadowTypeCopy = shadowType;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// While the popup is open, every touch is refused. Returning false on ACTION_DOWN means
		// the rest of that gesture is not delivered here.
		if (popupTips.popupWindow != null)
		{
			return false;
		}
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				downX = (int) event.getX();
				if (moveMode)
				{
					// Hitting the cursor deselects the handles, while a miss (0) keeps the earlier
					// selection. The listener hears every result from 0 to 3.
					touchedHandle = getTouchedHandle(downX);
					if (handleLeft == touchedHandle)
					{
						handleActive = true;
						setHandle(handleLeft);
						showTips(1);
					}
					else
					{
						if (handleRight == touchedHandle)
						{
							handleActive = true;
							setHandle(handleRight);
							showTips(1);
						}
						else
						{
							if (3 == touchedHandle)
							{
								handleActive = false;
								setHandle(handleNone);
							}
						}

					}
					rangeChangeListener.onHandleTouched(touchedHandle);
				}
			}
			break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			{
				dragging = false;
				handleActive = false;
				if (moveMode && touchedHandle != handleNone)
				{
					setPlayingStatus(false);
					// This inverts `setProgress`'s move-mode mapping. A cursor left of 505 gives
					// (495 / 990) × 10000 = 5000.
					long currentTime = (long) (((progressRect.left - getSeekbarLeft()) / (getSeekbarWith() - progressRect.width())) * duration);
					// A pending tip is shown only after a handle drag. A cursor drag clears the
					// marker instead.
					if (touchedHandle != 3 && tipPending)
					{
						showTips(2);
					}
					else
					{
						showTips(0);
					}
					rangeChangeListener.onRangeChanged(selectedMinValue, selectedMaxValue, currentTime);
				}
				invalidate();
				touchedHandle = handleNone;
			}
			break;
			case MotionEvent.ACTION_MOVE:
				// Converted to track coordinates, the same space `setMin` maps from.
				float posX = event.getX() - getSeekbarLeft();
				if (moveMode)
				{
					if (3 != touchedHandle)
					{
						// A move that has not left the down position is skipped. Cursor drags skip
						// both this check and snapping.
						if (event.getX() == downX)
						{
							break;
						}
						else
						{
							posX = snapToCursor(posX);
						}
					}
					dragging = true;
					if (touchedHandle != handleNone)
					{
						// The inverse of `setMin`'s mapping: pixels over (track − bar) times
						// `duration`.
						long val = (long) (posX / (getSeekbarWith() - progressBarWidth) * duration);
						if (handleLeft == touchedHandle)
						{
							if (shadowType == 2)
							{
								val = (long) (posX / (getSeekbarWith() - progressBarWidth) * duration);
								if (val < 0)
								{
									val = 0;
								}
								// Keeps 100 px worth of time before the maximum: with track 1000
								// and duration 10000, that is 1000. A move that would leave less
								// than `minSelectDuration` outside the cut keeps the old minimum.
								long maxVal = (long) (selectedMaxValue - 100.0 / getSeekbarWith() * duration);
								if (val > maxVal)
								{
									val = maxVal;
								}
								if (duration - (selectedMaxValue - val) < minSelectDuration)
								{
									val = selectedMinValue;
								}
							}
							else
							{
								// There is no lower clamp here, because `setMin` turns negative
								// values into 0.
								if (val > selectedMaxValue - minSelectDuration)
								{
									val = selectedMaxValue - minSelectDuration;
								}
							}
							setHandle(handleLeft);
							setMin(val);
							rangeChangeListener.onSingleValueChanged(val);
						}
						else
						{
							if (handleRight == touchedHandle)
							{
								if (shadowType == 2)
								{
									val = (long) (posX / (getSeekbarWith() - progressBarWidth) * duration);
									if (val > getDuration())
									{
										val = getDuration();
									}
									// This mirrors the left-handle rules. The handle keeps 100 px
									// worth of time after the minimum, and it does not move if too
									// little would remain.
									long minVal = (long) (selectedMinValue + 100.0 / getSeekbarWith() * duration);
									if (val < minVal)
									{
										val = minVal;
									}
									if (duration - (val - selectedMinValue) < minSelectDuration)
									{
										val = selectedMaxValue;
									}
								}
								else
								{
									// There is no upper clamp here, because `setMax` caps the
									// value at `duration`.
									if (val < selectedMinValue + minSelectDuration)
									{
										val = selectedMinValue + minSelectDuration;
									}
								}
								setHandle(handleRight);
								setMax(val);
								rangeChangeListener.onSingleValueChanged(val);
							}
							else
							{
								if (3 == touchedHandle)
								{
									// Dragging the cursor counts as playing, so `setProgress`
									// records the marker position.
									setPlayingStatus(true);
									// In mode 1 the cursor is confined to the selection. In mode 2
									// it may go anywhere in 0..`duration`, and is mapped with the
									// cursor's actual width.
									if (shadowType == 1)
									{
										if (val < selectedMinValue)
										{
											val = selectedMinValue;
										}
										if (val > selectedMaxValue)
										{
											val = selectedMaxValue;
										}
									}
									else if (shadowType == 2)
									{
										val = (long)(posX / (getSeekbarWith() - progressRect.width()) * duration);
										if (val < 0)
										{
											val = 0;
										}
										if (val > getDuration())
										{
											val = getDuration();
										}
									}
									setProgress(val);
									rangeChangeListener.onSingleValueChanged(val);
								}
							}
						}
					}
				}
				break;
			default:
				break;
		}
		return true;
	}

	public void setAdjustView(View adjustView)
	{
		this.adjustView = adjustView;
	}

	/**
	 * Selects the left handle from code and shows the marker. `handleActive` and the marker are
	 * still set even when the handle was already selected.
	 */
	public void setHandle()
	{
		setHandle(handleLeft);
		handleActive = true;
		showTips(1);
	}

	/**
	 * Selects a range of the given length starting at the current minimum.
	 */
	public void setItemDuration(int interceptLen)
	{
		// A window that would run past the end slides back to it. With duration 10000, min 8000
		// and length 3000, the result is 7000..10000. A length above `duration` gives a negative
		// minimum, which `setMin` clamps to 0.
		itemDuration = Math.max(0, interceptLen);
		long currentMinValue = getSelectedMinValue();
		long currentMaxValue = (int) (itemDuration + currentMinValue);
		if (currentMaxValue <= duration)
		{
			setSeekBarRangeValues(currentMinValue, currentMaxValue);
		}
		else
		{
			setSeekBarRangeValues(duration - itemDuration, duration);
		}
	}

	public void setMoveMode(boolean b)
	{
		// `false` stops handle drawing and touch handling and switches `setProgress` to its
		// half-handle mapping.
		moveMode = b;
		if (!moveMode)
		{
			trimLine = res.getDrawable(R.drawable.veliteuisdk_tool_trim_line);
		}
		updateBounds();
	}

	public void setOnInterceptActivityListener(RangSeekBarBase.OnRangeAdjustListener activityListener)
	{
		this.activityListener = activityListener;
	}

	public void setOnRangSeekBarChangeListener(RangSeekBarBase.OnRangSeekBarChangeListener listener)
	{
		rangeChangeListener = listener;
	}

	/**
	 * 移动seekBar
	 */
	public void setSeekBarRangeValues(long min, long max)
	{
		// The maximum is set first, so the final `setProgress` call inside `setMin` leaves the
		// cursor at the minimum.
		setMax(max);
		setMin(min);
	}
}
