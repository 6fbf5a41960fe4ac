/*
 * Tracks the soft keyboard for a subtitle editing panel and switches the layout and radio
 * selection to match. Each layout pass subtracts the visible window frame from the root height
 * taken at construction, using the frame's height in full screen and its bottom otherwise. A gap
 * over 300 px counts as open. Opening shows panelView and hides hideView. If the panel sits below
 * the computed top, it also remembers the checked button, checks the input button, lifts
 * targetView and reports true. Closing, or restoreLayout, re-checks the saved button, reports
 * false and returns targetView to its stored Y.
 */
package com.dalrivio.publik.listener;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import com.dalrivio.publik.R;

public class SubtitleKeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final int threshold = 300;
    private boolean keyboardShown = false;
    private Rect anchorRect = new Rect();
    private Rect windowRect = new Rect();
    private View hideView;
    private View anchorView;
    private View targetView;
    private View panelView;
    private int restoreY = 0;
    private RadioGroup radioGroup;
    private int inputHeight;
    private int rootHeight;
    private boolean fullScreen = false;
    private int inputMarginHeight;
    private int pendingCheckedId;
    private KeyboardStateListener callback;
    private boolean restoreEnabled = true;

    public SubtitleKeyboardListener(@NonNull View anchorView, @NonNull View targetView,
                                    @NonNull View panelView, View hideView,
                                    RadioGroup group, boolean fullScreen,
                                    KeyboardStateListener callback) {
        this.anchorView = anchorView;
        this.callback = callback;
        this.targetView = targetView;
        anchorView.getGlobalVisibleRect(anchorRect);
        this.panelView = panelView;
        keyboardShown = false;
        inputHeight = anchorView.getResources().getDimensionPixelSize(R.dimen.input_edit_parent_height);
        inputMarginHeight = anchorView.getResources().getDimensionPixelSize(R.dimen.input_edit_parent_height);
        // Root height and restoreY are read only once, here, so the views must already be laid
        // out, and later size changes are not picked up.
        rootHeight = anchorView.getRootView().getHeight();
        anchorView.getWindowVisibleDisplayFrame(windowRect);
        this.fullScreen = fullScreen;
        final int toolbarHeight = targetView.getHeight();
        // Example: in full screen, a visible frame 2000 px tall and a 150 px toolbar give restoreY
        // 1850.
        restoreY = (this.fullScreen ? windowRect.height() : windowRect.bottom) - toolbarHeight;
        this.hideView = hideView;
        this.radioGroup = group;
    }

    private void restoreSelection() {
        // pendingCheckedId holds the button that was checked when the keyboard opened. The input
        // button is swapped for the style button, so closing the keyboard never leaves input
        // selected.
        if (pendingCheckedId != -1 && restoreEnabled) {
            if (pendingCheckedId == R.id.subtitle_input) {
                pendingCheckedId = R.id.subtitle_style;
            }
            if (callback != null)
                callback.onKeyboardStateChanged(false);
            try {
                View view = radioGroup.findViewById(pendingCheckedId);
                if (view instanceof RadioButton) {
                    ((RadioButton) view).setChecked(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setRestoreEnabled(boolean restoreEnabled) {
        this.restoreEnabled = restoreEnabled;
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    public void restoreLayout() {
        if (restoreY > 0) {
            if (hideView != null) {
                hideView.setVisibility(View.VISIBLE);
            }
            panelView.setVisibility(View.GONE);
            if (targetView != null) {
                restoreSelection();
                targetView.setY(restoreY);
                keyboardShown = false;
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        anchorView.getWindowVisibleDisplayFrame(windowRect);
        int heightDiff = rootHeight - (fullScreen ? windowRect.height() : windowRect.bottom);
        if (heightDiff > threshold) { // 假设键盘高度超过300像素
            panelView.setVisibility(View.VISIBLE);
            int[] location = new int[2];
            panelView.getLocationInWindow(location);
            // Example: a root of 2000 and a visible bottom of 1100 give a gap of 900. With both
            // input dimensions at 120, top is 2000 - 900 - 240 = 860.
            final int top = rootHeight - heightDiff - inputHeight - inputMarginHeight;
            if (hideView != null) {
                hideView.setVisibility(View.GONE);
            }
            if (targetView != null && location[1] > top) {
                if (!keyboardShown) {
                    // Every new opening turns restore back on, so setRestoreEnabled(false) lasts
                    // for the current open-close cycle only.
                    restoreEnabled = true;
                    pendingCheckedId = radioGroup.getCheckedRadioButtonId();
                    ((RadioButton) radioGroup.findViewById(R.id.subtitle_input)).setChecked(true);
                    keyboardShown = true;
                    targetView.setY(top);
                    if (callback != null)
                        callback.onKeyboardStateChanged(true);
                }
            }
        } else {
            if (hideView != null) {
                hideView.setVisibility(View.VISIBLE);
            }
            panelView.setVisibility(View.GONE);
            if (targetView != null && keyboardShown) {
                restoreSelection();
                targetView.setY(restoreY);
                keyboardShown = false;
            }
        }
    }
}
