/*
 * Shows a magnifier ring that samples pixels from a bitmap drawn rotated inside the view.
 * setOriginalDrawable must be called before any touch, because onTouchEvent reads the bitmap's
 * size directly; it stores the bitmap, the rotation pivot, the top-left offset and the rotation.
 * Each touch maps the finger back into the bitmap, reads and reports that pixel, and places the
 * ring on the clamped point. A handler message hides the ring a second after the finger lifts.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

public class ColorpickerView extends View {
	private int pickedColor = 0xFFFFFFFF;
	private Paint crossPaint, strokePaint;
	private float centerX, centerY;
	private OnColorPickListener listener;
	private Bitmap bitmap;
	private Paint circlePaint;
	private float[] rotationPivot;
	private Matrix rotateMatrix;
	private Point indicatorPoint;
	private float rotation = 0;
	private boolean magnifierVisible = true; //放大镜可见

	private int getPixelAt(int x, int y) {
		if (bitmap != null) {
			return bitmap.getPixel(x, y);
		}
		return 0;
	}

	/**
	 * ACTION_DOWN removes the pending hide and ACTION_UP reposts it, so only the latest lift hides
	 * the ring.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0X2D) {
				magnifierVisible = false;
				invalidate();
			}
			return false;
		}
	});


	public ColorpickerView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public ColorpickerView(Context context, @Nullable AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}

	private void initPaints() {
		crossPaint = new Paint();
		crossPaint.setAntiAlias(true);
		crossPaint.setStrokeWidth(2);
		crossPaint.setColor(0xFF000000);

		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor((0xFFFFFFFF));

		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		rotationPivot = new float[2];
		indicatorPoint = new Point();
		rotateMatrix = new Matrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap != null && magnifierVisible) {
			circlePaint.setColor(pickedColor);
			// A radius-150 disc in the picked colour, then a radius-120 disc with DST_OUT, which
			// clears what is on the canvas beneath it, leaves a 30-pixel ring; the xfermode is
			// reset before the outlines are drawn.
			canvas.drawCircle(indicatorPoint.x, indicatorPoint.y, 150,
					circlePaint);
			circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			canvas.drawCircle(indicatorPoint.x, indicatorPoint.y, 120,
					circlePaint);
			circlePaint.setXfermode(null);
			canvas.drawCircle(indicatorPoint.x, indicatorPoint.y, 150,
					strokePaint);
			canvas.drawCircle(indicatorPoint.x, indicatorPoint.y, 120,
					strokePaint);
			// Four 30-pixel ticks start 10 pixels out from the centre, leaving a gap at the
			// sampled point.
			canvas.drawLine(indicatorPoint.x, indicatorPoint.y - 10,
					indicatorPoint.x, indicatorPoint.y - 10 - 30, crossPaint);
			canvas.drawLine(indicatorPoint.x, indicatorPoint.y + 10,
					indicatorPoint.x, indicatorPoint.y + 10 + 30, crossPaint);
			canvas.drawLine(indicatorPoint.x + 10, indicatorPoint.y,
					indicatorPoint.x + 10 + 30, indicatorPoint.y, crossPaint);
			canvas.drawLine(indicatorPoint.x - 10, indicatorPoint.y,
					indicatorPoint.x - 10 - 30, indicatorPoint.y, crossPaint);
		}
	}

	public void release() {
		handler.removeCallbacksAndMessages(null);
		if (null != bitmap && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		rotateMatrix.reset();
		rotateMatrix.setRotate(-rotation, rotationPivot[0], rotationPivot[1]);

		float[] mappedPoints = new float[] { x, y };
		float[] points = new float[2];
		rotateMatrix.mapPoints(points, mappedPoints);

		// The point is first un-rotated by -rotation about the pivot. It is then offset by the
		// image's top-left without scaling, so one view pixel is one bitmap pixel. Finally it is
		// clamped, so a drag off the image reads the nearest edge pixel.
		int bitmapX = (int) Math.max(0, Math.min(bitmap.getWidth() - 1,
				points[0] - centerX));
		int bitmapY = (int) Math.max(0, Math.min(bitmap.getHeight() - 1,
				points[1] - centerY));
		pickedColor = getPixelAt(bitmapX, bitmapY);

		// The clamped point is rotated back so the ring stays on the image.
		x = (int) (bitmapX + centerX);
		y = (int) (bitmapY + centerY);
		mappedPoints = new float[] { x, y };

		rotateMatrix.reset();
		rotateMatrix.setRotate(rotation, rotationPivot[0], rotationPivot[1]);
		rotateMatrix.mapPoints(points, mappedPoints);
		indicatorPoint.set((int) points[0], (int) points[1]);
		if (listener != null) {
			listener.onColorPicked(pickedColor);
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			handler.removeMessages(0X2D);
			handler.sendEmptyMessageDelayed(0X2D, 1000L);
		} else {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				handler.removeMessages(0X2D);
				magnifierVisible = true;
			}
		}
		invalidate();
		return true;
	}

	public void setListener(OnColorPickListener listener) {
		magnifierVisible = true;
		this.listener = listener;
	}

	public interface OnColorPickListener {
		void onColorPicked(int pickedColor);
	}

	public void setOriginalDrawable(Bitmap drawable, float degree,
			RectF bounds, int showWidth, int showHeight) {
		if ((null == drawable) || drawable.isRecycled()) {
			return;
		}
		bitmap = Bitmap.createBitmap(drawable);
		// bounds is read as fractions of the shown size: bounds.left 0.1 with showWidth 1000 gives
		// centerX 100.
		rotationPivot[0] = bounds.centerX() * showWidth;
		rotationPivot[1] = bounds.centerY() * showHeight;
		indicatorPoint.set((int) rotationPivot[0], (int) rotationPivot[1]);

		centerX = bounds.left * showWidth;
		centerY = bounds.top * showHeight;

		// degree is brought into [0, 360) and taken from 360: -90 gives 270 and thus rotation 90,
		// while 0 gives 360, a full turn.
		rotation = 360 - (degree % 360f + 360f) % 360f;
		invalidate();
	}
}
