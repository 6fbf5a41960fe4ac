/*
 * Shows a draggable floating button in a system window: it shows a cover image when idle and a
 * running duration text while recording. Touch events move the window by changing the shared
 * WindowManager.LayoutParams and calling updateViewLayout. On release the window snaps to the
 * right screen edge. A release close to the press point counts as a tap and goes to the
 * ClickListener. Callers drive the display through setRecording, setPaused and setProgress.
 */
package com.sr.uisdk.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sr.core.TimeFormatter;
import com.sr.uisdk.ResourceIds;

public class FloatWindow extends LinearLayout {
    /**
     * Finger screen position at ACTION_DOWN, after the status bar offset. It is compared with the
     * release position to tell a tap from a drag.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Finger offset inside this view at ACTION_DOWN. Drags subtract it so the grabbed point stays
     * under the finger.
     */
    private  float downX, downY;
    private float rawX, rawY;
    /**
     * Maximum movement in pixels, on each axis, for a press and release to still count as a tap.
     */
    private final int touchSlop = 10;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private TextView durationText;
    private ImageView coverView;
    private Context context;
    private ClickListener listener;
    /**
     * Chooses which child is shown: the duration text while true, the cover image while false.
     */
    private boolean recording = false;
    private boolean paused = false;

    public FloatWindow(Context context, ClickListener clickListener, WindowManager.LayoutParams layoutParams) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.layoutParams = layoutParams;
        this.context = context;
        this.listener = clickListener;
        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(context).inflate(ResourceIds.layout.float_main_button_layout, null);
        durationText = view.findViewById(ResourceIds.id.tvFloatDuration);
        coverView = view.findViewById(ResourceIds.id.flCover);

        addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void updateVisibility() {
        if (recording) {
            durationText.setVisibility(View.VISIBLE);
            coverView.setVisibility(View.GONE);
        } else {
            durationText.setVisibility(View.GONE);
            coverView.setVisibility(View.VISIBLE);
        }
    }

    private void notifyClick() {
        listener.onClick();
    }

    /**
     * Puts the window origin at the finger position minus the grab offset. For example, rawX 500
     * and downX 20 give x = 480. The params object is the one passed in by the caller, so the
     * caller sees the new position.
     */
    private void moveWindow() {
        layoutParams.x = (int) (rawX - downX);
        layoutParams.y = (int) (rawY - downY);
        windowManager.updateViewLayout(FloatWindow.this, layoutParams);
    }

    /**
     * Always snaps to the right edge, keeping the dragged y. For example, a 1080 px wide screen
     * and a 150 px wide view give x = 930. It also runs on a tap, since ACTION_UP always calls it.
     */
    private void snapToEdge() {
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        layoutParams.x = dm.widthPixels - getWidth();
        layoutParams.y = (int) (rawY - downY);
        windowManager.updateViewLayout(FloatWindow.this, layoutParams);
    }

    /**
     * Places the window at the right edge and half a screen height minus its own height. It uses
     * the layout params size rather than the measured size. For example, with width 1080, height
     * 2400 and params 150×150, the result is x = 930 and y = 1050.
     */
    public void resetPosition() {
        if (windowManager != null) {
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(dm);
            layoutParams.x = dm.widthPixels - layoutParams.width;
            layoutParams.y = dm.heightPixels / 2 - layoutParams.height;

            // updateViewLayout throws when this view is not currently added to the window manager.
            // The exception is only printed, and the params keep the new values for the next time
            // it is added.
            try {
                windowManager.updateViewLayout(FloatWindow.this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw Y is reduced by the top of the visible display frame, which is the status bar height
        // when one is shown.
        int statusBarHeight = 0;
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        statusBarHeight = frame.top;
        rawX = event.getRawX();
        rawY = event.getRawY() - statusBarHeight;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downRawX = rawX;
                downRawY = rawY;
                break;
            case MotionEvent.ACTION_MOVE:
                moveWindow();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                snapToEdge();
                // Tap test: less than 10 px of movement on both axes between press and release.
                if (Math.abs(rawX - downRawX) < touchSlop && Math.abs(rawY - downRawY) < touchSlop) {
                    notifyClick();
                }
                break;
            default:
                break;
        }
        // Consuming every event, including ACTION_DOWN, keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    public void setPaused(boolean isPaused) {
        this.paused = isPaused;
        updateVisibility();
    }

    /**
     * If recording is on but the text is hidden, the text is shown again before it is updated. The
     * text is updated only when the duration view exists.
     */
    public void setProgress(int progress) {
        if (durationText != null) {
            if (recording && durationText.getVisibility() != View.VISIBLE){
                durationText.setVisibility(View.VISIBLE);
                coverView.setVisibility(View.GONE);
            }
            durationText.setText(TimeFormatter.formatTime(progress, false, true, false, true));
        }
    }

    /**
     * Starting or stopping a recording always clears the paused state.
     */
    public void setRecording(boolean isRecording) {
        this.recording = isRecording;
        this.paused = false;
        updateVisibility();
    }

    public interface ClickListener {

        void onClick();
    }
}
