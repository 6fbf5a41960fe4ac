/*
 * Fragment that asks the VirtualVideo for a list of cadence times and lets the user confirm it.
 * requestCadence shows a loading dialog, and the library callback stores the times and posts them
 * as text to a Handler. The Handler was made on the thread running onCreateView; it closes the
 * dialog and shows the text or a toast. onCreateView must build the seek bar and the handler
 * before startCadenceAnalysis makes the first request, at ratio 0.5. Releasing the seek bar maps
 * its position to a new ratio and requests again only if the ratio changed. Confirm passes the
 * stored times to KadianCallback, and cancel or back calls onBack.
 */
package com.dalrivio.publik.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alvaza.VirtualAudio;
import com.alvaza.VirtualVideo;
import com.dalrivio.publik.R;
import com.dalrivio.publik.ui.ExtSeekBar2;
import com.dalrivio.publik.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class KadianFragment extends BaseFragment {

    private VirtualVideo virtualVideo;
    private Handler handler;
    private ExtSeekBar2 seekBar;
    /**
     * Last requested ratio, used to skip repeat requests; it starts at 0.5 for the first analysis.
     */
    private float cadenceRatio = 0.5f;
    private ArrayList<Float> cadenceTimes = new ArrayList<>();
    private KadianCallback callback;
    /**
     * Message code that the handler checks to recognise a cadence result.
     */
    private int messageWhat = 30;

    public static KadianFragment newInstance() {
        Bundle args = new Bundle();
        KadianFragment ret = new KadianFragment();
        ret.setArguments(args);
        return ret;
    }

    /**
     * Does nothing without a VirtualVideo, so no loading dialog is shown either.
     */
    private void requestCadence(float ratio) {
        if (virtualVideo != null) {
            DialogUtils.showLoading(getContext(), R.string.isloading);
            virtualVideo.getCadenceTime(ratio, new VirtualAudio.CadenceTimeCallback() {
                @Override
                public void onGetCadenceTime(List<Float> timeList) {
                    // The old list is cleared before the result is stored, so an empty or null
                    // result leaves it empty.
                    cadenceTimes.clear();
                    if (timeList != null && timeList.size() > 0) {
                        StringBuffer buffer = new StringBuffer();
                        for (Float r : timeList) {
                            // Builds display text such as "1.2--3.5--" from the times.
                            buffer.append(r + "--");
                        }
                        cadenceTimes.addAll(timeList);
                        handler.obtainMessage(messageWhat, buffer.toString())
                                .sendToTarget();
                    } else {
                        handler.obtainMessage(messageWhat, "").sendToTarget();
                    }
                }
            });
        }
    }

    private void initSeekBar() {
        seekBar = $(R.id.sb_kadian);
        seekBar.setProportion(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // A full-scale drop is pulled back two steps, so the ratio below never reaches 0.
                if (progress == KadianFragment.this.seekBar.getMax()) {
                    progress = KadianFragment.this.seekBar.getMax() - 2;
                }
                // Ratio is 1 minus the fraction of the scale. With a max of 100, progress 30 gives
                // 0.7, and progress 100 becomes 98, which gives 0.02.
                float curRatio = 1 - progress / (KadianFragment.this.seekBar.getMax() + 0.0f);
                if (cadenceRatio != curRatio) {
                    cadenceRatio = curRatio;
                    requestCadence(curRatio);
                }
            }
        });
        ((TextView) $(R.id.tvBottomTitle)).setText(getString(R.string.preview_kadian));
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onConfirm(cadenceTimes);
                }
            }
        });

    }

    private void startCadenceAnalysis() {
        requestCadence(cadenceRatio);
    }

    private void initHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Closes the loading dialog, then shows the time text or, for an empty result, a
                // no-cadence toast.
                if (msg.what == messageWhat) {
                    DialogUtils.dismissLoading();
                    String str = (String) msg.obj;
                    if (!TextUtils.isEmpty(str)) {
                        TextView tvShow = $(R.id.show);
                        tvShow.setText(str);
                    } else {
                        onToast(R.string.noKadian);
                    }
                }
                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        });
    }

    public void setVirtualVideo(VirtualVideo virtualVideo) {
        this.virtualVideo = virtualVideo;
    }

    public void setCallback(KadianCallback callback) {
        this.callback = callback;
    }

    @Override
    public int onBackPressed() {
        if (callback != null) {
            callback.onBack();
        }
        // The callback is told first, then the base class handles the press.
        return super.onBackPressed();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepub_fragment_kadian, container, false);
        initSeekBar();
        initHandler();
        startCadenceAnalysis();
        return mRoot;
    }

    public interface KadianCallback {
        void onConfirm(ArrayList<Float> timeList);

        void onBack();
    }
}
