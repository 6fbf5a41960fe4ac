/*
 * Lets the user pick a blend mode from a horizontal image-and-text list and previews each choice
 * live through OnMixedModeListener. The list has a None entry at position 0, followed by ten modes
 * whose BlendParameters sit in blendParams one index lower; both click handling and restoring the
 * selection rely on this offset. setSelectedBlend records the starting blend. If it is called
 * before the views exist, initRecyclerView applies the selection later; otherwise it is applied at
 * once. Confirm sends onConfirm, and back compares the current blend with the original, then
 * either asks before reverting or reverts at once.
 */
package com.dalrivio.publik.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.models.BlendParameters;
import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.ImageTextAdapter;
import com.dalrivio.publik.layoutmanager.WrapContentLinearLayoutManager;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.BlendModeItem;
import com.dalrivio.publik.utils.DialogUtils;

import java.util.ArrayList;

public class MixedModeFragment extends BaseFragment {
    private RecyclerView recyclerView;
    /**
     * Display entries: one longer than blendParams because of the leading None entry, and kept in
     * the same order.
     */
    private ArrayList<BlendModeItem> blendItems = new ArrayList<>();
    private ImageTextAdapter adapter;
    /**
     * Blend in effect when the screen opened; it is handed back through onRevert when leaving
     * without confirming.
     */
    private BlendParameters originalBlend;
    /**
     * Blend currently previewed; null stands for None.
     */
    private BlendParameters currentBlend;
    private ArrayList<BlendParameters> blendParams = new ArrayList<>();
    private OnMixedModeListener listener;


    public static MixedModeFragment newInstance() {
        Bundle args = new Bundle();
        MixedModeFragment fragment = new MixedModeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private String buildAssetPath(String assetName) {
        return "file:///android_asset/mixed_mode/" + assetName;
    }

    private void initRecyclerView() {
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new ImageTextAdapter();
        recyclerView.setAdapter(adapter);
        // 处理混合模式切换，实时预览效果
        adapter.setOnItemClickListener(new ValueListener() {
            @Override
            public void onValueChanged(int position, Object value) {
                // Any position at or below 0 clears the blend. Position 1 maps to blendParams
                // index 0 (Screen) and position 10 to index 9 (ColorDodge). A position past the
                // list leaves currentBlend unchanged, but it is still previewed.
                if (position <= 0) {
                    // position 0 为 None效果，移除当前的混合模式效果
                    currentBlend = null;
                } else if (position <= blendParams.size()) {
                    // position 1..n 对应 blendParams 的效果，下标要偏移 -1
                    currentBlend = blendParams.get(position - 1);
                }

                // 实时预览效果
                if (listener != null) {
                    listener.onBlendPreview(currentBlend);
                }
            }
        });

        // Data is loaded before the selection loop, because that loop searches blendParams, which
        // is empty until now.
        loadBlendData();

        // 设置初始选中项
        if (originalBlend != null) {
            // Matching relies on BlendParameters.equals; a null originalBlend skips the loop, so
            // no entry is checked here.
            for (int i = 0; i < blendParams.size(); i++) {
                if (blendParams.get(i).equals(originalBlend)) {
                    // RecyclerView 的 position 和 blendParams 的 index 有偏移，position = i+1
                    adapter.setChecked(i + 1);
                    recyclerView.scrollToPosition(i + 1);
                    break;
                }
            }
        }
    }

    private void initViews() {
        recyclerView = $(R.id.rv_data);
        ((TextView) $(R.id.tvBottomTitle)).setText(getString(R.string.mixed_mode));
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    private void loadBlendData() {
        blendItems.clear();
        // Entry order here must match blendParams below, shifted by one for None.
        blendItems.add(new BlendModeItem(buildAssetPath("none.jpg"), mContext.getString(R.string.none)));
        blendItems.add(new BlendModeItem(buildAssetPath("blend_screen.jpg"), mContext.getString(R.string.blend_screen)));
        blendItems.add(new BlendModeItem(buildAssetPath("blend_darken.jpg"), mContext.getString(R.string.blend_darken)));
        blendItems.add(new BlendModeItem(buildAssetPath("blend_overlay.jpg"), mContext.getString(R.string.blend_overlay)));
        blendItems.add(new BlendModeItem(buildAssetPath("blend_multiplay.jpg"), mContext.getString(R.string.blend_multiplay)));
        blendItems.add(new BlendModeItem(buildAssetPath("blend_lighten.jpg"), mContext.getString(R.string.blend_lighten)));
        blendItems.add(new BlendModeItem(buildAssetPath("blend_hardlight.jpg"), mContext.getString(R.string.blend_hardlight)));
        blendItems.add(new BlendModeItem(buildAssetPath("blend_softlight.jpg"), mContext.getString(R.string.blend_softlight)));
        blendItems.add(new BlendModeItem(buildAssetPath("blend_linearburn.jpg"), mContext.getString(R.string.blend_linearburn)));
        blendItems.add(new BlendModeItem(buildAssetPath("blend_colorburn.jpg"), mContext.getString(R.string.blend_colorburn)));
        blendItems.add(new BlendModeItem(buildAssetPath("blend_colordodge.jpg"), mContext.getString(R.string.blend_colordodge)));
        adapter.addAll(blendItems, 0);

        // NONE 是 null，无混合模式效果
        blendParams.clear();
        // blendParams is cleared before refilling so that a repeat load does not add a second set;
        // its index 0 (Screen) is shown at list position 1.
        blendParams.add(new BlendParameters.Screen());
        blendParams.add(new BlendParameters.Darken());
        blendParams.add(new BlendParameters.Overlay());
        blendParams.add(new BlendParameters.Multiply());
        blendParams.add(new BlendParameters.Lighten());
        blendParams.add(new BlendParameters.HardLight());
        blendParams.add(new BlendParameters.SoftLight());
        blendParams.add(new BlendParameters.LinearBurn());
        blendParams.add(new BlendParameters.ColorBurn());
        blendParams.add(new BlendParameters.ColorDodge());
    }

    /**
     * The exit dialog offers two choices: cancel leaves editing in progress with the preview
     * unchanged, and confirm dismisses the dialog and passes originalBlend to onRevert.
     */
    private void showExitDialog() {
        DialogUtils.createAlertDialog(mContext, mContext.getString(R.string.dialog_tips),
                mContext.getString(R.string.cancel_all_changed),
                mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 继续编辑
                    }
                }, mContext.getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // 还原到原始效果并退出
                        if (listener != null) {
                            listener.onRevert(originalBlend);
                        }
                    }
                }, false, null).show();
    }


    /**
     * Sets both the original and the current blend, so the back check sees no change until the
     * user picks another entry. While the list is not built, only the fields change, and
     * initRecyclerView selects the matching entry later.
     */
    public void setSelectedBlend(BlendParameters parameters) {
        this.originalBlend = parameters;
        this.currentBlend = parameters;
        if (recyclerView != null) {
            if (originalBlend == null) {
                // 说明当前为 None 效果
                adapter.setChecked(0);
                recyclerView.scrollToPosition(0);
            } else {
                // 遍历混合模式列表定位选中下标
                for (int i = 0; i < blendParams.size(); i++) {
                    if (blendParams.get(i).equals(originalBlend)) {
                        // recyclerView 的 position 和 blendParams 的 i 下标有错位，所以要 +1
                        adapter.setChecked(i + 1);
                        recyclerView.scrollToPosition(i + 1);
                        break;
                    }
                }
            }
        }
    }

    public void setOnMixedModeListener(OnMixedModeListener listener) {
        this.listener = listener;
    }

    /**
     * The null-aware test treats null against null as unchanged. Null against a blend, or a blend
     * against one that is not equal, counts as a change and opens the dialog instead of leaving.
     */
    @Override
    public int onBackPressed() {
        // 检查实时预览是否修改过效果
        if (currentBlend == null ? originalBlend != null : !currentBlend.equals(originalBlend)) {
            showExitDialog();
            return -1; // 拦截返回事件，等待对话框选择
        } else {
            // 没有修改直接退出
            if (listener != null) {
                // The unchanged case still sends onRevert with the original blend before the base
                // class handles back.
                listener.onRevert(originalBlend);
            }
            return super.onBackPressed();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // initViews must run first, because initRecyclerView uses the recyclerView assigned there.
        mRoot = inflater.inflate(R.layout.vepub_fragment_mixed_mode, container, false);
        initViews();
        initRecyclerView();
        return mRoot;
    }

    /**
     * onBlendPreview is sent on each list click, onConfirm from the sure button, and onRevert from
     * back or from the exit dialog.
     */
    public interface OnMixedModeListener {
        /**
         * 确认保存修改
         */
        void onConfirm();

        /**
         * 恢复到编辑前的混合模式
         *
         * @param originalBlend 原始混合模式参数
         */
        void onRevert(BlendParameters originalBlend);

        /**
         * 实时预览混合模式
         *
         * @param currentBlend 当前效果
         */
        void onBlendPreview(BlendParameters currentBlend);
    }
}
