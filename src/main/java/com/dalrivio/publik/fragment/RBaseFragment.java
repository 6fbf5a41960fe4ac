package com.dalrivio.publik.fragment;

import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivio.publik.model.EditItem;
import com.dalrivio.publik.ui.edit.OSDThumbNailLines;
import com.dalrivio.publik.widgets.TimelineHorizontalScrollView;

/**
 * Base of the panels with a timeline under the preview (sound, music, watermark, collage,
 * mosaic): the time bar, the fitting of the mosaic timeline into its scroll view, and the ways the
 * screen ends a panel. A panel overrides the ones it offers; the others do nothing.
 */
public class RBaseFragment extends BaseFragment {
    /**
     * The title bar that shows the time; panels without one leave it null.
     */
    protected TextView timeBar;

    /**
     * Lays out the mosaic timeline for duration (ms) so that time 0 and the end both reach the
     * middle of the screen, halfWidth pixels from either side.
     */
    protected void OSDfixThumbNail(int halfWidth, OSDThumbNailLines lines, int duration,
            TimelineHorizontalScrollView scrollView) {
        scrollView.setHalfParentWidth(halfWidth);
        int[] size = lines.configureTimeline(duration, 0);
        scrollView.setLineWidth(size[0]);
        scrollView.setDuration(duration);
        ViewGroup.LayoutParams lp = lines.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.width = size[0];
            mlp.height = size[1];
            mlp.setMargins(halfWidth, mlp.topMargin, halfWidth, mlp.bottomMargin);
            lines.setLayoutParams(mlp);
        }
    }

    /**
     * The time (ms) to show when the item is picked for editing: time itself while the item shows
     * then, else the item's start.
     */
    protected int getFixBeginTime(int time, EditItem item) {
        if (time < item.getStart() || time > item.getEnd()) {
            return item.getStart();
        }
        return time;
    }

    /**
     * The screen leaves the panel (its tool button or back).
     */
    public void onToolExit() {
    }

    /**
     * The panel is closed without a choice.
     */
    public void onClose() {
    }

    /**
     * The panel's changes are kept.
     */
    public void save() {
    }

    /**
     * The panel goes back one step, dropping its changes.
     */
    public void goBack() {
    }

    /**
     * The panel's current edit is confirmed.
     */
    public void onConfirm() {
    }

    /**
     * The screen's second back action (its done button): a pending edit is committed.
     */
    public void onBackPressed2() {
    }
}
