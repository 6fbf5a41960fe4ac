/*
 * Draws the picture through one matrix built from two parts. baseMatrix fits the picture centred
 * in the view, and suppMatrix holds the user's zoom and pan in view pixels. Gestures and setScale
 * change only suppMatrix. applyMatrix then sets drawMatrix to baseMatrix followed by suppMatrix
 * and installs it. Because suppMatrix is only ever scaled and translated, never rotated, its x
 * scale is the current zoom.
 */
package com.dalrivio.publik.picture.photoview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its picture and lets the user zoom (pinch, double tap) and pan it. The
 * scale is relative to the fitted picture, between the minimum scale and 3.
 */
public class PhotoView extends ImageView {
    private static final float MAX_SCALE = 3f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    /**
     * Holds the last installed matrix, which getDisplayRect uses to map the picture's bounds.
     */
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float minScale = 1f;
    private boolean zoomable = true;
    private OnViewTapListener viewTapListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX is required, or the image view would ignore the matrix that applyMatrix installs.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The step is clamped so the zoom stays in range. For example, at zoom 2.5 a pinch
                // factor of 1.5 would give 3.75. The target is clamped to 3, so the factor applied
                // becomes 3 / 2.5 = 1.2.
                float target = Math.max(minScale, Math.min(MAX_SCALE, getScale() * factor));
                factor = target / getScale();
                // Scaling about the pinch focus keeps the point under the fingers still.
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning is ignored during a pinch, so the two gestures don't both move the
                // picture.
                if (!zoomable || scaleDetector.isInProgress()) {
                    return false;
                }
                // The scroll distance is the previous position minus the current one, so it is
                // negated to make the picture follow the finger.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) {
                    viewTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!zoomable) {
                    return false;
                }
                // Toggles the zoom: below 2 it zooms to 2, otherwise back to 1. For example, from
                // 2.5 it goes to 1, and setScale still clamps the target.
                setScale(getScale() < 2f ? 2f : 1f, true);
                return true;
            }
        });
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        // Turning zoom off also drops any zoom and pan, returning the picture to its fitted place.
        if (!zoomable) {
            suppMatrix.reset();
            applyMatrix();
        }
    }

    public void setMinimumScale(float minimumScale) {
        // Only bounds later pinches and setScale calls. The current zoom is not changed here.
        minScale = minimumScale;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    /**
     * The current zoom, 1 being the fitted picture.
     */
    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Zooms about the view's center; animate eases there over 200 ms.
     */
    public void setScale(float scale, boolean animate) {
        // Clamped to the range, so a request of 5 zooms to 3.
        final float target = Math.max(minScale, Math.min(MAX_SCALE, scale));
        if (!animate) {
            zoomTo(target);
            return;
        }
        // Animates from the current zoom, so calling it mid-gesture continues smoothly from where
        // the picture is.
        ValueAnimator animator = ValueAnimator.ofFloat(getScale(), target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                zoomTo((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void zoomTo(float scale) {
        // The factor is relative because postScale multiplies the existing scale. For example,
        // going from 2 to 3 posts 1.5.
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, getWidth() / 2f, getHeight() / 2f);
        // An exact zoom of 1 also clears any leftover pan, so the picture returns to its fitted,
        // centred place.
        if (scale == 1f) {
            suppMatrix.reset();
        }
        applyMatrix();
    }

    /**
     * Where the picture is drawn, in the view's pixels; empty without a picture.
     */
    public RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            displayRect.setEmpty();
        } else {
            displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(displayRect);
        }
        // Returns a new rectangle, so callers can't change the field that is reused on each call.
        return new RectF(displayRect);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (suppMatrix == null) {
            // Called from the base constructor; the fields are not set up yet.
            return;
        }
        // A new picture always starts unzoomed and refitted.
        suppMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the fit is recomputed on resize; the user's zoom and pan are kept.
        updateBaseMatrix();
    }

    /**
     * Fits the picture in the view, centered.
     */
    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        baseMatrix.reset();
        // With no picture or a zero size, the base stays the identity rather than dividing by
        // zero.
        if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // CENTER scales uniformly and centres the picture. For example, a 400x200 picture in a
            // 200x200 view is scaled by 0.5 and drawn 200x100, 50 pixels down.
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        // postConcat applies suppMatrix after the fit, so the pinch focus and pan work in view
        // pixels.
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector is always fed, so single taps reach the listener even when zoom is
        // off. The scale detector is fed only while zooming is allowed.
        boolean handled = gestureDetector.onTouchEvent(event);
        if (zoomable) {
            handled |= scaleDetector.onTouchEvent(event);
        }
        return handled || super.onTouchEvent(event);
    }
}
