/*
 * Singleton that shows the camera preview in a draggable overlay window. init must come first: it
 * stores the application context and window manager, builds 350x622 overlay params at (10,150),
 * and sets the RecordFlags paused flag. show calls createFloatView when drawing overlays is
 * allowed. createFloatView inflates the layout, wires the close, switch and full-screen buttons,
 * attaches CameraRecorder with resultListener, adds the window, and sets the enabled flag. Each
 * preview result resizes the window to the camera ratio and, 500 ms later, clears the paused flag
 * and shows the menu. dismiss releases the camera, clears both flags and removes the window.
 */
package com.sr.uisdk.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.sr.uisdk.ResourceIds;
import com.sr.uisdk.utils.RecordFlags;
import com.alvaza.base.lib.utils.CoreUtils;

public class FloatCameraWindow {
    /**
     * Set by init and never cleared in this class.
     */
    public static boolean isInitialized;
    private static FloatCameraWindow instance;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View floatView;
    private Context appContext;
    /**
     * Only used to post runnables; it runs them on the looper of the thread that creates the
     * singleton.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int what = msg.what;

        }
    };

    private boolean isFullScreen = false;
    private ResultListener resultListener = new ResultListener() {
        @Override
        public void onResult(int size) {
            if (floatView != null) {
                // The size argument is unused; the height is derived from the width. Example: 350
                // / 0.5625 = 622. In full screen the width is MATCH_PARENT (-1), and -1 / 0.5625
                // truncates back to -1.
                layoutParams.height = (int) (layoutParams.width / CameraRecorder.getInstance().getAspectRatio());
                windowManager.updateViewLayout(floatView, layoutParams);
                // Removing any pending run first means repeated results reschedule the single run
                // instead of stacking several.
                handler.removeCallbacks(hideMenuRunnable);
                handler.postDelayed(hideMenuRunnable, 500);
            } else {
                // The window was dismissed before the result arrived, so only the flag needs
                // clearing.
                RecordFlags.getInstance().setPaused(false);
            }
        }
    };
    private Runnable hideMenuRunnable = new Runnable() {
        @Override
        public void run() {
            RecordFlags.getInstance().setPaused(false);
            if (floatView != null) {
                floatView.findViewById(ResourceIds.id.cameraMenuLayout).setVisibility(View.VISIBLE);
            }
        }
    };


    private FloatCameraWindow() {

    }

    public static FloatCameraWindow getInstance() {
        if (instance == null) {
            instance = new FloatCameraWindow();
        }
        return instance;
    }

    private void createFloatView() {
        // Stays set until hideMenuRunnable, resultListener or dismiss clears it, which blocks
        // SdkEntry2.toggleCamera.
        RecordFlags.getInstance().setPaused(true);
        floatView = LayoutInflater.from(appContext).inflate(ResourceIds.layout.float_camera_layout, null);
        RelativeLayout parentLayout = floatView.findViewById(ResourceIds.id.float_camera_parent);
        parentLayout.setOnTouchListener(new DragTouchListener());
        floatView.findViewById(ResourceIds.id.ivCameraClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        floatView.findViewById(ResourceIds.id.ivCameraSwitch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraRecorder.getInstance().switchCamera();
            }
        });
        isFullScreen = false;
        // Params left at MATCH_PARENT by an earlier full-screen session are reset to the small
        // window, in step with isFullScreen above.
        if (layoutParams.width == WindowManager.LayoutParams.MATCH_PARENT) {
            layoutParams.width = 350;
            layoutParams.height = layoutParams.width * 16 / 9;
            layoutParams.x = 10;
            layoutParams.y = 150;
        }
        floatView.findViewById(ResourceIds.id.ivCameraFull).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu stays hidden while the preview restarts; hideMenuRunnable shows it
                // again after the next result.
                floatView.findViewById(ResourceIds.id.cameraMenuLayout).setVisibility(View.GONE);
                if (isFullScreen) {
                    layoutParams.width = 350;
                    layoutParams.height = layoutParams.width * 16 / 9;
                    layoutParams.x = 10;
                    layoutParams.y = 150;
                    floatView.findViewById(ResourceIds.id.cameraMenuLayout).setPadding(0, 0, 0, 0);
                } else {
                    layoutParams.x = 0;
                    layoutParams.y = 0;
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                    int padding = CoreUtils.dpToPixel(10);
                    floatView.findViewById(ResourceIds.id.cameraMenuLayout).setPadding(padding, padding, padding, padding);
                }
                // The camera is released before the window is resized. The preview reset is posted
                // so it runs after this click handling, and isFullScreen flips only then, so
                // dragging still sees the old mode until it does.
                CameraRecorder.getInstance().release();
                windowManager.updateViewLayout(floatView, layoutParams);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CameraRecorder.getInstance().resetPreview();
                        isFullScreen = !isFullScreen;
                    }
                });
            }
        });
        // The recorder gets its context and listener before the window is added.
        CameraRecorder.getInstance().setContext(parentLayout.getContext());
        CameraRecorder.getInstance().attachTo(parentLayout, resultListener);
        windowManager.addView(floatView, layoutParams);
        RecordFlags.getInstance().setEnabled(true);
    }


    public void init(Context context) {
        RecordFlags.getInstance().setPaused(true);
        isInitialized = true;
        appContext = context.getApplicationContext();
        // Taken from the passed context, while the inflater uses the application context.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // Overlays need TYPE_APPLICATION_OVERLAY on O and later; older versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The window takes no key focus, and touches outside it pass to the windows behind.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.width = 350;
        // 350 * 16 / 9 in integer math is 622.
        layoutParams.height = layoutParams.width * 16 / 9;
        layoutParams.x = 10;
        layoutParams.y = 150;
    }

    public void dismiss() {
        CameraRecorder.getInstance().release();
        RecordFlags.getInstance().setEnabled(false);
        RecordFlags.getInstance().setPaused(false);
        // With no window attached, only the camera release and the flag resets take effect.
        if (windowManager != null && floatView != null) {
            windowManager.removeView(floatView);
        }
        floatView = null;
    }

    public void show() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the overlay permission nothing is shown
            if (Settings.canDrawOverlays(appContext)) {
                createFloatView();
            }
        } else {
            createFloatView();
        }
    }

    /**
     * Moves the window by raw screen-coordinate deltas between events and is ignored in full
     * screen. It returns true, so it consumes every touch on the parent layout.
     */
    private class DragTouchListener implements View.OnTouchListener {
        private int lastRawX;
        private int lastRawY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!isFullScreen) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        lastRawX = (int) event.getRawX();
                        lastRawY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int offsetX = (int) event.getRawX() - lastRawX;
                        int offsetY = (int) event.getRawY() - lastRawY;
                        layoutParams.x = layoutParams.x + offsetX;
                        layoutParams.y = layoutParams.y + offsetY;
                        if (windowManager != null && floatView != null) {
                            windowManager.updateViewLayout(floatView, layoutParams);
                        }
                        lastRawX = (int) event.getRawX();
                        lastRawY = (int) event.getRawY();
                        break;
                }
            }
            return true;
        }
    }


}
