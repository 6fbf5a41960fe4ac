/*
 * Panel with three bars for skin smoothing, whitening and rosiness. setConfig keeps a copy of the
 * incoming filter as original, reads its three strengths out of the filter's built parameters, and
 * copies it into the working beauty. Each move of a bar by the user writes all three strengths
 * into the working beauty and reports a copy. Sure reports a copy with the apply-all choice;
 * cancel or back reports a copy of original. setConfig may come before or after the view is built,
 * since the bars are refreshed once the view exists.
 */
package com.dalrivio.publik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alvaza.models.VisualFilterConfig;
import com.dalrivio.publik.R;

/**
 * The beauty panel: smoothing, whitening and rosiness of the skin, each 0..1. Every change is
 * reported; sure reports the result (and whether it goes to all media), cancel the beauty the
 * panel was opened with.
 */
public class BeautyFragment extends BaseFragment {
    private Listener listener;
    /**
     * Hides the box and forces applyAll to false on sure.
     */
    private boolean singleMode = false;
    /**
     * The beauty the panel was opened with, handed back on cancel.
     */
    private VisualFilterConfig.SkinBeauty original;
    /**
     * Edited in place by the bars. Listeners only ever get copies, so later moves don't change
     * what they already hold.
     */
    private final VisualFilterConfig.SkinBeauty beauty = new VisualFilterConfig.SkinBeauty();
    /**
     * Kept in 0..1; the bars show them times 100.
     */
    private float smooth, whitening, ruddy;
    private SeekBar smoothBar, whiteningBar, ruddyBar;
    private CheckBox applyAllBox;

    public static BeautyFragment newInstance() {
        return new BeautyFragment();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Single mode has no "apply to all" (one media of a collage).
     */
    public void setSingleMode(boolean singleMode) {
        this.singleMode = singleMode;
    }

    /**
     * The media's current beauty filter, or null for none.
     */
    public void setConfig(VisualFilterConfig config) {
        // A null config, or one that is not a beauty filter, gives a default beauty as the
        // original.
        original = config instanceof VisualFilterConfig.SkinBeauty
                ? ((VisualFilterConfig.SkinBeauty) config).copy() : new VisualFilterConfig.SkinBeauty();
        // The filter keeps its strengths in its engine parameters.
        smooth = valueOf(original, "beauty");
        whitening = valueOf(original, "whitening");
        ruddy = valueOf(original, "ruddy");
        beauty.copyValue(original);
        if (mRoot != null) {
            refreshViews();
        }
    }

    private static float valueOf(VisualFilterConfig.SkinBeauty config, String key) {
        Object value = config.build().get(key);
        // A missing key or a non-Float value reads as 0, so that bar starts at zero.
        return value instanceof Float ? (Float) value : 0f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.editor12_fragment_beauty, container, false);
        ((TextView) $(R.id.tvBottomTitle)).setText(R.string.editor12_beauty_title);
        applyAllBox = $(R.id.editor12_cb_apply_all);
        smoothBar = $(R.id.editor12_sb_beauty);
        whiteningBar = $(R.id.editor12_sb_whitening);
        ruddyBar = $(R.id.editor12_sb_ruddy);
        SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set by refreshViews is skipped, so filling the bars reports nothing.
                if (!fromUser) {
                    return;
                }
                // For example, progress 35 gives 0.35.
                float value = progress / 100f;
                if (seekBar == smoothBar) {
                    smooth = value;
                } else if (seekBar == whiteningBar) {
                    whitening = value;
                } else {
                    ruddy = value;
                }
                // All three are written each time, so the working beauty always matches the bars.
                beauty.setBeauty(smooth).setWhitening(whitening).setRuddy(ruddy);
                if (listener != null) {
                    listener.onBeautyChanged(beauty.copy());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        smoothBar.setOnSeekBarChangeListener(barListener);
        whiteningBar.setOnSeekBarChangeListener(barListener);
        ruddyBar.setOnSeekBarChangeListener(barListener);
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // In single mode applyAll is always false, whatever the box shows.
                    listener.onSure(!singleMode && applyAllBox.isChecked(), beauty.copy());
                }
            }
        });
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Fills the bars from an earlier setConfig, or with zeros if none came yet.
        refreshViews();
        return mRoot;
    }

    private void refreshViews() {
        applyAllBox.setVisibility(singleMode ? View.GONE : View.VISIBLE);
        // Unchecked on every refresh, so each setConfig or new view starts without apply-all.
        applyAllBox.setChecked(false);
        // Rounded to the nearest step: 0.355 shows as 36.
        smoothBar.setProgress(Math.round(smooth * 100));
        whiteningBar.setProgress(Math.round(whitening * 100));
        ruddyBar.setProgress(Math.round(ruddy * 100));
    }

    @Override
    public int onBackPressed() {
        if (listener != null) {
            // original is null only if setConfig never ran; then a default beauty is sent.
            // Returning 1 tells the host back was handled.
            listener.onCancel(original == null ? new VisualFilterConfig.SkinBeauty() : original.copy());
        }
        return 1;
    }

    public interface Listener {
        void onBeautyChanged(VisualFilterConfig.SkinBeauty beauty);

        void onSure(boolean applyAll, VisualFilterConfig.SkinBeauty beauty);

        void onCancel(VisualFilterConfig.SkinBeauty beauty);
    }
}
