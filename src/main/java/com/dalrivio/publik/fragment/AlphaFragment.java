/*
 * Shows a seek bar that previews a transparency value and reports it to an AlphaListener on
 * confirm or back. alphaValue holds the alpha set by the caller, while tempAlpha follows the
 * slider as progress divided by 100. Going back with an unconfirmed change asks first, and on
 * discard reports the original alpha.
 */
package com.dalrivio.publik.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalrivio.publik.R;
import com.dalrivio.publik.ui.ExtSeekBar2;
import com.dalrivio.publik.utils.DialogUtils;

/**
 * 透明度调节
 */
public class AlphaFragment extends BaseFragment {
    /**
     * Committed alpha from 0 to 1, set by setAlpha and reported back when leaving without a
     * change.
     */
    private float alphaValue;
    /**
     * Slider value as a fraction; 0 also counts as no pending change, so going back does not
     * prompt.
     */
    private float tempAlpha;
    private CheckBox checkAll;
    private ExtSeekBar2 seekBar;
    private AlphaListener listener;
    /**
     * Read only in onCreateView, so setCheckAllHidden must be called before the view is created.
     */
    private boolean hideCheckAll = false;

    public static AlphaFragment newInstance() {
        Bundle args = new Bundle();
        AlphaFragment fragment = new AlphaFragment();
        fragment.setArguments(args);
        return fragment;
    }


    public void setAlpha(float mAlpha) {
        this.alphaValue = mAlpha;
        if (seekBar != null) {
            // Before the view exists only the field is stored and onResume applies it; for
            // example, 0.6 on a bar with max 100 becomes progress 60.
            seekBar.setProgress((int) (mAlpha * seekBar.getMax()));
        }
    }

    public void setListener(AlphaListener listener) {
        this.listener = listener;
    }

    public void setCheckAllHidden(boolean isHide) {
        this.hideCheckAll = isHide;
    }

    public void confirmDiscard() {
        DialogUtils.createAlertDialog(mContext, mContext.getString(R.string.dialog_tips), mContext.getString(R.string.cancel_all_changed),
                mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }, mContext.getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        /**设置不变， 则退出时则不应用、和不设置透明*/
                        tempAlpha = 0;
                        onBackPressed();
                    }
                }, false, null).show();
    }

    @Override
    public int onBackPressed() {
        // Prompts only when the slider sits at a non-zero value other than the committed one: with
        // alphaValue 0.8, progress 40 gives 0.4 and a prompt, while progress 80 exits straight
        // away.
        if (tempAlpha != 0 && alphaValue != tempAlpha) {
            /**设置了，但是没确定*/
            confirmDiscard();
        } else {
            if (listener != null) {
                listener.onAlphaChanged(alphaValue);
            }
        }
        return super.onBackPressed();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepub_fragment_alpha, container, false);
        seekBar = $(R.id.sb_alpha);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs when setProgress is called from code, which keeps tempAlpha in step
                // with alphaValue; only drags by the user send previews.
                tempAlpha = progress / 100.0f;
                if (listener != null && fromUser) {
                    listener.onAlphaPreview(tempAlpha);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        TextView tvTitle = $(R.id.tvBottomTitle);
        tvTitle.setText(R.string.subtitle_alpha);
        checkAll = $(R.id.cb_All);
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Sends the slider value rather than alphaValue, together with whether it
                    // applies to all items.
                    listener.onConfirm(tempAlpha, checkAll.isChecked());
                }
            }
        });
        checkAll.setVisibility(hideCheckAll ? View.GONE : View.VISIBLE);
        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the slider from the committed alpha, scaling by 100 to match the division in the
        // listener.
        seekBar.setProgress((int) (alphaValue * 100));
    }


    public interface AlphaListener {
        void onAlphaChanged(float alpha);

        void onConfirm(float alpha, boolean isAll);

        void onAlphaPreview(float alpha);
    }
}
