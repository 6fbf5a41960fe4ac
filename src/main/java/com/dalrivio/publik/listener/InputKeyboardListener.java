/*
 * Lifts a target view above the soft keyboard and puts it back when the keyboard closes. Each
 * layout pass compares the root view height with the visible window frame, and a gap over 200 px
 * counts as open. Then hideView is shown and targetView moves to parentHeight above the keyboard,
 * once per opening via keyboardShown. When the gap closes, hideView is hidden and targetView
 * returns to the Y taken at construction.
 */
package com.dalrivio.publik.listener;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

import com.dalrivio.publik.R;

public class InputKeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final String tag = "OnGlobalLayoutListener";
    private boolean keyboardShown = false;
    private Rect anchorRect = new Rect();
    private Rect windowRect = new Rect();
    private View hideView;
    private View anchorView;
    private View targetView;
    private int restoreY = 0;
    private int parentHeight;

    public InputKeyboardListener(@NonNull View anchorView, @NonNull View targetView, @NonNull View hideView) {
        this.anchorView = anchorView;
        this.targetView = targetView;
        anchorView.getGlobalVisibleRect(anchorRect);
        this.hideView = hideView;
        keyboardShown = false;
        parentHeight = anchorView.getResources().getDimensionPixelSize(R.dimen.input_edit_parent_height);
        // restoreY uses the anchor's on-screen bottom read right here, so the views must already
        // be laid out; otherwise it is zero or less and restoreLayout does nothing.
        restoreY = anchorRect.bottom - targetView.getHeight();
    }

    public void restoreLayout() {
        if (restoreY > 0) {
            hideView.setVisibility(View.GONE);
            if (targetView != null) {
                targetView.setY(restoreY);
                keyboardShown = false;
            }
        }
    }

    public void setParentHeight(int parentHeight) {
        this.parentHeight = parentHeight;
    }

    @Override
    public void onGlobalLayout() {
        anchorView.getWindowVisibleDisplayFrame(windowRect);
        int screenHeight = anchorView.getRootView().getHeight();
        int heightDiff = screenHeight - windowRect.height();
        if (heightDiff > 200) { // 假设键盘高度超过200像素
            hideView.setVisibility(View.VISIBLE);
            int[] location = new int[2];
            hideView.getLocationInWindow(location);
            // Example: a 2000 px screen with a 1200 px visible frame gives a gap of 800, and
            // parentHeight 150 gives top 1050. The view is lifted only if hideView currently sits
            // lower than that.
            final int top = screenHeight - heightDiff - parentHeight;
            if (targetView != null && location[1] > top) {
                if (!keyboardShown) {
                    keyboardShown = true;
                    targetView.setY(top);
                }
            }
        } else {
            hideView.setVisibility(View.GONE);
            if (targetView != null && keyboardShown) {
                targetView.setY(restoreY);
                keyboardShown = false;
            }
        }
    }
}
