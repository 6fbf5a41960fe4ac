/*
 * Keeps four beauty levels from 0 to 1 and builds one seek bar per level and one clickable entry
 * per prop bundle into the given layouts, with the radio group switching which layout shows. The
 * owner learns of changes only through ReadyCallback, then reads the getters, which report 0 while
 * beauty is disabled. When the panel is not enabled, the constructor hides the root and builds
 * nothing.
 */
package com.dalrivio.publik.faceu;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.dalrivio.api.manager.FaceInfo;
import com.dalrivio.api.manager.FaceuConfig;

import java.util.List;

/**
 * The beauty panel of the camera: the first tab sets the beauty levels (colour, blur, cheek
 * thinning, eye enlarging, 0..1), the second picks a prop bundle of the FaceuConfig. It works
 * only when the beauty library is authorised.
 */
class BeautyPanel {
    private final RadioGroup radioGroup;
    private final View beautyLayout;
    private final boolean faceuEnabled;
    private final FaceuConfig faceuConfig;
    private final BundleListener bundleListener;
    private final LinearLayout leftLayout;
    private final LinearLayout topLayout;
    private final LinearLayout rootLayout;
    private final ReadyCallback readyCallback;

    /**
     * Stored from 0 to 1; the bars show them times 100.
     */
    private double colorLevel = 0.5;
    private double blurLevel = 0.5;
    private double cheekThinning = 0;
    private double eyeEnlarging = 0;
    /**
     * When false, the getters report 0 but the stored levels stay, so enabling again restores
     * them.
     */
    private boolean beautyEnabled = true;

    BeautyPanel(RadioGroup radioGroup, View bottomView, View beautyLayout, boolean faceuEnabled,
                FaceuConfig faceuConfig, BundleListener bundleListener, LinearLayout leftLayout,
                LinearLayout topLayout, LinearLayout rootLayout, FaceuPanelConfig panelConfig,
                ReadyCallback readyCallback) {
        this.radioGroup = radioGroup;
        this.beautyLayout = beautyLayout;
        this.faceuEnabled = faceuEnabled;
        this.faceuConfig = faceuConfig;
        this.bundleListener = bundleListener;
        this.leftLayout = leftLayout;
        this.topLayout = topLayout;
        this.rootLayout = rootLayout;
        this.readyCallback = readyCallback;
        // A disabled panel wires nothing: no tab listener, no bars, no props and no ready call.
        if (!faceuEnabled) {
            if (rootLayout != null)
                rootLayout.setVisibility(View.GONE);
            return;
        }
        if (radioGroup != null) {
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The tab is the checked button's position among the group's children, so the
                    // first button shows beauty and the second shows props.
                    showTab(group.indexOfChild(group.findViewById(checkedId)));
                }
            });
        }
        buildBeautyBars();
        buildProps();
        // Tells the owner once building is done, so it can read the starting levels.
        if (readyCallback != null)
            readyCallback.onReady();
    }

    /**
     * One bar for each level, in the beauty tab.
     */
    private void buildBeautyBars() {
        if (leftLayout == null)
            return;
        // Cleared first because setBeautyLevel rebuilds the bars; without it each call would add
        // four more.
        leftLayout.removeAllViews();
        // Indices 0 to 3 go through getLevel and setLevel: colour, blur, cheek thinning, eye
        // enlarging.
        for (int i = 0; i < 4; i++) {
            final int index = i;
            SeekBar bar = new SeekBar(leftLayout.getContext());
            bar.setMax(100);
            bar.setProgress((int) (getLevel(index) * 100));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only moves by the user write a level, as progress over 100, so 73 stores
                    // 0.73.
                    if (fromUser)
                        setLevel(index, progress / 100.0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The owner is told once per drag, when it ends, not on every step.
                    if (readyCallback != null)
                        readyCallback.onReady();
                }
            });
            leftLayout.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * One entry for each prop bundle on disk, in the props tab; the first clears the prop.
     */
    private void buildProps() {
        if (topLayout == null || faceuConfig == null)
            return;
        topLayout.removeAllViews();
        // The clearing entry has position -1 and sends an empty path.
        addProp(null, -1);
        List<FaceInfo> faces = faceuConfig.getFaceList();
        // Position is the index in the face list, so missing bundles leave gaps: with entry 1
        // missing, the entries send -1, 0, 2.
        for (int i = 0; faces != null && i < faces.size(); i++) {
            if (faces.get(i).isExists())
                addProp(faces.get(i).getPath(), i);
        }
    }

    private void addProp(final String path, final int position) {
        View item = new View(topLayout.getContext());
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bundleListener != null)
                    bundleListener.onBundleChanged(path == null ? "" : path, position);
            }
        });
        topLayout.addView(item);
    }

    private void showTab(int index) {
        // Index 0 shows the beauty layout and 1 the props; any other index hides both.
        if (beautyLayout != null)
            beautyLayout.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        if (topLayout != null)
            topLayout.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
    }

    private double getLevel(int index) {
        switch (index) {
            case 0:
                return colorLevel;
            case 1:
                return blurLevel;
            case 2:
                return cheekThinning;
            // Every index past 2 lands on eye enlarging, here and in setLevel.
            default:
                return eyeEnlarging;
        }
    }

    private void setLevel(int index, double value) {
        switch (index) {
            case 0:
                colorLevel = value;
                break;
            case 1:
                blurLevel = value;
                break;
            case 2:
                cheekThinning = value;
                break;
            default:
                eyeEnlarging = value;
                break;
        }
    }

    boolean isFaceuEnabled() {
        return faceuEnabled;
    }

    boolean isVisible() {
        return rootLayout != null && rootLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Levels are 0 (off) to 5 (strongest); colour and blur follow it. Disabled beauty reads 0.
     */
    void setBeautyLevel(int level) {
        // Clamped to 0..5, then scaled: 3 gives 0.6, and 7 counts as 5 and gives 1.0. Cheek and
        // eye levels are left alone.
        double value = Math.max(0, Math.min(5, level)) / 5.0;
        colorLevel = value;
        blurLevel = value;
        buildBeautyBars();
        if (readyCallback != null)
            readyCallback.onReady();
    }

    void setBeautyEnabled(boolean enabled) {
        beautyEnabled = enabled;
        if (readyCallback != null)
            readyCallback.onReady();
    }

    double getColorLevel() {
        return beautyEnabled ? colorLevel : 0;
    }

    double getBlurLevel() {
        return beautyEnabled ? blurLevel : 0;
    }

    double getCheekThinning() {
        return beautyEnabled ? cheekThinning : 0;
    }

    double getEyeEnlarging() {
        return beautyEnabled ? eyeEnlarging : 0;
    }

    void release() {
        // Detaches the tab listener and drops the built views; the levels stay.
        if (radioGroup != null)
            radioGroup.setOnCheckedChangeListener(null);
        if (leftLayout != null)
            leftLayout.removeAllViews();
        if (topLayout != null)
            topLayout.removeAllViews();
    }

    /**
     * Fired after building, after each drag, and after setBeautyLevel or setBeautyEnabled.
     */
    interface ReadyCallback {
        void onReady();
    }
}
