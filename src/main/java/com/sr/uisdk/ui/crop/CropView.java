package com.sr.uisdk.ui.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A crop frame over a picture, a video or the screen. The frame lies inside bounds given in view
 * pixels; it is dragged by its inside and sized by its corners, keeping an aspect ratio when one
 * is set. Outside the frame the view is shaded.
 */
public class CropView extends View {
    private final RectF bounds = new RectF();
    private final RectF crop = new RectF();
    private final Paint shadowPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shadowPath = new Path();
    /**
     * Height over width of the frame; 0 means free.
     */
    private float aspect = 0;
    private int rotation = 0;
    private boolean moveOnly = false;
    private boolean showHandles = true;
    private String label;
    private CropListener listener;

    private final float handleSize;
    private final float minSize;
    private static final int TOUCH_NONE = 0, TOUCH_MOVE = 1, TOUCH_LT = 2, TOUCH_RT = 3, TOUCH_LB = 4, TOUCH_RB = 5;
    private int touchMode = TOUCH_NONE;
    private float lastX, lastY;
    private boolean moved;

    public interface CropListener {
        /**
         * A tap that did not change the frame.
         */
        void onCropClick();

        /**
         * The user moved or sized the frame.
         */
        void onCropChanged();
    }

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleSize = 24 * density;
        minSize = 48 * density;
        shadowPaint.setColor(0x99000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStrokeWidth(4 * density);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(14 * density);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the frame and the bounds it must stay in, both in view pixels. An empty frame covers
     * the bounds. rotation is the content's rotation in degrees: at 90 or 270 an aspect ratio set
     * later applies turned by a quarter.
     */
    public void initCrop(RectF cropRect, RectF boundsRect, int rotation) {
        bounds.set(boundsRect);
        this.rotation = rotation;
        if (cropRect == null || cropRect.isEmpty()) {
            crop.set(bounds);
        } else {
            crop.set(cropRect);
            crop.intersect(bounds);
        }
        aspect = 0;
        moveOnly = false;
        invalidate();
    }

    /**
     * The frame in view pixels.
     */
    public RectF getCrop() {
        return new RectF(crop);
    }

    /**
     * The frame as fractions of the bounds (0..1).
     */
    public RectF getCropF() {
        if (bounds.isEmpty()) {
            return new RectF();
        }
        return new RectF((crop.left - bounds.left) / bounds.width(),
                (crop.top - bounds.top) / bounds.height(),
                (crop.right - bounds.left) / bounds.width(),
                (crop.bottom - bounds.top) / bounds.height());
    }

    /**
     * A text shown above the frame; null or empty shows none.
     */
    public void setCropLabel(String label) {
        this.label = label;
        invalidate();
    }

    /**
     * Fixes the frame to width : height, e.g. (1, 0.5625) for 16:9, and makes it the largest such
     * frame centred in the bounds.
     */
    public void setAspectRatio(float width, float height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        aspect = height / width;
        if (rotation % 180 == 90) {
            aspect = 1 / aspect;
        }
        fitAspect();
    }

    public void applySquare() {
        setAspectRatio(1, 1);
    }

    /**
     * Any ratio; the frame stays as it is.
     */
    public void applyFreeCrop() {
        aspect = 0;
        invalidate();
    }

    /**
     * Any ratio, with the frame back over the whole bounds.
     */
    public void applyDefaultCrop() {
        aspect = 0;
        crop.set(bounds);
        invalidate();
    }

    /**
     * true: the frame can only be moved, not sized.
     */
    public void setCanMove(boolean moveOnly) {
        this.moveOnly = moveOnly;
    }

    /**
     * Draws the frame as a plain border, without its corner handles; it can still be moved and
     * sized.
     */
    public void setUnAbleBorder() {
        showHandles = false;
        invalidate();
    }

    public void setOverlayShadowColor(int color) {
        shadowPaint.setColor(color);
        invalidate();
    }

    public void setIcropListener(CropListener listener) {
        this.listener = listener;
    }

    private void fitAspect() {
        if (bounds.isEmpty() || aspect <= 0) {
            return;
        }
        float w = bounds.width();
        float h = w * aspect;
        if (h > bounds.height()) {
            h = bounds.height();
            w = h / aspect;
        }
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        crop.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bounds.isEmpty()) {
            return;
        }
        shadowPath.reset();
        shadowPath.setFillType(Path.FillType.EVEN_ODD);
        shadowPath.addRect(bounds, Path.Direction.CW);
        shadowPath.addRect(crop, Path.Direction.CW);
        canvas.drawPath(shadowPath, shadowPaint);
        canvas.drawRect(crop, borderPaint);
        if (showHandles) {
            float len = handleSize;
            drawCorner(canvas, crop.left, crop.top, len, len);
            drawCorner(canvas, crop.right, crop.top, -len, len);
            drawCorner(canvas, crop.left, crop.bottom, len, -len);
            drawCorner(canvas, crop.right, crop.bottom, -len, -len);
        }
        if (!TextUtils.isEmpty(label)) {
            canvas.drawText(label, crop.centerX(), crop.top - labelPaint.getTextSize() / 2, labelPaint);
        }
    }

    private void drawCorner(Canvas canvas, float x, float y, float dx, float dy) {
        canvas.drawLine(x, y, x + dx, y, handlePaint);
        canvas.drawLine(x, y, x, y + dy, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = findTouchMode(x, y);
                lastX = x;
                lastY = y;
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX;
                float dy = y - lastY;
                lastX = x;
                lastY = y;
                if (touchMode == TOUCH_MOVE) {
                    moveBy(dx, dy);
                } else if (touchMode != TOUCH_NONE) {
                    resizeBy(dx, dy);
                }
                if (dx != 0 || dy != 0) {
                    moved = moved || touchMode != TOUCH_NONE;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    if (moved) {
                        listener.onCropChanged();
                    } else {
                        listener.onCropClick();
                    }
                }
                touchMode = TOUCH_NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchMode = TOUCH_NONE;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private int findTouchMode(float x, float y) {
        if (!moveOnly) {
            boolean left = Math.abs(x - crop.left) < handleSize;
            boolean right = Math.abs(x - crop.right) < handleSize;
            boolean top = Math.abs(y - crop.top) < handleSize;
            boolean bottom = Math.abs(y - crop.bottom) < handleSize;
            if (left && top) {
                return TOUCH_LT;
            } else if (right && top) {
                return TOUCH_RT;
            } else if (left && bottom) {
                return TOUCH_LB;
            } else if (right && bottom) {
                return TOUCH_RB;
            }
        }
        return crop.contains(x, y) ? TOUCH_MOVE : TOUCH_NONE;
    }

    private void moveBy(float dx, float dy) {
        dx = Math.max(bounds.left - crop.left, Math.min(bounds.right - crop.right, dx));
        dy = Math.max(bounds.top - crop.top, Math.min(bounds.bottom - crop.bottom, dy));
        crop.offset(dx, dy);
    }

    /**
     * Moves the touched corner; the opposite corner stays. With an aspect ratio the height follows
     * the width.
     */
    private void resizeBy(float dx, float dy) {
        float left = crop.left, top = crop.top, right = crop.right, bottom = crop.bottom;
        boolean moveLeft = touchMode == TOUCH_LT || touchMode == TOUCH_LB;
        boolean moveTop = touchMode == TOUCH_LT || touchMode == TOUCH_RT;
        if (moveLeft) {
            left = Math.max(bounds.left, Math.min(right - minSize, left + dx));
        } else {
            right = Math.min(bounds.right, Math.max(left + minSize, right + dx));
        }
        if (aspect > 0) {
            float h = (right - left) * aspect;
            if (moveTop) {
                top = bottom - h;
            } else {
                bottom = top + h;
            }
            // A height that leaves the bounds undoes the step.
            if (top < bounds.top || bottom > bounds.bottom || h < minSize) {
                return;
            }
        } else if (moveTop) {
            top = Math.max(bounds.top, Math.min(bottom - minSize, top + dy));
        } else {
            bottom = Math.min(bounds.bottom, Math.max(top + minSize, bottom + dy));
        }
        crop.set(left, top, right, bottom);
    }
}
