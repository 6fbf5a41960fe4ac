/*
 * Shows a picture editor's bottom menu in one of three button groups and forwards button clicks to
 * a MenuListener set by the host. onCreateView inflates the layout, reads the margin and the
 * screen width, binds this fragment as click handler of every button, shows the group of the
 * current mode and then spaces the buttons of each group across the width. Clicks on the crop and
 * doodle entries switch the group through applyMode before the listener is told; every other
 * button only calls its listener method. The mode field is the one state shared by the show, click
 * and mode methods.
 */
package com.dalrivio.publik.picture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.publik.R;
import com.dalrivio.publik.fragment.BaseFragment;

/**
 * 编辑主界面菜单
 * 负责菜单分级在窗口显示的逻辑
 */
public class EditMenuFragment extends BaseFragment implements View.OnClickListener {
    /**
     * 主界面
     */
    public static final int MODE_MENU = 0;
    /**
     * 编辑菜单
     */
    public static final int MODE_EDIT = 1;
    /**
     * 画笔菜单
     */
    public static final int MODE_DOODLE = 2;

    /**
     * Callbacks for every clickable button; onClick calls at most one of them per click, and only
     * after a listener has been set.
     */
    public interface MenuListener {
        void onCancel();

        void onCropSelected();

        void onDoodleMenuSelected();

        // Edit menu actions
        void onReset();

        void onMirrorHorizontal();

        void onMirrorVertical();

        void onRotate();

        void onScale();

        void onBackground();

        // Doodle menu actions
        void onDoodle();

        void onText();

        void onSticker();
    }

    /**
     * Current group; applyMode treats 1 as the edit group, 2 as the doodle group and any other
     * value as the main menu.
     */
    private int mode = MODE_MENU;
    /**
     * Left margin of the first button in each group, in pixels; it stays 0 until onCreateView sets
     * it from CoreUtils.dip2px with 40.
     */
    private int margin = 0;
    /**
     * Smallest gap in pixels between buttons, used when the buttons are too wide for the computed
     * gap to be larger.
     */
    private int minGap = 4;
    private MenuListener listener;
    /**
     * Screen width in pixels that the layout methods divide among the buttons; it is read once in
     * onCreateView.
     */
    private int screenWidth;

    public static EditMenuFragment newInstance() {
        return new EditMenuFragment();
    }

    private void bindClickListeners() {
        $(R.id.rb_cancel).setOnClickListener(this);
        $(R.id.rb_menu_crop).setOnClickListener(this);
        $(R.id.rb_menu_doodle).setOnClickListener(this);

        $(R.id.rb_reset).setOnClickListener(this);
        $(R.id.rb_mirror_h).setOnClickListener(this);
        $(R.id.rb_mirror_v).setOnClickListener(this);
        $(R.id.rb_rotate).setOnClickListener(this);
        $(R.id.rb_scale).setOnClickListener(this);
        $(R.id.rb_background).setOnClickListener(this);

        $(R.id.rb_doodle).setOnClickListener(this);
        $(R.id.rb_text).setOnClickListener(this);
        $(R.id.rb_sticker).setOnClickListener(this);
    }

    /**
     * Each show method makes exactly one group visible and hides all the others; cancel is hidden
     * only on the main menu, since there is no group above it to go back to.
     */
    private void showMainMenu() {
        setViewVisibility(R.id.rb_cancel, false);

        setViewVisibility(R.id.rb_menu_crop, true);
        setViewVisibility(R.id.rb_menu_doodle, true);

        setViewVisibility(R.id.rb_reset, false);
        setViewVisibility(R.id.rb_mirror_h, false);
        setViewVisibility(R.id.rb_mirror_v, false);
        setViewVisibility(R.id.rb_rotate, false);
        setViewVisibility(R.id.rb_scale, false);
        setViewVisibility(R.id.rb_background, false);

        setViewVisibility(R.id.rb_doodle, false);
        setViewVisibility(R.id.rb_text, false);
        setViewVisibility(R.id.rb_sticker, false);
    }

    private void showEditMenu() {
        setViewVisibility(R.id.rb_cancel, true);
        setViewVisibility(R.id.rb_menu_crop, false);
        setViewVisibility(R.id.rb_menu_doodle, false);

        setViewVisibility(R.id.rb_reset, true);
        setViewVisibility(R.id.rb_mirror_h, true);
        setViewVisibility(R.id.rb_mirror_v, true);
        setViewVisibility(R.id.rb_rotate, true);
        setViewVisibility(R.id.rb_scale, true);
        setViewVisibility(R.id.rb_background, true);

        setViewVisibility(R.id.rb_doodle, false);
        setViewVisibility(R.id.rb_text, false);
        setViewVisibility(R.id.rb_sticker, false);
    }

    private void showDoodleMenu() {
        setViewVisibility(R.id.rb_cancel, true);
        setViewVisibility(R.id.rb_menu_crop, false);
        setViewVisibility(R.id.rb_menu_doodle, false);

        setViewVisibility(R.id.rb_reset, false);
        setViewVisibility(R.id.rb_mirror_h, false);
        setViewVisibility(R.id.rb_mirror_v, false);
        setViewVisibility(R.id.rb_rotate, false);
        setViewVisibility(R.id.rb_scale, false);
        setViewVisibility(R.id.rb_background, false);

        setViewVisibility(R.id.rb_doodle, true);
        setViewVisibility(R.id.rb_text, true);
        setViewVisibility(R.id.rb_sticker, true);
    }

    /**
     * The six edit buttons get seven equal gaps, with the width of rb_reset used for all six.
     * measure(0, 0) passes an UNSPECIFIED spec, so the width is what the button asks for before
     * layout. Example: screenWidth 1080 and w 120 give (1080 - 720) / 7 = 51, and with margin 120
     * the first button gets 120 while the rest get 51. A negative result from buttons wider than
     * the screen is raised to minGap.
     */
    private void layoutEditButtons() {
        $(R.id.rb_reset).measure(0, 0);
        int w = $(R.id.rb_reset).getMeasuredWidth();
        int length = (screenWidth - w * 6) / 7;

        length = Math.max(minGap, length);
        // only the first button is kept at least at the margin
        int firstLength = Math.max(length, margin);

        // Only the left margin is set on each button; the cast throws ClassCastException if the
        // parent is not a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) $(R.id.rb_reset).getLayoutParams();
        params.setMargins(firstLength, 0, 0, 0);
        $(R.id.rb_reset).setLayoutParams(params);

        params = (LinearLayout.LayoutParams) $(R.id.rb_mirror_h).getLayoutParams();
        params.setMargins(length, 0, 0, 0);
        $(R.id.rb_mirror_h).setLayoutParams(params);

        params = (LinearLayout.LayoutParams) $(R.id.rb_mirror_v).getLayoutParams();
        params.setMargins(length, 0, 0, 0);
        $(R.id.rb_mirror_v).setLayoutParams(params);

        params = (LinearLayout.LayoutParams) $(R.id.rb_rotate).getLayoutParams();
        params.setMargins(length, 0, 0, 0);
        $(R.id.rb_rotate).setLayoutParams(params);

        params = (LinearLayout.LayoutParams) $(R.id.rb_scale).getLayoutParams();
        params.setMargins(length, 0, 0, 0);
        $(R.id.rb_scale).setLayoutParams(params);

        params = (LinearLayout.LayoutParams) $(R.id.rb_background).getLayoutParams();
        params.setMargins(length, 0, 0, 0);
        $(R.id.rb_background).setLayoutParams(params);
    }

    /**
     * Same spacing as the edit group with three buttons and four gaps, using the width of
     * rb_doodle; for example 1080 and 200 give (1080 - 600) / 4 = 120.
     */
    private void layoutDoodleButtons() {
        $(R.id.rb_doodle).measure(0, 0);
        int w = $(R.id.rb_doodle).getMeasuredWidth();
        int length = (screenWidth - w * 3) / 4;

        length = Math.max(minGap, length);
        // only the first button is kept at least at the margin
        int firstLength = Math.max(length, margin);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) $(R.id.rb_doodle).getLayoutParams();
        params.setMargins(firstLength, 0, 0, 0);
        $(R.id.rb_doodle).setLayoutParams(params);

        params = (LinearLayout.LayoutParams) $(R.id.rb_text).getLayoutParams();
        params.setMargins(length, 0, 0, 0);
        $(R.id.rb_text).setLayoutParams(params);

        params = (LinearLayout.LayoutParams) $(R.id.rb_sticker).getLayoutParams();
        params.setMargins(length, 0, 0, 0);
        $(R.id.rb_sticker).setLayoutParams(params);
    }

    /**
     * Same spacing for the two main menu buttons with three gaps, using the width of rb_menu_crop.
     */
    private void layoutMenuButtons() {
        $(R.id.rb_menu_crop).measure(0, 0);
        int w = $(R.id.rb_menu_crop).getMeasuredWidth();
        int length = (screenWidth - w * 2) / 3;

        length = Math.max(minGap, length);
        // only the first button is kept at least at the margin
        int firstLength = Math.max(length, margin);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) $(R.id.rb_menu_crop).getLayoutParams();
        params.setMargins(firstLength, 0, 0, 0);
        $(R.id.rb_menu_crop).setLayoutParams(params);

        params = (LinearLayout.LayoutParams) $(R.id.rb_menu_doodle).getLayoutParams();
        params.setMargins(length, 0, 0, 0);
        $(R.id.rb_menu_doodle).setLayoutParams(params);
    }

    /**
     * Stores the mode and updates which buttons are visible; it does not redo the layout of
     * margins.
     */
    public void applyMode(int mode) {
        this.mode = mode;
        if (mode == MODE_EDIT) {
            showEditMenu();
        } else if (mode == MODE_DOODLE) {
            showDoodleMenu();
        } else {
            showMainMenu();
        }
    }

    public void setListener(@NonNull MenuListener listener) {
        this.listener = listener;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Only stores the mode and leaves the visible buttons as they are; onCreateView shows the
     * stored mode when the view is built.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns to the main menu and updates visibility in one step, unlike setMode.
     */
    public void resetMode() {
        this.mode = MODE_MENU;
        this.applyMode(mode);
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by their view id, so an id missing from the chain below is
        // ignored.
        int resId = v.getId();
        // Clicks are dropped while no listener has been set.
        if (listener == null || mode == resId) {
            return;
        }

        // Cancel only notifies the listener and does not change the mode here.
        if (resId == R.id.rb_cancel) {
            listener.onCancel();
        } else if (resId == R.id.rb_menu_crop) {
            // The group is switched before the listener runs, so the callback already sees
            // getMode() returning the new mode.
            applyMode(MODE_EDIT);
            listener.onCropSelected();
        } else if (resId == R.id.rb_menu_doodle) {
            applyMode(MODE_DOODLE);
            listener.onDoodleMenuSelected();
        } else if (resId == R.id.rb_reset) {
            listener.onReset();
        } else if (resId == R.id.rb_mirror_h) {
            listener.onMirrorHorizontal();
        } else if (resId == R.id.rb_mirror_v) {
            listener.onMirrorVertical();
        } else if (resId == R.id.rb_rotate) {
            listener.onRotate();
        } else if (resId == R.id.rb_scale) {
            listener.onScale();
        } else if (resId == R.id.rb_background) {
            listener.onBackground();
        } else if (resId == R.id.rb_doodle) {
            listener.onDoodle();
        } else if (resId == R.id.rb_text) {
            listener.onText();
        } else if (resId == R.id.rb_sticker) {
            listener.onSticker();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated first, because the steps below look up its buttons.
        mRoot = inflater.inflate(R.layout.vepub_fragment_edit_menu, container, false);

        // margin and screenWidth must be set before the layout methods, which read both.
        margin = CoreUtils.dip2px(getContext(), 40.0F);
        screenWidth = CoreUtils.getMetrics().widthPixels;

        bindClickListeners();
        // The stored mode is shown here, so a mode given through setMode before the view exists
        // takes effect.
        applyMode(mode);
        // All three groups are spaced now, including hidden ones, so switching groups later needs
        // no further layout work.
        layoutEditButtons();
        layoutDoodleButtons();
        layoutMenuButtons();

        return mRoot;
    }
}
