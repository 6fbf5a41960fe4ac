/*
 * Holds the state of a chroma key edit: a key colour, whether the key is on, and upper and lower
 * thresholds. It mirrors that state onto a checkbox, a colour swatch and two seek bars. Setters
 * called by the host only store values and redraw the views. User changes to the checkbox or to
 * the bars are reported through Callback.onKeyChanged. Sure reports the whole key once, and cancel
 * or back reports cancel and then close.
 */
package com.dalrivio.publik.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalrivio.publik.R;

/**
 * The cutout (chroma key) panel: the colour picked on the preview, whether it is keyed out, and
 * the two thresholds (0..1). The host picks the colour and applies the key; the panel reports
 * changes, sure and cancel.
 */
public class CutoutFragment extends BaseFragment {
    private Callback callback;
    /**
     * Green is the key colour only until the host sets one or a colour is picked on the preview.
     */
    private int keyColor = Color.GREEN;
    /**
     * Thresholds are kept in the range 0..1 and shown on the bars as 0..100.
     */
    private float thresholdUpper = 0.5f;
    private float thresholdLower = 0.5f;
    private boolean keyEnabled = false;
    /**
     * Set by a pick; it gates change reports, the visibility of the colour swatch, and whether
     * sure reports a key at all.
     */
    private boolean colorPicked = false;
    private CheckBox keyBox;
    private View colorView;
    private SeekBar upperBar, lowerBar;

    public static CutoutFragment newInstance() {
        return new CutoutFragment();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public int getKeyColor() {
        return keyColor;
    }

    /**
     * Unlike setPickedColor, this changes only the colour and does not mark it picked or turn the
     * key on.
     */
    public void setKeyColor(int color) {
        keyColor = color;
        refreshViews();
    }

    /**
     * A colour was picked on the preview; it becomes the key.
     */
    public void setPickedColor(int color) {
        keyColor = color;
        colorPicked = true;
        keyEnabled = true;
        refreshViews();
    }

    /**
     * The thresholds of the media's key; its mode follows the key switch (see setKeyEnabled).
     */
    public void setThresholds(float upper, float lower, int mode) {
        thresholdUpper = upper;
        thresholdLower = lower;
        refreshViews();
    }

    /**
     * Also sets colorPicked to the same value, so turning the key off hides the swatch and stops
     * change reports until the key is turned on or a colour is picked again.
     */
    public void setKeyEnabled(boolean enabled) {
        keyEnabled = enabled;
        colorPicked = enabled;
        refreshViews();
    }

    public float getThresholdUpper() {
        return thresholdUpper;
    }

    public float getThresholdLower() {
        return thresholdLower;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.editor12_fragment_cutout, container, false);
        ((TextView) $(R.id.tvBottomTitle)).setText(R.string.editor12_cutout_title);
        keyBox = $(R.id.editor12_cb_key);
        colorView = $(R.id.editor12_v_color);
        upperBar = $(R.id.editor12_sb_upper);
        lowerBar = $(R.id.editor12_sb_lower);
        keyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // refreshViews calls setChecked from code, which also fires this listener;
                // isPressed keeps that echo from being reported as a user change.
                if (buttonView.isPressed()) {
                    keyEnabled = isChecked;
                    notifyChanged();
                }
            }
        });
        SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set by refreshViews arrives with fromUser false and must not write back
                // into the thresholds.
                if (!fromUser) {
                    return;
                }
                if (seekBar == upperBar) {
                    // A progress of 37 gives a threshold of 0.37.
                    thresholdUpper = progress / 100f;
                } else {
                    thresholdLower = progress / 100f;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The host hears about a change once per drag, when the finger lifts, and not at
                // each step of the drag.
                notifyChanged();
            }
        };
        upperBar.setOnSeekBarChangeListener(barListener);
        lowerBar.setOnSeekBarChangeListener(barListener);
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // A key is reported only when it is both on and picked; otherwise hasKey is
                    // false, and the colour and thresholds are sent along anyway.
                    callback.onKeyConfirmed(keyEnabled && colorPicked, keyColor, thresholdUpper, thresholdLower);
                }
            }
        });
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        refreshViews();
        return mRoot;
    }

    private void notifyChanged() {
        // Nothing is reported before a colour has been picked, whatever the checkbox or the bars
        // show.
        if (callback != null && colorPicked) {
            callback.onKeyChanged(keyEnabled, thresholdUpper, thresholdLower);
        }
    }

    private void refreshViews() {
        // The setters may run before the view exists; they only store values, and onCreateView
        // calls this method once its views are found.
        if (mRoot == null) {
            return;
        }
        keyBox.setChecked(keyEnabled);
        colorView.setBackgroundColor(keyColor);
        colorView.setVisibility(colorPicked ? View.VISIBLE : View.INVISIBLE);
        // Rounds the threshold to a whole percent, so 0.456 shows as 46.
        upperBar.setProgress(Math.round(thresholdUpper * 100));
        lowerBar.setProgress(Math.round(thresholdLower * 100));
    }

    @Override
    public int onBackPressed() {
        if (callback != null) {
            // Cancel comes before close, so the host can drop the key while the panel is still
            // open.
            callback.onKeyCancelled();
            callback.onClose();
        }
        return 1;
    }

    public interface Callback {
        /**
         * The panel is gone.
         */
        void onClose();

        void onKeyChanged(boolean enabled, float upper, float lower);

        void onKeyConfirmed(boolean hasKey, int color, float upper, float lower);

        void onKeyCancelled();
    }
}
