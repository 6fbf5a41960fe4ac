package com.dalrivio.lite.demo.cliputil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A picture under a fixed clip frame of a given aspect: the picture is moved with one finger and
 * zoomed with two, and always covers the frame. clip() cuts out what lies under the frame.
 */
public class ClipImageView extends AppCompatImageView {
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final Rect clipBorder = new Rect();
    private final Paint shadowPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shadowPath = new Path();
    private final ScaleGestureDetector scaleDetector;
    private float aspectX = 1;
    private float aspectY = 1;
    private int maxOutputWidth = 0;
    private String tip;
    private float lastX, lastY;
    private boolean dragging;
    private ZoomImageListener zoomListener;

    public interface ZoomImageListener {
        /**
         * The user starts moving or zooming the picture.
         */
        void onZoom();

        /**
         * The view was laid out again: the picture's rect and the clip frame, in view pixels.
         */
        void onResize(RectF backgroundRect, Rect videoRect);
    }

    public ClipImageView(Context context) {
        this(context, null);
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        float density = getResources().getDisplayMetrics().density;
        shadowPaint.setColor(0x99000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(density);
        tipPaint.setColor(Color.WHITE);
        tipPaint.setTextSize(14 * density);
        tipPaint.setTextAlign(Paint.Align.CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (zoomListener != null) {
                    zoomListener.onZoom();
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                fitToBorder();
                return true;
            }
        });
    }

    public void setZoomImglister(ZoomImageListener listener) {
        zoomListener = listener;
    }

    /**
     * The frame's aspect, width : height.
     */
    public void setAspect(float x, float y) {
        if (x <= 0 || y <= 0) {
            return;
        }
        aspectX = x;
        aspectY = y;
        updateBorder();
        resetMatrix();
    }

    public void setTip(String tip) {
        this.tip = tip;
        invalidate();
    }

    /**
     * The widest output of clip(), 0 for no limit.
     */
    public void setMaxOutputWidth(int width) {
        maxOutputWidth = width;
    }

    public Rect getClipBorder() {
        return new Rect(clipBorder);
    }

    /**
     * The picture's rect in view pixels, empty without a picture.
     */
    public RectF getMatrixRectF() {
        Drawable d = getDrawable();
        RectF rect = new RectF();
        if (d != null) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
        }
        return rect;
    }

    public float[] getClipMatrixValues() {
        matrix.getValues(values);
        return values.clone();
    }

    /**
     * The part of the picture under the frame, at most maxOutputWidth wide.
     */
    public Bitmap clip() {
        Drawable d = getDrawable();
        if (d == null || clipBorder.isEmpty()) {
            return null;
        }
        float scale = 1;
        if (maxOutputWidth > 0) {
            matrix.getValues(values);
            // Output at the picture's own resolution, limited to maxOutputWidth.
            float pictureWidth = clipBorder.width() / values[Matrix.MSCALE_X];
            scale = Math.min(pictureWidth, maxOutputWidth) / clipBorder.width();
        }
        int w = Math.max(1, Math.round(clipBorder.width() * scale));
        int h = Math.max(1, Math.round(clipBorder.height() * scale));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.scale(scale, scale);
        canvas.translate(-clipBorder.left, -clipBorder.top);
        canvas.concat(matrix);
        d.draw(canvas);
        return out;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBorder();
        resetMatrix();
        if (zoomListener != null) {
            zoomListener.onResize(getMatrixRectF(), getClipBorder());
        }
    }

    private void updateBorder() {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        float bw = w;
        float bh = bw * aspectY / aspectX;
        if (bh > h) {
            bh = h;
            bw = bh * aspectX / aspectY;
        }
        int left = Math.round((w - bw) / 2);
        int top = Math.round((h - bh) / 2);
        clipBorder.set(left, top, left + Math.round(bw), top + Math.round(bh));
        invalidate();
    }

    /**
     * The picture centred, at the smallest scale that covers the frame.
     */
    private void resetMatrix() {
        Drawable d = getDrawable();
        matrix.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && !clipBorder.isEmpty()) {
            float scale = Math.max(clipBorder.width() / (float) d.getIntrinsicWidth(),
                    clipBorder.height() / (float) d.getIntrinsicHeight());
            matrix.postScale(scale, scale);
            matrix.postTranslate(clipBorder.centerX() - d.getIntrinsicWidth() * scale / 2,
                    clipBorder.centerY() - d.getIntrinsicHeight() * scale / 2);
        }
        setImageMatrix(matrix);
    }

    /**
     * Keeps the picture over the whole frame.
     */
    private void fitToBorder() {
        RectF rect = getMatrixRectF();
        if (rect.isEmpty()) {
            return;
        }
        if (rect.width() < clipBorder.width() || rect.height() < clipBorder.height()) {
            float scale = Math.max(clipBorder.width() / rect.width(), clipBorder.height() / rect.height());
            matrix.postScale(scale, scale, clipBorder.centerX(), clipBorder.centerY());
            rect = getMatrixRectF();
        }
        float dx = 0, dy = 0;
        if (rect.left > clipBorder.left) {
            dx = clipBorder.left - rect.left;
        } else if (rect.right < clipBorder.right) {
            dx = clipBorder.right - rect.right;
        }
        if (rect.top > clipBorder.top) {
            dy = clipBorder.top - rect.top;
        } else if (rect.bottom < clipBorder.bottom) {
            dy = clipBorder.bottom - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    if (!dragging && zoomListener != null) {
                        zoomListener.onZoom();
                    }
                    dragging = true;
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    fitToBorder();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays leads the next move.
                int stay = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stay);
                lastY = event.getY(stay);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (clipBorder.isEmpty()) {
            return;
        }
        shadowPath.reset();
        shadowPath.setFillType(Path.FillType.EVEN_ODD);
        shadowPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        shadowPath.addRect(new RectF(clipBorder), Path.Direction.CW);
        canvas.drawPath(shadowPath, shadowPaint);
        canvas.drawRect(clipBorder, borderPaint);
        if (!TextUtils.isEmpty(tip)) {
            canvas.drawText(tip, clipBorder.centerX(), clipBorder.bottom + tipPaint.getTextSize() * 1.5f, tipPaint);
        }
    }
}
