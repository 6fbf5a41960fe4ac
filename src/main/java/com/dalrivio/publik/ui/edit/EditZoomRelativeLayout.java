/*
 * Turns two-finger pinches into zoom callbacks while leaving single-finger events to the children.
 * Once two pointers are down, interception sends events to onTouchEvent. That method records the
 * finger distance on the second finger down, reports startDistance / distance on moves, and calls
 * onZoomEnd and performClick when a finger lifts.
 */
package com.dalrivio.publik.ui.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class EditZoomRelativeLayout extends RelativeLayout {
    private ZoomListener listener;
    private double startDistance;
    private boolean zooming = false;
    private String tag = "EditZoomRelativeLayout";

    public EditZoomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditZoomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private double getPointerDistance(MotionEvent event) {
        int x = Math.abs((int) event.getX(0) - (int) event.getX(1));
        int y = Math.abs((int) event.getY(0) - (int) event.getY(1));
        return Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claiming two-pointer events here takes them from the children while a pinch is in
        // progress.
        if (ev.getPointerCount() == 2)
            return onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = event.getPointerCount();
        int action = event.getAction();
        if (count == 2 && listener != null) {
            int ac = (action & MotionEvent.ACTION_MASK);
            switch (ac) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Moves are only reported after a second finger down has set startDistance.
                    zooming = true;
                    listener.onZoomStart();
                    startDistance = getPointerDistance(event);

                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    listener.onZoomEnd();
                    zooming = false;
                    performClick();
                    return false;
                case MotionEvent.ACTION_MOVE:
                    double distance = getPointerDistance(event);
                    // Changes of 20 px or less are not reported; the factor is start over current,
                    // so spreading the fingers from 200 to 400 px gives 0.5 and pinching in gives
                    // values above 1.
                    if (Math.abs(startDistance - distance) > 20 && zooming) {
                        double zoom = startDistance / distance;
                        listener.onZoom(zoom);
                    }
                    break;
            }
        }
        // Every event reaching the layout is consumed, single-finger ones included.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public interface ZoomListener {
        void onZoomStart();

        /**
         * 缩放变化了
         */
        void onZoom(double zoom);

        void onZoomEnd();
    }

    public void setListener(ZoomListener listener) {
        this.listener = listener;
    }
}
