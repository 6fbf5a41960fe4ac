/*
 * Lets the user set a mix factor from 0 to 100 with a slider, then either keep it or roll it back.
 * In scene mode the value goes to the first media of the host's scene. Otherwise it goes to the
 * GraffitiListHolder and is pushed to the host's virtual video. The value read in onAttach, or
 * from the scene in onCreateView, is the baseline that a confirmed cancel writes back.
 * setSceneMode has to be called before onCreateView, which reads the flag to choose its source.
 */
package com.dalrivio.publik.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alvaza.models.Scene;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.R;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.EditorConfig;
import com.dalrivio.publik.utils.GraffitiListHolder;

public class VolumeFragment extends BaseFragment {

    private EditorHost editorHost;
    private GraffitiListHolder volumeHolder;
    private boolean sceneMode = false;
    private SeekBar seekBar;
    private Scene scene;
    private SceneProvider sceneProvider;
    /**
     * Baseline factor: compared with the current value in onCancelClick and written back by
     * applyVolume when the user confirms the cancel dialog.
     */
    private int factor;

    public static VolumeFragment newInstance() {
        Bundle args = new Bundle();
        VolumeFragment fragment = new VolumeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With isCancel false, the baseline is restored before going back; with true, the current
     * values stay. editorHost.onBack is called either way.
     */
    private void applyVolume(boolean isCancel) {
        if (!isCancel) {
            // Restore the factor that was active when the fragment opened
            if (sceneMode) {
                scene.getAllMedia().get(0).setMixFactor(factor);
            } else {

                volumeHolder.setFactor(factor);
                editorHost.getVirtualVideo().setOriginalMixFactor(volumeHolder.getFactor());
            }
        }
        editorHost.onBack();
    }

    private void showCancelDialog() {
        // The dialog is shown only while isRunning is true; otherwise a cancel click with a
        // changed value does nothing.
        if (isRunning) {
            DialogUtils.createAlertDialog(mContext,
                    mContext.getString(R.string.dialog_tips),
                    mContext.getString(R.string.cancel_all_changed),
                    mContext.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        // Leaves the edited value in place.
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    },
                    mContext.getString(R.string.sure),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            applyVolume(false);
                            dialog.dismiss();
                        }
                    }, false, null).show();
        }
    }

    /**
     * Must be set before onCreateView, which uses it to choose where the slider's starting value
     * comes from.
     */
    public void setSceneMode(boolean sceneMode) {
        this.sceneMode = sceneMode;
    }

    /**
     * Asks for confirmation only when the current factor (the slider in scene mode, the holder
     * otherwise) differs from the saved one; otherwise it goes back directly.
     */
    public void onCancelClick() {
        if (getActivity() != null) {
            int current = sceneMode ? seekBar.getProgress() : volumeHolder.getFactor();
            if (factor != current) {
                showCancelDialog();
            } else {
                editorHost.onBack();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SceneProvider, EditorHost and EditorConfig, or these casts throw
        // ClassCastException.
        sceneProvider = (SceneProvider) context;
        editorHost = (EditorHost) context;
        volumeHolder = ((EditorConfig) context).getGraffitiListHolder();
        // The holder's value at attach time is the non-scene baseline; scene mode replaces it in
        // onCreateView.
        factor = volumeHolder.getFactor();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepub_fragment_volume, container, false);
        seekBar = $(R.id.sb_factor);
        // The range 0 to 100 matches the values written to the holder and the scene media.
        seekBar.setMax(100);
        if (sceneMode) {
            scene = sceneProvider.getScene();
            // A scene without media makes get(0) throw. The exception is caught, so the slider
            // keeps its default position and factor keeps the holder's value.
            try {
                factor = scene.getAllMedia().get(0).getMixFactor();
                seekBar.setProgress(factor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            seekBar.setProgress(volumeHolder.getFactor());
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write values. The setProgress calls above report fromUser false
                // and leave the model unchanged.
                if (fromUser) {
                    if (sceneMode) {
                        // The scene is fetched again on each change instead of reusing the field.
                        scene = sceneProvider.getScene();
                        scene.getAllMedia().get(0).setMixFactor(progress);
                    } else {
                        volumeHolder.setFactor(progress);
                        editorHost.getVirtualVideo().setOriginalMixFactor(volumeHolder.getFactor());
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The host is notified once per drag, when the finger lifts, not on every step.
                editorHost.onFactorChanged();
            }
        });
        ((TextView) $(R.id.tvFactorType)).setText(R.string.videoVoice);
        ((TextView) $(R.id.tvBottomTitle)).setText(R.string.volume);
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick();

            }
        });
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeping the value needs no write here, because the slider has already applied
                // each change.
                editorHost.onSure();
            }
        });
        return mRoot;
    }


}
