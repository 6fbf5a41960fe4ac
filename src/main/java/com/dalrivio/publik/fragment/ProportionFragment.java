/*
 * Lets the user pick a preview aspect ratio from a radio group and sends each pick to the host at
 * once through EditorHost.setProportion. The button matching the ratio stored in EditorConfig is
 * checked when the view is built. checkedId holds the last confirmed choice: confirm records the
 * current button, and cancel re-checks the saved one. After each change the buttons are disabled
 * for 800 ms, so further taps are ignored until enableRunnable runs.
 */
package com.dalrivio.publik.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.R;
import com.dalrivio.publik.utils.DeviceUtils;
import com.dalrivio.publik.utils.EditorConfig;

public class ProportionFragment extends BaseFragment {

    private EditorHost proportionListener;
    private EditorConfig settings;

    private RadioGroup ratioGroup;

    /**
     * Button of the last confirmed ratio, which cancel restores.
     */
    private int checkedId = R.id.rbProportionOri;

    /**
     * Set while initViews checks the starting button so that the resulting change event does not
     * reapply the ratio. The listener clears it on the event it skips.
     */
    private boolean suppressChange;


    /**
     * Maps a button id to a ratio, with 0 meaning the original proportion; for example, 16:9 gives
     * about 1.778 and 3:4 gives 0.75. Marks only that button selected, sends the ratio to the host
     * and resets the DeviceUtils offset. An unknown id sends 0 and leaves no button selected.
     */
    private void applyRatio(int id) {
        clearRatioSelection();
        float ratio = 0;
        if (id == R.id.rbProportionOri) {
            ratio = 0f;
            ((RadioButton) $(R.id.rbProportionOri)).setSelected(true);
        } else if (id == R.id.rbProportion1x1) {
            ratio = 1;
            ((RadioButton) $(R.id.rbProportion1x1)).setSelected(true);
        } else if (id == R.id.rbProportion169) {
            ratio = 16f / 9f;
            ((RadioButton) $(R.id.rbProportion169)).setSelected(true);
        } else if (id == R.id.rbProportion916) {
            ratio = 9f / 16f;
            ((RadioButton) $(R.id.rbProportion916)).setSelected(true);
        } else if (id == R.id.rbProportion34) {
            ratio = 3f / 4;
            ((RadioButton) $(R.id.rbProportion34)).setSelected(true);
        } else if (id == R.id.rbProportion43) {
            ratio = 4f / 3;
            ((RadioButton) $(R.id.rbProportion43)).setSelected(true);
        }
        proportionListener.setProportion(ratio);
        DeviceUtils.getInstance().setOffset(0);
        DeviceUtils.reset();
    }

    private void initViews() {
        suppressChange = true;
        ratioGroup = $(R.id.rgProportionLine1);

        ((TextView) $(R.id.tvBottomTitle)).setText(R.string.more_orientation);
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a confirmed choice updates checkedId, so a preview applied by a tap is
                // reverted if the user cancels instead.
                checkedId = ratioGroup.getCheckedRadioButtonId();
                proportionListener.onProportionConfirm();
            }
        });
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        ratioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (suppressChange || checkedId == -1) {
                    suppressChange = false;
                    return;
                }
                disableGroup();
                boolean isChecked = ((RadioButton) $(checkedId)).isChecked();
                if (isChecked) {
                    applyRatio(checkedId);
                }

                // The buttons stay disabled for 800 ms after each change, until enableRunnable
                // turns them back on.
                ratioGroup.postDelayed(enableRunnable, 800);

            }
        });
        // Matching uses exact float equality against the same expressions that applyRatio sends.
        // Any other stored value falls back to the original-ratio button.
        float ratio = settings.getGraffitiListHolder().getProportionAsp();
        if (ratio == 0) {
            checkedId = R.id.rbProportionOri;
            ((RadioButton) $(R.id.rbProportionOri)).setSelected(true);
        } else if (ratio == 1) {
            checkedId = R.id.rbProportion1x1;
            ((RadioButton) $(R.id.rbProportion1x1)).setSelected(true);
        } else if (ratio == 16f / 9f) {
            checkedId = R.id.rbProportion169;
            ((RadioButton) $(R.id.rbProportion169)).setSelected(true);
        } else if (ratio == 9f / 16f) {
            checkedId = R.id.rbProportion916;
            ((RadioButton) $(R.id.rbProportion916)).setSelected(true);

        } else if (ratio == 3f / 4f) {
            checkedId = R.id.rbProportion34;
            ((RadioButton) $(R.id.rbProportion34)).setSelected(true);

        } else if (ratio == 4f / 3f) {
            checkedId = R.id.rbProportion43;
            ((RadioButton) $(R.id.rbProportion43)).setSelected(true);
        } else {
            ((RadioButton) $(R.id.rbProportionOri)).setSelected(true);
            checkedId = R.id.rbProportionOri;
        }
        ((RadioButton) $(checkedId)).setChecked(true);

    }

    private Runnable enableRunnable = new Runnable() {
        @Override
        public void run() {
            ratioGroup.setEnabled(true);
            setButtonsEnabled(true);
        }
    };

    /**
     * Disabling a RadioGroup does not disable its children, so each button is enabled or disabled
     * one by one.
     */
    private void setButtonsEnabled(boolean enabled) {
        for (int i = 0; i < ratioGroup.getChildCount(); i++) {
            ratioGroup.getChildAt(i).setEnabled(enabled);
        }
    }


    private void disableGroup() {
        ratioGroup.setEnabled(false);
        setButtonsEnabled(false);
    }

    private void clearRatioSelection() {
        ((RadioButton) $(R.id.rbProportionOri)).setSelected(false);
        ((RadioButton) $(R.id.rbProportion1x1)).setSelected(false);
        ((RadioButton) $(R.id.rbProportion169)).setSelected(false);
        ((RadioButton) $(R.id.rbProportion916)).setSelected(false);
        ((RadioButton) $(R.id.rbProportion34)).setSelected(false);
        ((RadioButton) $(R.id.rbProportion43)).setSelected(false);
    }


    /**
     * Re-checking the confirmed button fires the group listener when the check actually changes.
     * That listener reapplies the confirmed ratio before the host is told about the cancel.
     */
    public void cancel() {
        ((RadioButton) $(checkedId)).setChecked(true);
        proportionListener.onProportionCancel();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement both EditorHost and EditorConfig, or these casts throw
        // ClassCastException.
        proportionListener = (EditorHost) context;
        settings = (EditorConfig) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepub_fragment_proportion, container, false);
        initViews();
        return mRoot;
    }

}
