/*
 * Shows the recording controls as system overlay windows. A small floating button (floatWindow) is
 * replaced on tap by a larger square panel (mainWindow) over a full-screen shadow, and tapping the
 * shadow or the panel's center menu shrinks it back to the button. The button and the panel share
 * one LayoutParams object, and currentView records which of them is added to the WindowManager.
 * Recording, paused and progress values are cached in fields and pushed to whichever windows
 * exist, both when they change and after showWindows builds the windows. show sets up
 * windowManager and layoutParams and registers a configuration receiver; hide removes the windows
 * and the receiver.
 */
package com.sr.uisdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.sr.core.RecSdkManager;
import com.sr.uisdk.ResourceIds;
import com.sr.uisdk.api.SdkEntry2;
import com.sr.uisdk.widget.FloatPaintWindow;
import com.sr.uisdk.widget.FloatToolsWindow;
import com.sr.uisdk.widget.FloatWindow;
import com.sr.uisdk.widget.MainSRFloatWindow;
import com.sr.uisdk.widget.ShadowSRFloatWindow;

/**
 * Floating window controller. Overlays a floating button above all other apps via WindowManager,
 * providing recording controls and status info. Supports tap-to-expand and repositioning
 * the floating button on configuration changes.
 *
 * <pre>
 * FloatWindowController.getInstance().show(context);
 * FloatWindowController.getInstance().hide();
 * FloatWindowController.getInstance().setRecording(true);
 * FloatWindowController.getInstance().setPaused(false);
 * FloatWindowController.getInstance().setProgress(30);
 * </pre>
 */
public class FloatWindowController {

    /**
     * Created lazily and not synchronized. The same instance keeps window state across show and
     * hide.
     */
    private static FloatWindowController instance;

    /**
     * Fetched once in init from the application context and kept across hide and show.
     */
    private WindowManager windowManager;
    /**
     * Assigned the static OverlayParams.defaultParams object itself, so every expand and shrink
     * changes its width, height, x and y in place, and the next show starts from those values.
     */
    private WindowManager.LayoutParams layoutParams;
    private Context appContext;
    private boolean shown = false;
    private boolean paused = false;
    /**
     * recording, paused and progress are cached so that windows created later by showWindows can
     * be given the current state.
     */
    private boolean recording;
    /**
     * These defaults are in pixels. show replaces both from dimension resources before any window
     * is laid out.
     */
    private int floatHeight = 70;
    private int floatWidth = 50;
    private int progress = 0;
    /**
     * Either floatWindow or mainWindow while shown, or null; the shadow window is not tracked here
     * and is attached only while the panel is.
     */
    private View currentView;
    private FloatWindow floatWindow;
    private MainSRFloatWindow mainWindow;
    private ShadowSRFloatWindow shadowWindow;
    private FloatToolsWindow toolsWindow;
    private FloatPaintWindow paintWindow;
    private ConfigReceiver configReceiver;

    private FloatWindowController() {
    }

    public static FloatWindowController getInstance() {
        if (instance == null) {
            instance = new FloatWindowController();
        }
        return instance;
    }

    /**
     * Removes the previously attached view first, so at most one of the button and the panel is
     * added with layoutParams. If windowManager is still null, the view is only recorded.
     */
    private void attachView(View view) {
        if (currentView != null && windowManager != null) {
            windowManager.removeViewImmediate(currentView);
            currentView = null;
        }
        currentView = view;
        if (windowManager != null) {
            windowManager.addView(currentView, layoutParams);
        }
    }

    /**
     * Uses the application context, so an Activity passed to show is not kept. The params are
     * configured only on the first call.
     */
    private void init(Context context) {
        appContext = context.getApplicationContext();
        if (windowManager == null) {
            windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        }
        if (layoutParams == null) {
            // Aliases the shared static instance instead of creating a new one.
            layoutParams = OverlayParams.defaultParams;
            OverlayParams.applyOverlayParams(layoutParams);
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
    }

    public void setProgress(int value) {
        this.progress = value;
        syncProgress();
    }

    /**
     * Reverses the expand done in floatWindow's click handler. It removes the shadow and the
     * panel, restores the button size, pins the button to the right edge, and centers it
     * vertically on the panel's old position. It expects the panel to be attached.
     */
    private void shrinkToFloatWindow() {
        if (shadowWindow != null) {
            windowManager.removeViewImmediate(shadowWindow);
        }
        layoutParams.width = floatWidth;
        layoutParams.height = floatHeight;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        layoutParams.x = displayMetrics.widthPixels - layoutParams.width;
        // Shifts y down by half the size difference; for example, a panel 432 px high and a button
        // 70 px high give y += 181.
        layoutParams.y += (mainWindow.getHeight() - layoutParams.height) / 2;
        // currentView is cleared after this explicit removal so that attachView does not try to
        // remove the panel a second time.
        windowManager.removeViewImmediate(mainWindow);
        currentView = null;
        attachView(floatWindow);
    }

    /**
     * Start screen recording via SdkEntry2.
     */
    private void startRecording() {
        // Progress is reset to 0 so that both windows start the new recording from zero.
        SdkEntry2.startRecord(appContext);
        setProgress(0);
    }

    /**
     * Creates the shadow, panel and button only if they are missing. hide drops the button and the
     * panel, so a new show rebuilds those two but reuses the shadow. The method then resets the
     * button position, attaches the button and pushes the cached state.
     */
    private void showWindows() {
        if (shadowWindow == null) {
            shadowWindow = new ShadowSRFloatWindow(appContext.getApplicationContext(), new ShadowSRFloatWindow.ShadowClickListener() {
                @Override
                public void onShadowClick() {
                    shrinkToFloatWindow();
                }
            });
        }
        if (mainWindow == null) {
            mainWindow = new MainSRFloatWindow(appContext.getApplicationContext(), new MainSRFloatWindow.ActionListener() {

                @Override
                public void onToolsClick() {
                    // Collapses the panel back to the button before toggling the tools window.
                    onCenterMenuClick();
                    toggleToolsWindow();
                }

                @Override
                public void onRecordClick() {
                    // While RecordHelper reports a recording, a tap on record only shows a toast
                    // and does not start another recording.
                    if (RecordHelper.getInstance().isRecording()) {
                        Toast.makeText(appContext, appContext.getString(ResourceIds.NotificationIds.sr_record_prepareing), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    startRecording();
                }

                @Override
                public void onCenterMenuClick() {
                    shrinkToFloatWindow();
                }
            }, layoutParams);
        }
        if (floatWindow == null) {
            floatWindow = new FloatWindow(appContext.getApplicationContext(), new FloatWindow.ClickListener() {
                @Override public void onClick() {
                    // Expand path: the button is removed explicitly, and currentView is cleared so
                    // that the later attachView call does not remove it again.
                    windowManager.removeViewImmediate(floatWindow);
                    currentView = null;
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

                    final int screenW = displayMetrics.widthPixels;
                    // The panel side is 40% of the screen width, capped at 480 px; for example,
                    // 1080 gives 432, and 1440 gives 576, which is capped to 480.
                    int length = (int) (screenW * 0.4f);
                    length = Math.min(length, 480);

                    layoutParams.width = length;
                    layoutParams.height = length;
                    layoutParams.x = screenW - length;
                    // Moves up by half of the growth so the panel is centered on the button's old
                    // position; with a 432 px panel and a 70 px button, y drops by 181.
                    layoutParams.y -= (layoutParams.height - floatHeight) / 2;

                    // The shadow gets its own fresh params because the shared layoutParams now
                    // describe the panel; it is added before the panel.
                    WindowManager.LayoutParams shadowLayoutParams = OverlayParams.createOverlayParams();
                    shadowLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    shadowLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                    windowManager.addView(shadowWindow, shadowLayoutParams);
                    attachView(mainWindow);
                }
            }, layoutParams);
        }

        // Reset position to default (right edge, around the vertical center)
        layoutParams.width = floatWidth;
        layoutParams.height = floatHeight;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        layoutParams.x = displayMetrics.widthPixels - layoutParams.width;
        // Places the button's bottom edge at the vertical center; for example, a 2340 px screen
        // and a 70 px button give y = 1100.
        layoutParams.y = displayMetrics.heightPixels / 2 - layoutParams.height;

        attachView(floatWindow);
        shown = true;
        // Brings newly created windows up to date with state that was set while they did not
        // exist.
        syncRecordingState();
        syncPausedState();
        syncProgress();
    }

    /**
     * Creates the tools window lazily. onDismissed clears the reference, so the next call builds a
     * new one.
     */
    private void toggleToolsWindow() {
        if (toolsWindow == null) {
            toolsWindow = new FloatToolsWindow(appContext, new FloatToolsWindow.ToolsListener() {

                @Override
                public void onShotToggled(boolean active) {
                    if (active) {
                        // The shot path comes from MediaFileHelper.getImagePath(), which is null
                        // on API 29 and above.
                        RecSdkManager.takeShot(appContext, MediaFileHelper.getImagePath());
                    }
                }

                @Override
                public void onPaintToggled(boolean active) {
                    // Only activation reaches togglePaintWindow, which flips visibility, so
                    // activating while the paint window is shown hides it.
                    if (active) {
                        togglePaintWindow();
                    }
                }

                @Override
                public void onDismissed() {
                    toolsWindow = null;
                }
            });
        }
        if (toolsWindow.isShown()) {
            toolsWindow.hide();
        } else {
            toolsWindow.show();
        }
    }

    private void togglePaintWindow() {
        if (paintWindow == null) {
            // onClosed clears the reference, so a later toggle creates a new paint window.
            paintWindow = new FloatPaintWindow(appContext, new FloatPaintWindow.CloseListener() {
                @Override public void onClosed() {
                    paintWindow = null;
                }
            });
        }
        if (paintWindow.isShown()) {
            paintWindow.hide();
        } else {
            paintWindow.show();
        }
    }

    /**
     * Show the floating window.
     *
     * @param context the Context to use
     */
    public void show(Context context) {
        // The button width includes the right padding, so pinning the window to the right edge
        // leaves that padding inside the window.
        floatHeight = context.getResources().getDimensionPixelSize(ResourceIds.DimenIds.float_button_height);
        floatWidth =
                context.getResources().getDimensionPixelSize(ResourceIds.DimenIds.float_button_width) + context.getResources().getDimensionPixelSize(ResourceIds.DimenIds.sr_float_padding_right);
        init(context);
        showWindows();
        shown = true;
        // A receiver left by an earlier show with no hide in between is unregistered before being
        // replaced, so only one stays registered.
        if (configReceiver != null) {
            context.getApplicationContext().unregisterReceiver(configReceiver);
        }
        configReceiver = new ConfigReceiver() {
            @Override public void onConfigChanged() {
                if (floatWindow != null && isShown()) {
                    // On a configuration change, only the collapsed button is repositioned; an
                    // expanded panel is left where it is.
                    if (currentView == floatWindow) {
                        floatWindow.resetPosition();
                    }
                }
            }
        };
        context.getApplicationContext().registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    /**
     * Set whether recording is currently in progress.
     *
     * @param recording true if recording is in progress
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
        syncRecordingState();
    }

    /**
     * Set whether recording is currently paused.
     *
     * @param paused true if recording is paused
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        syncPausedState();
    }

    /**
     * @return true if the floating window is currently shown
     */
    public boolean isShown() {
        return shown;
    }

    /**
     * Hide and destroy the floating window.
     */
    public void hide() {
        // The next show rebuilds the button and the panel. shadowWindow, toolsWindow and
        // paintWindow are kept. unregisterReceiver throws if the receiver is not registered, so
        // its failure is caught.
        shown = false;
        if (windowManager != null && currentView != null) {
            // The shadow is attached only while the panel is, so it is removed only in that case.
            if (shadowWindow != null && currentView == mainWindow) {
                windowManager.removeViewImmediate(shadowWindow);
            }
            windowManager.removeViewImmediate(currentView);
            currentView = null;
        }
        // Dropping the button and the panel makes the next showWindows build new ones.
        floatWindow = null;
        mainWindow = null;
        if (configReceiver != null) {
            try {
                appContext.getApplicationContext().unregisterReceiver(configReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            configReceiver = null;
        }
    }

    /**
     * Collapse the expanded window back to the floating button if it is currently expanded.
     */
    public void refreshLayout() {
        // Acts only while the panel is attached; when the button is attached or nothing is shown,
        // the call does nothing.
        if (shown && windowManager != null && currentView != null) {
            if (floatWindow != currentView) {
                shrinkToFloatWindow();
            }
        }
    }

    /**
     * Hide the paint window if currently shown.
     */
    public void hidePaintWindow() {
        if (paintWindow != null && paintWindow.isShown()) {
            paintWindow.hide();
        }
    }

    /**
     * Each sync method updates only the windows that exist, so it can run before show or after
     * hide without effect and the value is applied later by showWindows.
     */
    private void syncRecordingState() {
        if (mainWindow != null) {
            mainWindow.setRecording(recording);
        }
        if (floatWindow != null) {
            floatWindow.setRecording(recording);
        }
    }

    private void syncPausedState() {
        if (mainWindow != null) {
            mainWindow.setPaused(paused);
        }
        if (floatWindow != null) {
            floatWindow.setPaused(paused);
        }
    }

    private void syncProgress() {
        if (mainWindow != null) {
            mainWindow.setProgress(progress);
        }
        if (floatWindow != null) {
            floatWindow.setProgress(progress);
        }
    }

}
