/*
 * Drives a bottom bar of editing buttons: a main level with three category buttons (crop, doodle,
 * adjust), and one sub-menu of tool buttons for each category. Tapping a category records it in
 * selectedId, swaps which buttons are visible and recomputes a shared left padding, in that order,
 * before forwarding the tap to the OnMenuActionListener. Tool buttons and rb_cancel only forward
 * their tap. buttonWidth is measured once and then reused for every layout, and no tap does
 * anything until setMenuActionListener has been called.
 */
package com.dalrivio.lite.demo.editpicture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.lite.R;
import com.dalrivio.publik.fragment.BaseFragment;

/**
 * 編輯主選單fragment
 * Edit menu fragment
 *
 */
public class EditMenuFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Null until setMenuActionListener is called; while null, onClick returns before doing
     * anything, so taps are dropped.
     */
    private OnMenuActionListener listener;
    /**
     * Width of rb_menu_crop, read on the first layoutMenuItems call; 0 means not read yet, and
     * later calls reuse the cached value for every menu.
     */
    private int buttonWidth = 0;
    /**
     * Id of the last category button picked (rb_menu_crop, rb_menu_doodle or rb_menu_adjust), or
     * -1 for none; only those three click branches set it, and only resetSelection clears it.
     */
    private int selectedId = -1;

    public static EditMenuFragment newInstance() {
        return new EditMenuFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated before the listeners are bound and mode 0 is laid out, so the
        // fragment opens on the three category buttons.
        mRoot = inflater.inflate(R.layout.veliteuisdk_fragment_edit_menu, container, false);
        bindClickListeners();
        layoutMenuItems(0);
        return mRoot;
    }

    /**
     * Every button, rb_cancel included, routes its clicks to onClick below; a new button must be
     * added here as well as to the show methods and the padding list.
     */
    private void bindClickListeners() {
        $(R.id.rb_cancel).setOnClickListener(this);
        $(R.id.rb_menu_crop).setOnClickListener(this);
        $(R.id.rb_menu_doodle).setOnClickListener(this);
        $(R.id.rb_menu_adjust).setOnClickListener(this);
        $(R.id.rb_crop).setOnClickListener(this);
        $(R.id.rb_reset).setOnClickListener(this);
        $(R.id.rb_mirror_h).setOnClickListener(this);
        $(R.id.rb_mirror_v).setOnClickListener(this);
        $(R.id.rb_rotate).setOnClickListener(this);
        $(R.id.rb_scale).setOnClickListener(this);
        $(R.id.rb_background).setOnClickListener(this);
        $(R.id.rb_doodle).setOnClickListener(this);
        $(R.id.rb_text).setOnClickListener(this);
        $(R.id.rb_sticker).setOnClickListener(this);
        $(R.id.rb_toning).setOnClickListener(this);
        $(R.id.rb_shadow).setOnClickListener(this);
        $(R.id.rb_tilt).setOnClickListener(this);
        $(R.id.rb_filter).setOnClickListener(this);
        $(R.id.rb_color_gamut).setOnClickListener(this);
    }

    /**
     * Each show method sets the visibility of all nineteen buttons and returns how many are
     * visible, not counting rb_cancel. layoutMenuItems divides the screen width by that count, so
     * the number must be kept in step when a button is added or moved. Here only the three
     * category buttons are visible, and rb_cancel is hidden.
     */
    private int showMainMenu() {
        setViewVisibility(R.id.rb_cancel, false);
        setViewVisibility(R.id.rb_menu_crop, true);
        setViewVisibility(R.id.rb_menu_doodle, true);
        setViewVisibility(R.id.rb_menu_adjust, true);
        setViewVisibility(R.id.rb_crop, false);
        setViewVisibility(R.id.rb_reset, false);
        setViewVisibility(R.id.rb_mirror_h, false);
        setViewVisibility(R.id.rb_mirror_v, false);
        setViewVisibility(R.id.rb_rotate, false);
        setViewVisibility(R.id.rb_scale, false);
        setViewVisibility(R.id.rb_background, false);
        setViewVisibility(R.id.rb_doodle, false);
        setViewVisibility(R.id.rb_text, false);
        setViewVisibility(R.id.rb_sticker, false);
        setViewVisibility(R.id.rb_toning, false);
        setViewVisibility(R.id.rb_shadow, false);
        setViewVisibility(R.id.rb_tilt, false);
        setViewVisibility(R.id.rb_filter, false);
        setViewVisibility(R.id.rb_color_gamut, false);
        return 3;
    }

    /**
     * Crop sub-menu: rb_cancel plus seven tools, crop through background.
     */
    private int showCropMenu() {
        setViewVisibility(R.id.rb_cancel, true);
        setViewVisibility(R.id.rb_menu_crop, false);
        setViewVisibility(R.id.rb_menu_doodle, false);
        setViewVisibility(R.id.rb_menu_adjust, false);
        setViewVisibility(R.id.rb_crop, true);
        setViewVisibility(R.id.rb_reset, true);
        setViewVisibility(R.id.rb_mirror_h, true);
        setViewVisibility(R.id.rb_mirror_v, true);
        setViewVisibility(R.id.rb_rotate, true);
        setViewVisibility(R.id.rb_scale, true);
        setViewVisibility(R.id.rb_background, true);
        setViewVisibility(R.id.rb_doodle, false);
        setViewVisibility(R.id.rb_text, false);
        setViewVisibility(R.id.rb_sticker, false);
        setViewVisibility(R.id.rb_toning, false);
        setViewVisibility(R.id.rb_shadow, false);
        setViewVisibility(R.id.rb_tilt, false);
        setViewVisibility(R.id.rb_filter, false);
        setViewVisibility(R.id.rb_color_gamut, false);
        return 7;
    }

    /**
     * Doodle sub-menu: rb_cancel plus doodle, text and sticker.
     */
    private int showDoodleMenu() {
        setViewVisibility(R.id.rb_cancel, true);
        setViewVisibility(R.id.rb_menu_crop, false);
        setViewVisibility(R.id.rb_menu_doodle, false);
        setViewVisibility(R.id.rb_menu_adjust, false);
        setViewVisibility(R.id.rb_crop, false);
        setViewVisibility(R.id.rb_reset, false);
        setViewVisibility(R.id.rb_mirror_h, false);
        setViewVisibility(R.id.rb_mirror_v, false);
        setViewVisibility(R.id.rb_rotate, false);
        setViewVisibility(R.id.rb_scale, false);
        setViewVisibility(R.id.rb_background, false);
        setViewVisibility(R.id.rb_doodle, true);
        setViewVisibility(R.id.rb_text, true);
        setViewVisibility(R.id.rb_sticker, true);
        setViewVisibility(R.id.rb_toning, false);
        setViewVisibility(R.id.rb_shadow, false);
        setViewVisibility(R.id.rb_tilt, false);
        setViewVisibility(R.id.rb_filter, false);
        setViewVisibility(R.id.rb_color_gamut, false);
        return 3;
    }

    /**
     * Adjust sub-menu: rb_cancel plus five tools, toning through color gamut.
     */
    private int showAdjustMenu() {
        setViewVisibility(R.id.rb_cancel, true);
        setViewVisibility(R.id.rb_menu_crop, false);
        setViewVisibility(R.id.rb_menu_doodle, false);
        setViewVisibility(R.id.rb_menu_adjust, false);
        setViewVisibility(R.id.rb_crop, false);
        setViewVisibility(R.id.rb_reset, false);
        setViewVisibility(R.id.rb_mirror_h, false);
        setViewVisibility(R.id.rb_mirror_v, false);
        setViewVisibility(R.id.rb_rotate, false);
        setViewVisibility(R.id.rb_scale, false);
        setViewVisibility(R.id.rb_background, false);
        setViewVisibility(R.id.rb_doodle, false);
        setViewVisibility(R.id.rb_text, false);
        setViewVisibility(R.id.rb_sticker, false);
        setViewVisibility(R.id.rb_toning, true);
        setViewVisibility(R.id.rb_shadow, true);
        setViewVisibility(R.id.rb_tilt, true);
        setViewVisibility(R.id.rb_filter, true);
        setViewVisibility(R.id.rb_color_gamut, true);
        return 5;
    }

    /**
     * Shows one button set and spreads it across the screen by giving every button the same left
     * padding. m is 0 for the main menu, 1 for crop, 2 for doodle and 3 for adjust. Any other
     * value changes no visibility and leaves menuNum at 0, so the whole free width goes into one
     * padding.
     */
    public void layoutMenuItems(int m) {
        int menuNum = 0;
        if (m == 1) {
            menuNum = showCropMenu();
        } else if (m == 2) {
            menuNum = showDoodleMenu();
        } else if (m == 3) {
            menuNum = showAdjustMenu();
        } else if (m == 0) {
            menuNum = showMainMenu();
        }

        // Measured with 0 (unspecified) specs on each call, but the width is read only while
        // buttonWidth is still 0, so all buttons are taken to be as wide as rb_menu_crop.
        $(R.id.rb_menu_crop).measure(0, 0);
        if (0 == buttonWidth)
            buttonWidth = $(R.id.rb_menu_crop).getMeasuredWidth();
        int width = CoreUtils.getMetrics().widthPixels - buttonWidth * menuNum;

        // Takes off a 15dp gap for each of the menuNum + 1 slots. Example: a 1080px screen,
        // buttonWidth 200, the main menu (3 buttons) and 15dp = 45px give 1080 - 600 - 180 = 300.
        width = width - CoreUtils.dpToPixel(15.0F) * (menuNum + 1);

        int padding;
        // Sub-menus, where rb_cancel is visible, give up another 45dp before the split.
        if (m != 0) {
            width = width - CoreUtils.dip2px(mContext, (float) 45);
        }
        // The free width is split over menuNum + 1 slots and floored at 0, so buttons that already
        // overflow the screen get no negative padding. Continuing the example, 300 / 4 = 75px.
        padding = Math.max(0, width / (menuNum + 1));

        // Only the left padding is set, and rb_cancel is left out, so its padding stays as in the
        // layout.
        $(R.id.rb_menu_crop).setPadding(padding, 0, 0, 0);
        $(R.id.rb_menu_doodle).setPadding(padding, 0, 0, 0);
        $(R.id.rb_menu_adjust).setPadding(padding, 0, 0, 0);
        $(R.id.rb_crop).setPadding(padding, 0, 0, 0);
        $(R.id.rb_reset).setPadding(padding, 0, 0, 0);
        $(R.id.rb_mirror_h).setPadding(padding, 0, 0, 0);
        $(R.id.rb_mirror_v).setPadding(padding, 0, 0, 0);
        $(R.id.rb_rotate).setPadding(padding, 0, 0, 0);
        $(R.id.rb_scale).setPadding(padding, 0, 0, 0);
        $(R.id.rb_background).setPadding(padding, 0, 0, 0);
        $(R.id.rb_doodle).setPadding(padding, 0, 0, 0);
        $(R.id.rb_text).setPadding(padding, 0, 0, 0);
        $(R.id.rb_sticker).setPadding(padding, 0, 0, 0);
        $(R.id.rb_toning).setPadding(padding, 0, 0, 0);
        $(R.id.rb_filter).setPadding(padding, 0, 0, 0);
        $(R.id.rb_shadow).setPadding(padding, 0, 0, 0);
        $(R.id.rb_tilt).setPadding(padding, 0, 0, 0);
        $(R.id.rb_color_gamut).setPadding(padding, 0, 0, 0);
    }

    /**
     * Clicks have no effect until this is set (see the early return in onClick).
     */
    public void setMenuActionListener(@NonNull OnMenuActionListener l) {
        this.listener = l;
    }

    /**
     * Returns the category id held in selectedId, or -1 before any category is picked or after
     * resetSelection.
     */
    public int getSelectedId() {
        return selectedId;
    }

    /**
     * Clearing selectedId lets the same category button be picked again, and the main menu is laid
     * out again. The rb_cancel click does neither of these; it only calls onCancel.
     */
    public void resetSelection() {
        selectedId = -1;
        layoutMenuItems(0);
    }

    /**
     * Drops the click when no listener is set or the id equals selectedId. Since selectedId only
     * holds category ids, this blocks a repeat tap on the open category but never blocks tool
     * buttons. A category tap records its id and lays out the sub-menu before its callback runs,
     * so the callback finds the sub-menu already shown.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (listener == null || selectedId == id)
            return;
        if (id == R.id.rb_cancel) {
            listener.onCancel();
        } else if (id == R.id.rb_menu_crop) {
            selectedId = id;
            layoutMenuItems(1);
            listener.onMenuCrop();
        } else if (id == R.id.rb_menu_doodle) {
            selectedId = id;
            layoutMenuItems(2);
            listener.onMenuDoodle();
        } else if (id == R.id.rb_menu_adjust) {
            selectedId = id;
            layoutMenuItems(3);
            listener.onMenuAdjust();
        } else if (id == R.id.rb_crop) {
            listener.onCrop();
        }
        // A second chain for the tool buttons. Each id matches at most one branch across both
        // chains, so every click reaches at most one callback.
        if (id == R.id.rb_reset) {
            listener.onReset();
        } else if (id == R.id.rb_mirror_h) {
            listener.onMirrorH();
        } else if (id == R.id.rb_mirror_v) {
            listener.onMirrorV();
        } else if (id == R.id.rb_rotate) {
            listener.onRotate();
        } else if (id == R.id.rb_scale) {
            listener.onScale();
        } else if (id == R.id.rb_background) {
            listener.onBackground();
        } else if (id == R.id.rb_doodle) {
            listener.onDoodle();
        } else if (id == R.id.rb_text) {
            listener.onText();
        } else if (id == R.id.rb_sticker) {
            listener.onSticker();
        } else if (id == R.id.rb_toning) {
            listener.onToning();
        } else if (id == R.id.rb_shadow) {
            listener.onShadow();
        } else if (id == R.id.rb_tilt) {
            listener.onTilt();
        } else if (id == R.id.rb_filter) {
            listener.onFilter();
        } else if (id == R.id.rb_color_gamut) {
            listener.onColorGamut();
        }
    }

    /**
     * One callback per button, named after its id; onClick calls them only while a listener is
     * set.
     */
    public interface OnMenuActionListener {
        void onCancel();
        void onMenuCrop();
        void onMenuDoodle();
        void onMenuAdjust();
        void onCrop();
        void onReset();
        void onMirrorH();
        void onMirrorV();
        void onRotate();
        void onScale();
        void onBackground();
        void onDoodle();
        void onText();
        void onSticker();
        void onToning();
        void onShadow();
        void onTilt();
        void onFilter();
        void onColorGamut();
    }
}
