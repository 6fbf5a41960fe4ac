/*
 * Draws a floating recording control panel in a system window, with buttons for tools, record or
 * pause, camera, and home or stop. The panel can be dragged by touch. Button clicks either go to
 * the ActionListener or call SdkEntry2 directly, depending on the recording and paused flags.
 * Those flags are set only from outside, through setRecording and setPaused, plus the stop branch
 * of the home button. updateViews then swaps icons and shows either the duration text or the cover
 * image. Dragging moves the window by changing the caller's LayoutParams. A release near the press
 * point opens the center menu.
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
import com.sr.uisdk.api.LocaleHelper;
import com.sr.uisdk.api.SdkEntry2;

public class MainSRFloatWindow extends LinearLayout {
    /**
     * Press position in screen coordinates, minus the status bar. It is compared at release to
     * detect a tap.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Finger offset inside the panel at press time. It keeps the grabbed point under the finger
     * while dragging.
     */
    private  float downX, downY;
    private float rawX, rawY;
    /**
     * Tap tolerance in pixels on each axis.
     */
    private final int touchSlop = 10;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ImageView recordImage;
    private ImageView homeImage;
    private ImageView coverImage;
    private TextView durationText;
    private Context context;
    private ActionListener listener;
    private boolean recording = false;
    private boolean paused = false;

    public MainSRFloatWindow(Context context, ActionListener listener, WindowManager.LayoutParams layoutParams) {
        super(context);
        // Views are inflated with the locale-wrapped context, and SdkEntry2 calls use it too. The
        // window manager comes from the original context.
        Context localizedContext = LocaleHelper.wrapContext(context, LocaleHelper.getLanguage(context));
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.layoutParams = layoutParams;
        this.context = localizedContext;
        this.listener = listener;
        initViews();
    }

    private void initViews() {
        // Only four buttons get the shared click listener here.
        View view = LayoutInflater.from(context).inflate(ResourceIds.layout.float_main_screen_capture_window_layout, null);
        view.findViewById(ResourceIds.id.float_tools).setOnClickListener(clickListener);
        view.findViewById(ResourceIds.id.float_sr_record).setOnClickListener(clickListener);
        view.findViewById(ResourceIds.id.float_camera).setOnClickListener(clickListener);
        view.findViewById(ResourceIds.id.float_back_home).setOnClickListener(clickListener);
        coverImage = view.findViewById(ResourceIds.id.flCover);
        recordImage = view.findViewById(ResourceIds.id.ivSRRecord);
        homeImage = view.findViewById(ResourceIds.id.ivHome);
        durationText = view.findViewById(ResourceIds.id.tvFloatDuration);

        addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Field initializers run before the constructor body, so this listener is already set when
     * initViews attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == ResourceIds.id.float_tools) {
                listener.onToolsClick();
            } else if (viewId == ResourceIds.id.float_sr_record) {
                // While recording, the record button toggles pause or resume through SdkEntry2.
                // The local paused flag is not changed here; the icon only changes once setPaused
                // is called.
                if (recording) {
                    if (paused)
                        SdkEntry2.resumeRecording(context);
                    else
                        SdkEntry2.pauseRecording(context);
                } else {
                    // When not recording, the decision to start is left to the listener.
                    listener.onRecordClick();
                }
            } else if (viewId == ResourceIds.id.float_centerMenu) {
                notifyCenterMenu();
            } else if (viewId == ResourceIds.id.float_camera) {
                SdkEntry2.toggleCamera(context);
            } else if (viewId == ResourceIds.id.float_back_home) {
                // While recording, this button stops the recording and resets the panel at once;
                // otherwise it opens the center menu and starts a screen record.
                if (recording) {
                    SdkEntry2.stopRecording(context);
                    setRecording(false);
                } else {
                    notifyCenterMenu();
                    SdkEntry2.startScreenRecord(context);
                }
            }
        }
    };

    private void notifyCenterMenu() {
        listener.onCenterMenuClick();
    }

    /**
     * Recording shows the duration and a stop icon on the home button. The record icon shows
     * resume if paused and pause otherwise. Idle restores the home and record icons and the cover.
     */
    private void updateViews() {
        if (recording) {
            durationText.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.GONE);
            homeImage.setImageResource(ResourceIds.drawable.sr_float_stop);
            if (paused) {
                recordImage.setImageResource(ResourceIds.drawable.sr_float_resume);
            } else {
                recordImage.setImageResource(ResourceIds.drawable.sr_float_pause);
            }
        } else {
            homeImage.setImageResource(ResourceIds.drawable.sr_float_home);
            recordImage.setImageResource(ResourceIds.drawable.float_ver_rec);
            durationText.setVisibility(View.GONE);
            coverImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The window origin is the finger position minus the grab offset. For example, rawY 800 and
     * downY 40 give y = 760.
     */
    private void moveWindow() {
        layoutParams.x = (int) (rawX - downX);
        layoutParams.y = (int) (rawY - downY);
        windowManager.updateViewLayout(MainSRFloatWindow.this, layoutParams);
    }

    /**
     * Snaps to the right edge at screen width minus the measured width, for example 1080 − 200 =
     * 880. It keeps the y of the release point.
     */
    private void snapToEdge() {
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        layoutParams.x = dm.widthPixels - getWidth();
        layoutParams.y = (int) (rawY - downY);
        windowManager.updateViewLayout(MainSRFloatWindow.this, layoutParams);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The top of the visible frame is the status bar height when one is shown. It is taken off
        // raw Y.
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
                // Less than 10 px of movement on both axes counts as a tap, which opens the center
                // menu. The snap above has already run.
                if (Math.abs(rawX - downRawX) < touchSlop && Math.abs(rawY - downRawY) < touchSlop) {
                    notifyCenterMenu();
                }
                break;
            default:
                break;
        }
        // Returning true keeps the whole gesture coming to this panel.
        return true;
    }

    public void setPaused(boolean isPaused) {
        this.paused = isPaused;
        updateViews();
    }

    /**
     * Shows the duration text again if it is hidden during a recording, then writes the formatted
     * time.
     */
    public void setProgress(int progress) {
        if (durationText != null) {
            if (recording && durationText.getVisibility() != View.VISIBLE){
                durationText.setVisibility(View.VISIBLE);
                coverImage.setVisibility(View.GONE);
            }
            durationText.setText(TimeFormatter.formatTime(progress, false, true, false, true));
        }
    }

    /**
     * Any change of recording state resets paused to false before the views are refreshed.
     */
    public void setRecording(boolean isRecording) {
        this.recording = isRecording;
        this.paused = false;
        updateViews();
    }

    public interface ActionListener {
        void onToolsClick();
        void onRecordClick();
        void onCenterMenuClick();
    }
}
