/*
 * Lets the user adjust two volume levels in the editor: the original video track's factor, kept in
 * the host's shared holder, and the factor of one attached audio clip or music item. onCreateView
 * snapshots the starting values, then every user-driven seek bar move writes straight into the
 * model, and for the video also into the host's virtual video, so playback follows at once.
 * Confirm reports through the callback and index listener; cancel or back compares current values
 * with the snapshot and either exits or asks before restoring them. setAudioInfo or setSoundInfo
 * must be called before the view is created, because the snapshot is taken there.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvaza.utils.Log;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.R;
import com.dalrivio.publik.fragment.callback.IndexListener;
import com.dalrivio.publik.model.SoundInfo;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.EditorConfig;
import com.dalrivio.publik.utils.GraffitiListHolder;

/**
 * 音量调节界面
 */
public class AudioVolumeFragment extends BaseFragment {

    private SeekBar videoSeekBar;
    private SeekBar audioSeekBar;
    private AudioInfo audioInfo;
    private SoundInfo soundInfo;
    private EditorHost editorHost;

    /**
     * Starting factor of the audio clip or music, captured in onCreateView and used to detect
     * edits and to restore on discard.
     */
    private int audioFactor;
    private GraffitiListHolder volumeController;

    private IndexListener volumeChangeListener;

    /**
     * Starting video factor from the shared holder, kept for the same comparison and restore as
     * audioFactor.
     */
    private int oldVideoFactor;

    /**
     * 创建音量调整界面
     *
     * @return 音量调节界面
     */
    public static AudioVolumeFragment newInstance() {
        Bundle args = new Bundle();
        AudioVolumeFragment fragment = new AudioVolumeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 恢复原来的设置
     *
     * @param isCancel 是否是取消，如果是取消的话那么是不需要去设置数据的
     */
    private void revertChanges(boolean isCancel) {
        // Only a false argument restores the snapshot; true just closes through the callback.
        if (!isCancel) {
            //更改视频的音量
            volumeController.setFactor(oldVideoFactor);
            //还原音频
            if (audioInfo != null) {
                audioInfo.setFactor(audioFactor);
            }
            //还原音乐
            if (soundInfo != null) {
                soundInfo.setMixFactor(audioFactor);
            }
            //更改各自的音量
            audioSeekBar.setProgress(audioFactor);
            videoSeekBar.setProgress(oldVideoFactor);
            //刷新界面
            editorHost.getVirtualVideo().setOriginalMixFactor(volumeController.getFactor());
            if (volumeChangeListener != null) {
                volumeChangeListener.onIndexChanged(volumeController.getFactor());
            }
        }

        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * Last music factor chosen, exposed so the caller can read it after the fragment closes.
     */
    private int mixProgress;

    public int getMixProgress() {
        return mixProgress;
    }

    private VolumeEditCallback callback;

    public void setCallback(VolumeEditCallback callback) {
        this.callback = callback;
    }

    public void setAudioInfo(AudioInfo audioInfo) {
        this.audioInfo = audioInfo;
    }

    public void setSoundInfo(SoundInfo soundInfo) {
        this.soundInfo = soundInfo;
    }

    /**
     * 显示退出确认框
     */
    public void confirmDiscard() {
        // Cancel leaves every edit in place; sure restores the snapshot and then closes through
        // revertChanges.
        DialogUtils.create(mContext, mContext.getString(R.string.dialog_tips), mContext.getString(R.string.cancel_all_changed), mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                //直接返回
            }
        }, mContext.getString(R.string.sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                revertChanges(false);
                dialogInterface.dismiss();
            }
        }, false, null).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both EditorHost and EditorConfig, otherwise these casts
        // throw ClassCastException; the index listener is optional.
        editorHost = (EditorHost) context;
        volumeController = ((EditorConfig) context).getGraffitiListHolder();
        if (context instanceof IndexListener) {
            volumeChangeListener = (IndexListener) context;
        }
    }

    @Override
    public int onBackPressed() {
        if (audioInfo != null) {
            // Unchanged values mean nothing to discard, so the fragment closes without a dialog;
            // any difference in either bar brings up the confirmation.
            if (audioFactor == audioInfo.getFactor() && oldVideoFactor == volumeController.getFactor()) {
                //表示没有编辑过
                if (callback != null) {
                    callback.onCancel();
                }
            } else {
                confirmDiscard();
            }
        } else if (soundInfo != null) {
            //和音乐对比
            if (audioFactor == soundInfo.getMixFactor() && oldVideoFactor == volumeController.getFactor()) {
                if (callback != null) {
                    callback.onCancel();
                }
            } else {
                confirmDiscard();
            }

        }
        // The same result is returned on every path.
        return -1;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepub_fragment_audio_volume, container, false);
        //音频
        audioSeekBar = $(R.id.sbAudio);
        // Max is set before setProgress so stored factors map onto a 0 to 100 range, with larger
        // values clamped to the end of the bar.
        audioSeekBar.setMax(100);
        //拿到原数据
        if (audioInfo != null) {
            audioFactor = audioInfo.getFactor();
            audioSeekBar.setProgress(audioFactor);
        }

        if (soundInfo != null) {
            // When both items are set, the music factor overwrites the audio clip's value read
            // just above, so the snapshot follows the music.
            mixProgress = audioFactor = soundInfo.getMixFactor();
            audioSeekBar.setProgress(audioFactor);
        }

        //进行数据更改
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds whether the most recent progress change came from touch, so
            // onStopTrackingTouch can ignore programmatic changes such as those made by
            // revertChanges.
            private boolean userDriven;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls arrive with fromUser false and are not written
                // back into the model.
                userDriven = fromUser;
                if (userDriven) {
                    if (audioInfo != null) {
                        audioInfo.setFactor(progress);
                    }
                    if (soundInfo != null) {
                        soundInfo.setMixFactor(progress);
                        mixProgress = progress;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the bar after a drag starts playback if it is paused, so the user
                // hears the new level.
                if (userDriven) {
                    if (!editorHost.isPlaying()) {
                        editorHost.play();
                    }
                }
            }
        });

        //视频
        videoSeekBar = $(R.id.sbarVideo);
        videoSeekBar.setMax(100);
        // Read in onCreateView rather than onAttach so the snapshot matches the value shown when
        // the bar appears.
        oldVideoFactor = volumeController.getFactor();
        Log.e(TAG, "mOldVideoFactor===>" + oldVideoFactor);
        videoSeekBar.setProgress(oldVideoFactor);
        videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean userDriven;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                userDriven = b;
                if (userDriven) {
                    volumeController.setFactor(progress);
                    // The value is read back from the holder rather than using progress directly,
                    // so the virtual video gets whatever the holder actually stored.
                    editorHost.getVirtualVideo().setOriginalMixFactor(volumeController.getFactor());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (userDriven) {
                    if (!editorHost.isPlaying()) {
                        editorHost.play();
                    }
                }
            }
        });
        //BottomLIstener
        TextView tvBottomTitle = $(R.id.tvBottomTitle);
        tvBottomTitle.setText(R.string.volume);
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button goes through the same edit check as the system back key.
                onBackPressed();
            }
        });
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edits are already in the models, so confirming only notifies the callback
                // and reports the current video factor to the index listener.
                if (callback != null) {
                    callback.onConfirm();
                }
                //保存数据
                if (volumeChangeListener != null) {
                    volumeChangeListener.onIndexChanged(volumeController.getFactor());
                }
            }
        });
        return mRoot;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public interface VolumeEditCallback {
        /**
         * 保存数据
         */
        void onConfirm();

        /**
         * 退出音量调节
         */
        void onCancel();
    }
}
