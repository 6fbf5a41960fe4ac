/*
 * Manages the preview screen's bottom tool menu. Each tool button forwards its tap to a
 * PreviewMenuListener and records the tapped view id as the current selection. onBackPressed reads
 * that selection to decide whether back closes a tool or cancels the menu. After the view is
 * built, onViewCreated applies the lock state to the edit tools and measures one item to learn the
 * item width. layoutItems then sets the first visible item's left margin from the width left over
 * after fitting whole items. setLocked may run before or after the view exists, because the flag
 * is also applied in onViewCreated.
 */
package com.dalrivio.publik.fragment;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.publik.R;

/**
 * 底部菜单的管理
 */
public class PreviewMenuFragment extends BaseFragment implements View.OnClickListener {
    private PreviewMenuListener listener;
    /**
     * Cancel button width and the sum of its left and right margins. Both are subtracted from the
     * usable width only while the button is visible.
     */
    private int cancelWidth;
    private int cancelMargin;
    private int itemMargin;
    /**
     * Survives view recreation and is applied in onViewCreated, since setLocked may run before the
     * view exists.
     */
    private boolean isLocked = false;
    /**
     * View id of the last tapped tool, or -1 when no tool is selected.
     */
    private int selectedId = -1;
    /**
     * Stays 0 until onViewCreated measures the replace button. Every item is then laid out as if
     * it had that width.
     */
    private int itemWidth = 0;
    private int menuMarginLeft;
    private ViewGroup menuGroup;
    private View cancelButton;


    /**
     * The arguments bundle is empty; the listener and lock state come through the setters instead.
     */
    public static PreviewMenuFragment newInstance() {
        Bundle args = new Bundle();

        PreviewMenuFragment fragment = new PreviewMenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void bindClicks() {
        $(R.id.preview_toning).setOnClickListener(this);
        $(R.id.preview_filter).setOnClickListener(this);
        $(R.id.preview_effect).setOnClickListener(this);
        $(R.id.preview_edit).setOnClickListener(this);
        $(R.id.preview_speed).setOnClickListener(this);
        $(R.id.preview_reverse).setOnClickListener(this);
        $(R.id.preview_trim).setOnClickListener(this);
        $(R.id.preview_volume).setOnClickListener(this);
        $(R.id.preview_rotate).setOnClickListener(this);
        $(R.id.preview_flip_vertical).setOnClickListener(this);
        $(R.id.preview_flip_horizontal).setOnClickListener(this);
        $(R.id.preview_delete).setOnClickListener(this);
        $(R.id.preview_alpha).setOnClickListener(this);
        $(R.id.preview_replace).setOnClickListener(this);
        $(R.id.preview_anim).setOnClickListener(this);
        $(R.id.preview_beauty).setOnClickListener(this);
        $(R.id.preview_mixed_mode).setOnClickListener(this);
        $(R.id.preview_cutout).setOnClickListener(this);
        $(R.id.mask).setOnClickListener(this);
        // Cancel goes through the activity's back handling. If the fragment is detached,
        // getActivity() is null and the resulting exception is caught and printed.
        $(R.id.rb_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getActivity().onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Counts how many whole item slots fit in the width left after the left margin and, when it is
     * visible, the cancel button. It then sets the first visible item's left margin from the
     * leftover pixels. Rows with fewer than seven visible items are left unchanged. Example: width
     * 1080, margin 30, cancel hidden, itemWidth 120 and itemMargin 10 give 1050 px and slots of
     * 140, so 7 fit with 70 px left over. That leftover lies between 0.37 and 0.63 of a slot, so
     * offset stays 0 and leftMargin is 10.
     */
    private void layoutItems() {
        DisplayMetrics metrics = CoreUtils.getMetrics();

        int visibleCount = 0;
        int firstVisibleIndex = -1;
        int menuCount = menuGroup.getChildCount();
        int paddingExtra = 0;
        for (int i = 0; i < menuCount; i++) {
            if (menuGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
                visibleCount++;
                if (firstVisibleIndex == -1)
                    firstVisibleIndex = i;
            }
        }

        boolean show = cancelButton.getVisibility() == View.VISIBLE;
        if (show) {
            paddingExtra = cancelWidth + cancelMargin;
        }

        int menuGroupWidth = metrics.widthPixels - menuMarginLeft - paddingExtra;
        int totalEachLength = itemWidth + itemMargin * 2;
        int showCount = menuGroupWidth / totalEachLength;
        if (visibleCount < 7 || firstVisibleIndex < 0)
            return;

        float remain = menuGroupWidth - showCount * totalEachLength;

        int offset = 0;
        // When the leftover is above 0.63 of a slot or below 0.37, the offset is the leftover
        // minus the margin plus that fraction of an item. With 120 left: offset = (int)(120 -
        // 85.6) = 34, so leftMargin is 44. With 30 left: offset = (int)(30 - 54.4) = -24, and the
        // max below clamps leftMargin to -10.
        if (remain > totalEachLength * 0.63f) {
            offset = (int) (remain - (itemMargin + itemWidth * 0.63f));
        } else if (remain < totalEachLength * 0.37f) {
            offset = (int) (remain - (itemMargin + itemWidth * 0.37f));
        }

        View childAt = menuGroup.getChildAt(firstVisibleIndex);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) childAt.getLayoutParams();
        // Java's remainder keeps the sign, so a large negative offset stays negative after
        // wrapping.
        if (Math.abs(offset) > itemWidth) {
            offset %= itemWidth;
        }
        // The item is never pulled further left than one item margin.
        layoutParams.leftMargin = Math.max(-itemMargin, offset + itemMargin);
        childAt.setLayoutParams(layoutParams);
    }

    /**
     * The locked state disables only these four tools; all other tools stay enabled.
     */
    private void disableEditTools() {
        $(R.id.preview_reverse).setEnabled(false);
        $(R.id.preview_trim).setEnabled(false);
        $(R.id.preview_volume).setEnabled(false);
        $(R.id.preview_speed).setEnabled(false);
    }

    private void enableEditTools() {
        $(R.id.preview_reverse).setEnabled(true);
        $(R.id.preview_trim).setEnabled(true);
        $(R.id.preview_volume).setEnabled(true);
        $(R.id.preview_speed).setEnabled(true);
    }


    private void clearSelection() {
        resetSelection();
    }

    public void setListener(PreviewMenuListener clickListener) {
        this.listener = clickListener;
    }

    /**
     * Before onCreateView only the flag is stored, and onViewCreated applies it later.
     */
    public void setLocked(boolean locked) {
        isLocked = locked;
        if (mRoot == null)
            return;
        if (isLocked) {
            disableEditTools();
        } else {
            enableEditTools();
        }
    }

    public int getSelectedId() {
        return selectedId;
    }

    public void resetSelection() {
        selectedId = -1;
    }

    /**
     * Returns 1 while a tool is selected, without notifying the listener. With no selection, it
     * calls onCancel and returns -1.
     */
    @Override
    public int onBackPressed() {
        if (selectedId != -1) {
            return 1;
        } else {
            if (listener != null) {
                listener.onCancel();
            }
            return -1;
        }
    }


    @Override
    public void onClick(View v) {

        if (listener == null) {
            return;
        }
        int id = v.getId();
        selectedId = id;

        if (id == R.id.preview_toning) {// 调色
            listener.onToning();
        } else if (id == R.id.preview_filter) {// 滤镜
            listener.onFilter();
        } else if (id == R.id.preview_effect) {// 特效
            clearSelection();
        } else if (id == R.id.preview_edit) {// 编辑
            listener.onEdit();
            clearSelection();
        } else if (id == R.id.preview_speed) {// 速度
            listener.onSpeed();
        } else if (id == R.id.preview_reverse) {// 倒放
            clearSelection();
        } else if (id == R.id.preview_trim) {// 裁剪
            listener.onTrim();
            clearSelection();
        } else if (id == R.id.preview_volume) {// 音量
            listener.onVolume();
        } else if (id == R.id.preview_rotate) {// 旋转
            listener.onRotate();
            clearSelection();
        } else if (id == R.id.preview_flip_vertical) {// 上下翻转
            listener.onFlipVertical();
            clearSelection();
        } else if (id == R.id.preview_flip_horizontal) {// 水平翻转
            listener.onFlipHorizontal();
            clearSelection();
        } else if (id == R.id.preview_alpha) {// 透明
            listener.onAlpha();
        } else if (id == R.id.preview_delete) {// 删除
            listener.onDelete();
            clearSelection();
        } else if (id == R.id.preview_replace) {// 替换
            listener.onReplace();
            clearSelection();
        } else if (id == R.id.preview_anim) {// 动画
            clearSelection();
        } else if (id == R.id.preview_beauty) {// 美肤
            listener.onBeauty();
        } else if (id == R.id.preview_mixed_mode) {//混合模式
            listener.onMixedMode();
        } else if (id == R.id.preview_cutout) {// 抠图
            listener.onCutout();
        } else if (id == R.id.mask) { //蒙版
            listener.onMask();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isLocked) {
            disableEditTools();
        } else {
            enableEditTools();
        }
        // measure(0, 0) uses unspecified specs, which gives the button's natural width before
        // layout. That width is taken once and reused as the width of every item.
        $(R.id.preview_replace).measure(0, 0);
        if (itemWidth == 0) {
            itemWidth = $(R.id.preview_replace).getMeasuredWidth();
        }
        layoutItems();
    }

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepub_fragment_preview_menu, container, false);
        menuMarginLeft = getResources().getDimensionPixelSize(R.dimen.menu_group_margin_left);
        cancelWidth = getResources().getDimensionPixelSize(R.dimen.menu_cancel_width);
        cancelButton = mRoot.findViewById(R.id.rb_cancel);
        // Both side margins are summed so that layoutItems subtracts the full space the cancel
        // button takes.
        cancelMargin = getResources().getDimensionPixelSize(R.dimen.menu_cancel_margin_left) + getResources().getDimensionPixelSize(R.dimen.menu_cancel_margin_right);
        itemMargin = getResources().getDimensionPixelSize(R.dimen.menu_item_lr_margin);
        menuGroup = $(R.id.mMenuGroup);
        bindClicks();
        return mRoot;
    }

    /**
     * One callback per tool button, plus onCancel for a back press made when no tool is selected.
     */
    public interface PreviewMenuListener {
        void onCancel();

        void onToning();

        void onFilter();

        void onEdit();

        void onSpeed();

        void onTrim();

        void onVolume();

        void onRotate();

        void onFlipVertical();

        void onFlipHorizontal();

        void onAlpha();

        void onDelete();

        void onReplace();

        void onMixedMode();

        void onCutout();

        void onBeauty();

        void onMask();
    }
}
