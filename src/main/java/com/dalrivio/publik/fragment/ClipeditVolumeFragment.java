/*
 * Shows a bottom panel with two tabs: one tab holds a volume slider (0 to 100), and the other
 * holds fade-in and fade-out sliders mapped to levels from 0 to scaleMax. The caller passes
 * starting values through setValues and a VolumeListener. Slider moves go to the listener as they
 * happen. Cancel reports the starting values back, and confirm reports the slider's current
 * progress, both fade levels and the apply-to-all checkbox. setValues works before or after the
 * view exists, while setHideApplyToAll is read only when the views are built, so it has to be set
 * before onCreateView.
 */
package com.dalrivio.publik.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alvaza.base.lib.ui.ExtButton;
import com.dalrivio.publik.R;
import com.dalrivio.publik.ui.ExtSeekBar2;

public class ClipeditVolumeFragment extends BaseFragment {
    /**
     * Starting volume. Cancel reports it back, and onResume puts the slider back to it.
     */
    private int initialProgress = 0;
    private int currentProgress;

    /**
     * Starting fade levels from setValues, reported unchanged by onBackPressed.
     */
    private float fadeInVolume;
    private float fadeOutVolume;

    /**
     * Current fade levels. The fade sliders' listeners update them, and confirm reports them.
     */
    private float fadeInLevel;
    private float fadeOutLevel;

    /**
     * Converts fade slider progress to a level: progress 35 gives 10 * 35 / 100 = 3.5.
     */
    private final float scaleMax = 10f;

    /**
     * Read only at the end of initViews, so changing it after the view is built has no effect.
     */
    private boolean hideApplyToAll = false;

    public static ClipeditVolumeFragment newInstance() {
        Bundle args = new Bundle();
        ClipeditVolumeFragment fragment = new ClipeditVolumeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private LinearLayout volumeLayout;
    private LinearLayout fadeLayout;
    private ExtSeekBar2 factorSeekBar;
    private ExtSeekBar2 volumeInSeekBar;
    private ExtSeekBar2 volumeOutSeekBar;
    private CheckBox applyToAllCheck;
    private ExtButton volumeButton;
    private ExtButton fadeButton;

    /**
     * Called from onCreateView after mRoot is inflated. It wires the tabs, the cancel and confirm
     * icons, and the three sliders.
     */
    private void initViews() {
        applyToAllCheck = $(R.id.cbVolumeApplyToAll);
        volumeLayout = $(R.id.ll_volume);
        fadeLayout = $(R.id.fade_in_out);
        factorSeekBar = $(R.id.sb_factor);
        volumeInSeekBar = $(R.id.sb_volume_in);
        volumeOutSeekBar = $(R.id.sb_volume_out);
        volumeButton = $(R.id.btn_volume);
        fadeButton = $(R.id.btn_fade_in_out);

        // Tab switch: shows the volume panel, hides the fade panel and highlights the volume
        // button.
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                volumeLayout.setVisibility(View.VISIBLE);
                fadeLayout.setVisibility(View.GONE);
                updateButtonStyles(true);
            }
        });

        // The reverse switch, from volume to fade.
        fadeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                volumeLayout.setVisibility(View.GONE);
                fadeLayout.setVisibility(View.VISIBLE);
                updateButtonStyles(false);
            }
        });

        // Initial state
        volumeLayout.setVisibility(View.VISIBLE);
        fadeLayout.setVisibility(View.GONE);
        // The panel always opens on the volume tab.
        updateButtonStyles(true);
        volumeLayout.setVisibility(View.VISIBLE);
        fadeLayout.setVisibility(View.GONE);

        ((TextView) $(R.id.tvBottomTitle)).setText(getText(R.string.volume));
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes through onBackPressed, so the listener receives onCancel with the
                // starting values.
                onBackPressed();
            }
        });
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the slider directly, so confirm reports its position even if no drag has
                // finished. The fade levels sent are whatever the listeners last computed, or the
                // setValues values if no fade slider has moved.
                currentProgress = factorSeekBar.getProgress();
                if (volumeListener != null) {
                    volumeListener.onConfirm(applyToAllCheck.isChecked(), currentProgress, fadeInLevel, fadeOutLevel);
                }
            }
        });

        factorSeekBar.setMax(100);
        factorSeekBar.setMinValue(0);
        // Progress is set before the listener is attached, so the starting position does not fire
        // onVolumeChanged.
        factorSeekBar.setProgress(initialProgress);
        factorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Records whether the latest change came from touch, so only a user drag sends the
            // finished event on release.
            private boolean fromUser = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                fromUser = b;
                if (volumeListener != null) {
                    // Every change, including setProgress calls from setValues or onResume once
                    // this listener exists, is sent with finished=false.
                    volumeListener.onVolumeChanged(progress, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // No action needed
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                currentProgress = seekBar.getProgress();
                if (fromUser) {
                    if (volumeListener != null) {
                        volumeListener.onVolumeChanged(currentProgress, true);
                    }
                }
            }
        });

        // Converts a level back to a slider position: level 2.5 on a slider with max 100 gives 2.5
        // / 10 * 100 = 25. The int cast truncates, and because this runs before the listener is
        // attached it fires no callback.
        volumeInSeekBar.setProgress((int) (fadeInVolume / scaleMax * volumeInSeekBar.getMax()));
        volumeInSeekBar.setProportion((int) scaleMax);
        volumeInSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean fromUser = false;

            // Here the divisor is fixed at 100, not taken from getMax. fadeInLevel changes only
            // while a listener is set.
            private void applyFadeIn(int progress) {
                if (volumeListener != null) {
                    fadeInLevel = scaleMax * progress / 100;
                    volumeListener.onFadeInChanged(fadeInLevel);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                fromUser = b;
                applyFadeIn(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // No action needed
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When a touch drag is released, the final level is sent again, followed by
                // onFadeFinished.
                if (fromUser) {
                    applyFadeIn(seekBar.getProgress());
                    if (volumeListener != null) {
                        volumeListener.onFadeFinished();
                    }
                }
            }
        });

        volumeOutSeekBar.setProgress((int) (fadeOutVolume / scaleMax * volumeOutSeekBar.getMax()));
        volumeOutSeekBar.setProportion((int) scaleMax);
        volumeOutSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean fromUser = false;

            private void applyFadeOut(int progress) {
                // Same mapping as fade-in, but fadeOutLevel is updated whether or not a listener
                // is set.
                fadeOutLevel = scaleMax * progress / 100;
                if (volumeListener != null) {
                    volumeListener.onFadeOutChanged(fadeOutLevel);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                fromUser = b;
                applyFadeOut(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // No action needed
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (fromUser) {
                    applyFadeOut(seekBar.getProgress());
                    if (volumeListener != null) {
                        volumeListener.onFadeFinished();
                    }
                }
            }
        });
        // INVISIBLE rather than GONE, so the checkbox's space in the layout is kept.
        applyToAllCheck.setVisibility(hideApplyToAll ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The selected tab gets the pressed background and black text, and the other gets the normal
     * background and white text.
     */
    private void updateButtonStyles(boolean volumeSelected) {
        if (volumeSelected) {
            volumeButton.setBackgroundResource(R.drawable.vepub_cover_head_p);
            volumeButton.setTextColor(Color.BLACK);
            fadeButton.setBackgroundResource(R.drawable.vepub_cover_tail_n);
            fadeButton.setTextColor(Color.WHITE);
        } else {
            volumeButton.setBackgroundResource(R.drawable.vepub_cover_head_n);
            volumeButton.setTextColor(Color.WHITE);
            fadeButton.setBackgroundResource(R.drawable.vepub_cover_tail_p);
            fadeButton.setTextColor(Color.BLACK);
        }
    }

    /**
     * Can be called before the view exists, in which case initViews reads these fields later.
     */
    public void setValues(int progress, float volumeIn, float volumeOut) {
        initialProgress = progress;
        fadeInVolume = volumeIn;
        fadeOutVolume = volumeOut;
        currentProgress = initialProgress;
        fadeInLevel = fadeInVolume;
        fadeOutLevel = fadeOutVolume;
        // One null check covers all three sliders because initViews assigns them together. Once
        // the listeners are attached, these setProgress calls fire them: the volume slider calls
        // onVolumeChanged, and the fade sliders overwrite the levels with values rebuilt from the
        // truncated progress.
        if (factorSeekBar != null) {
            factorSeekBar.setProgress(initialProgress);
            volumeInSeekBar.setProgress((int) (fadeInVolume / scaleMax * volumeInSeekBar.getMax()));
            volumeOutSeekBar.setProgress((int) (fadeOutVolume / scaleMax * volumeOutSeekBar.getMax()));
            // Puts back the exact levels that were passed in, undoing the rounding from the
            // listener callbacks just fired.
            fadeInLevel = fadeInVolume;
            fadeOutLevel = fadeOutVolume;
        }
    }

    public void setVolumeListener(VolumeListener volumeListener) {
        this.volumeListener = volumeListener;
    }

    public VolumeListener volumeListener;

    public ClipeditVolumeFragment() {
        // Required empty public constructor
    }

    public void setHideApplyToAll(boolean hideApplyToAll) {
        this.hideApplyToAll = hideApplyToAll;
    }

    /**
     * Sends the starting values so the caller can undo any live changes before the back navigation
     * goes ahead.
     */
    @Override
    public int onBackPressed() {
        if (volumeListener != null) {
            volumeListener.onCancel(initialProgress, fadeInVolume, fadeOutVolume);
        }
        return super.onBackPressed();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // mRoot has to be set before initViews, which looks up the panel's views.
        mRoot = inflater.inflate(R.layout.vepub_fragment_clipedit_volume, container,
                false);
        initViews();
        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the slider each time the fragment resumes. If the position changes,
        // onVolumeChanged fires with finished=false.
        factorSeekBar.setProgress(initialProgress);
    }

    /**
     * For onVolumeChanged, finished is false while the value changes and true only when a touch
     * drag is released.
     */
    public interface VolumeListener {
        public void onVolumeChanged(int volume, boolean finished);

        public void onFadeInChanged(float fadeInLevel);

        public void onFadeOutChanged(float fadeOutLevel);

        public void onFadeFinished();

        public void onCancel(int volume, float fadeInLevel, float fadeOutLevel);

        public void onConfirm(boolean applyToAll, int volume, float fadeInLevel, float fadeOutLevel);
    }
}
