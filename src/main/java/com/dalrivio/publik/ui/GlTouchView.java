/*
 * Each touch event goes first to the scale detector and then, unless a pinch is under way, to the
 * gesture detector; after that onTouchEvent tracks swipes itself from the down position. mZooming
 * and mLongPressing are set in the detectors' callbacks and gate the swipe logic, and ACTION_DOWN
 * resets them. The listener and the zoom handler are both optional, and each call checks for null.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.dalrivio.publik.CameraZoomHandler;

/**
 * Transparent view over the camera preview that reads taps, long presses, horizontal swipes and
 * pinches, and passes pinches on to the zoom handler.
 */
public class GlTouchView extends View {
    private TouchListener mListener;
    private CameraZoomHandler mZoomHandler;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private float mDownX;
    private boolean mSwiping;
    private boolean mLongPressing;
    private boolean mZooming;

    public GlTouchView(Context context) {
        this(context, null);
    }

    public GlTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mListener != null)
                    mListener.onSingleTap(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Once a long press fires, later moves are not read as a swipe until the next
                // ACTION_DOWN.
                mLongPressing = true;
                if (mListener != null) {
                    mListener.onLongPressStart();
                    mListener.onLongPress(e);
                }
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mZooming = true;
                if (mListener != null)
                    mListener.onZoomStart();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is the change since the previous event, so a factor of 1.05
                // passes +0.05 and 0.95 passes -0.05.
                double increment = detector.getScaleFactor() - 1;
                if (mZoomHandler != null)
                    mZoomHandler.zoom(increment);
                if (mListener != null) {
                    mListener.onZoomChange(true, increment);
                    mListener.onPinchChange(true, increment);
                }
                return true;
            }
        });
    }

    public void setViewHandler(TouchListener listener) {
        mListener = listener;
    }

    public void setZoomHandler(CameraZoomHandler handler) {
        mZoomHandler = handler;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // While zooming, the gesture detector gets no input, so its tap and long-press callbacks
        // are not fed by a pinch.
        if (!mZooming)
            mGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mSwiping = false;
                mLongPressing = false;
                // These resets run after both detectors have seen the down event, so flags from
                // the previous gesture do not carry into this one.
                mZooming = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mZooming && !mLongPressing && getWidth() > 0) {
                    float dx = event.getX() - mDownX;
                    // A swipe starts once the finger has moved more than a twentieth of the width,
                    // which is 54 px on a 1080 px view.
                    if (!mSwiping && Math.abs(dx) > getWidth() / 20f) {
                        mSwiping = true;
                        if (mListener != null)
                            mListener.onSwipeStart();
                    }
                    if (mSwiping && mListener != null)
                        mListener.onSwipeChange(true, dx / getWidth());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onSwipeEnd is sent only if a swipe started, so taps and long presses don't end
                // one.
                if (mSwiping && mListener != null)
                    mListener.onSwipeEnd();
                mSwiping = false;
                mZooming = false;
                break;
            default:
                break;
        }
        // Returning true keeps this view receiving the rest of every gesture that starts on it.
        return true;
    }

    public interface TouchListener {
        void onSingleTap(MotionEvent e);

        void onLongPressStart();

        void onSwipeStart();

        void onSwipeEnd();

        void onLongPress(MotionEvent e);

        /**
         * @param percentX horizontal move over the view's width, negative to the left
         */
        void onSwipeChange(boolean isCameraSwipe, double percentX);

        void onZoomStart();

        void onZoomChange(boolean isRealMove, double incrementScale);

        void onPinchChange(boolean isRealMove, double incrementScale);
    }
}
