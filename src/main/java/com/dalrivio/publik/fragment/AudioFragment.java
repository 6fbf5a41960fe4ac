/*
 * Lets the user record voice-over clips over the video timeline, place and resize them, audition
 * them, change their volume and delete them, then commit the result to the shared Timeline
 * singleton or discard it. onAttach takes the host interfaces. onCreate registers a player
 * listener. onCreateView copies the Timeline's clips into a working list plus an untouched
 * snapshot and builds the timeline strip. Player progress, timeline scrolling and clip drags all
 * go through seekTo or onProgressChanged, which move the strip and recompute the selected clip.
 * Recording runs from the add button through the permission check and checkCanAdd to
 * startRecording, and ends in onRecordingLimit, which saves the clip. Selection ids, isRecording
 * and isScrolling are shared by all of these paths and gate one another.
 */
package com.dalrivio.publik.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.Music;
import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.utils.AudioRecorder;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.R;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.layoutmanager.WrapContentLinearLayoutManager;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.ui.SubInfo;
import com.dalrivio.publik.ui.SubtitleThumbNailListener;
import com.dalrivio.publik.ui.edit.ThumbNailLines;
import com.dalrivio.publik.utils.DeviceUtils;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.EditorConfig;
import com.dalrivio.publik.utils.GraffitiListHolder;
import com.dalrivio.publik.utils.StoragePaths;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.widgets.TimelineHorizontalScrollView;
import com.dalrivio.publik.widgets.TimelineScrollListener;
import com.dalrivio.publik.widgets.TimelineTouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps its own working copy of the clips; nothing reaches the Timeline until saveAudioList,
 * applyAudioList or discardChanges writes it.
 */
public class AudioFragment extends BaseFragment {

    /**
     * Callback run by showDiscardDialog when the user confirms the discard.
     */
    public interface DiscardListener {
        void onDiscard();
    }

    /**
     * 音频录制等相关参数
     */
    private AudioRecorder recorder = null;
    /**
     * A new temporary file is created for each recording in createRecorder, and it is deleted
     * again if the recording proves too short.
     */
    private File recordFile = null;

    /**
     * Player position in ms when the current recording began; startRecording resets it to 0 when
     * recording starts within 100 ms of the end.
     */
    private int recordStartTime;
    /**
     * The clip being recorded; it joins audioList only in finishRecording, so cancelling a
     * recording leaves the list untouched.
     */
    private AudioInfo currentAudio;

    private AudioMOAdapter audioAdapter;
    /**
     * Output list reused by getMusicList; syncMusicList clears and refills it on each call.
     */
    private ArrayList<Music> musicList = new ArrayList<>();

    public AudioFragment() {
    }

    /**
     * Stores both flags in the argument bundle under fixed keys; the fields bGoneMenu and
     * isSmallFunction are read later in initViews.
     */
    public static AudioFragment newInstance(boolean bGoneMenu, boolean smallFunction) {
        Bundle args = new Bundle();
        args.putBoolean("param_gone_bottom_menu", bGoneMenu);
        args.putBoolean("Small_function", smallFunction);

        AudioFragment fragment = new AudioFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host activity seen as a SceneProvider; it supplies the scene list for the strip and the
     * first media's mix factor.
     */
    protected SceneProvider editorListener;
    /**
     * Video length in ms and the divisor in timeToPixel, so it must be nonzero before any seek
     * runs.
     */
    private int totalDuration = 0;
    private EditorHost editor;
    private EditorHost.PlayerListener playbackListener;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // These flags are reset on every view creation. Scroll callbacks are then ignored until
        // timelineInitTask runs, and getCurrentPosition reads the player until the first scroll
        // end.
        enableScrollListener = false;
        isTimelineReady = false;
        selectedAudioId = -1;
        mRoot = inflater.inflate(R.layout.vepub_fragment_video_edit_audio, container,
                false);
        // The position is captured before initViews because initViews writes it into the progress
        // text.
        initialPosition = editor.getCurrentPosition();
        totalDuration = editor.getDuration();
        // The scene must hold at least one media item. Its mix factor is restored when an audition
        // ends in onPreviewProgress.
        originalMixFactor = editorListener.getScene().getAllMedia().get(0).getMixFactor();
        initViews();
        // initTimeline fills audioList from the Timeline, so the adapter can only receive the list
        // after this call.
        initTimeline();
        audioAdapter.setData(audioList);
        addButton.setText(R.string.add_audio);
        timelineScroll.setPreScrollX(timeToPixel(initialPosition));
        seekToPosition(initialPosition, false);
        // post defers building the clip bars until after this method returns, when the strip has
        // been attached.
        timelineScroll.post(timelineInitTask);
        return mRoot;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host Context must implement EditorHost and EditorConfig, and the activity must
        // implement SceneProvider; otherwise these casts throw ClassCastException.
        editor = (EditorHost) context;
        editorListener = (SceneProvider) getActivity();
        mixController = ((EditorConfig) context).getGraffitiListHolder();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageName = getString(R.string.audio);
        // This needs editor, which onAttach set, because onAttach always runs before onCreate.
        initPlayerListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the play icon is reset here; the player itself is not paused.
        onPlayerPauseUI();
    }

    /**
     * Decides whether getMusicList reads the working list or the Timeline's list. It is cleared
     * when the view is destroyed and by discardChanges and restoreOriginal.
     */
    private boolean isResumed = false;

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    private boolean isMuted; //静音状态

    /**
     * 设置静音状态
     */
    public synchronized void setMuted(boolean mute) {
        // The stream is only touched when the state actually changes, so repeated calls with the
        // same value do nothing.
        if (isMuted != mute) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
            isMuted = mute;
        }
    }

    /**
     * Each call builds a new temp path, so every recording gets its own file.
     */
    private void createRecorder() {
        recordFile = new File(StoragePaths.newTempFilePath(
                "recording", "mp3"));
        recorder = new AudioRecorder(recordFile);
    }

    /**
     * Locks timeline touch, moves the player to the strip position, mutes the music stream and
     * clears the selection before the recorder starts. On any failure these steps are undone and a
     * toast is shown.
     */
    private void startRecording() {
        timelineScroll.setCanTouch(false);
        editor.seekTo(timelineScroll.getProgress());
        setMuted(true);
        selectedIndex = -1;
        try {
            createRecorder();
            if (recorder != null) {
                recorder.start();
                isRecording = true;
                System.currentTimeMillis();
            }
        } catch (Exception e) {
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception ignored) {
                }
                recorder = null;
            }
            timelineScroll.setCanTouch(true);
            setMuted(false);
            onToast(R.string.error_record_audio_retry);
            return;
        }
        // Read after the seek above, so the clip starts where the strip points.
        recordStartTime = editor.getCurrentPosition();
        if (!editor.isPlaying())
            startPlayback();

        // Example: duration 60000 and position 59960. startPlayback has just rewound the player
        // because fewer than 50 ms remained, and the gap of 40 here resets the start to 0 to
        // match.
        if (Math.abs(recordStartTime - totalDuration) < 100) {
            recordStartTime = 0;
        }

        recordingAudioId = TimeUtils.newId();
        currentAudio = new AudioInfo(recordingAudioId, recordFile.getAbsolutePath());
        currentAudio.setStartRecordTime(recordStartTime);
        // A 10 ms placeholder bar is added; onProgress stretches it as playback advances.
        thumbNailLines.addSub(recordStartTime, recordStartTime + 10, "", recordingAudioId);
        // The add button's click handler dispatches on this label, so the next tap finishes the
        // recording.
        addButton.setText(R.string.complete);
    }

    /**
     * Only the placeholder bar is removed, because the clip was never added to audioList.
     */
    private void cancelRecording() {
        setMuted(false);
        thumbNailLines.removeSub(recordingAudioId);
    }

    /**
     * Linear mapping from ms to strip pixels, computed in long so the product cannot overflow int.
     * Example: thumb width 3000, duration 60000, time 20000 gives 1000.
     */
    private int timeToPixel(long time) {
        return (int) (time * thumbNailLines.getThumbWidth()
                / totalDuration);
    }

    /**
     * Static, so all instances of this fragment share it.
     */
    private static int recordingAudioId = -1;

    private LinearLayout timeLayout;
    private TextView totalDurationText;
    private ImageView fastStartButton, fastEndButton;

    private TextView tipText;
    private RecyclerView audioRecycler;
    private ImageView playStateImage;

    private TextView addProgressText;
    private ThumbNailLines thumbNailLines;
    private TimelineHorizontalScrollView timelineScroll;

    /**
     * Holds the id of the selected clip, not a list index, with -1 for none. deleteSelected uses
     * it to find the clip to remove.
     */
    private int selectedIndex = -1;
    private final int viewMode = 2;
    private ExtButton volumeButton;
    private ExtButton deleteButton;
    private ExtButton auditionButton;
    private ExtButton soundEffectButton;

    private ExtButton addButton;
    private ArrayList<AudioInfo> audioList = new ArrayList<>();
    /**
     * Snapshot taken at load time, used by hasChanges, discardChanges and restoreOriginal.
     */
    private ArrayList<AudioInfo> originalAudioList = new ArrayList<>();
    /**
     * Last adapter position scrolled to, so seekToPosition scrolls the list only when the position
     * changes.
     */
    private int lastScrollPosition;
    private boolean isRecording;

    /**
     * True during a clip drag; selectAudioAt ignores calls while it is set.
     */
    private boolean isScrolling = false;
    private AudioVolumeFragment volumeFragment;
    private int originalMixFactor = 100;

    private GraffitiListHolder mixController;
    private AudioManager audioManager;
    /**
     * The clip being auditioned; onPreviewProgress pauses playback once the player passes its end.
     */
    private AudioInfo previewAudio = null;

    public interface PreviewListener {
        void onPreview();
    }

    private PreviewListener previewListener;

    public void setPreviewListener(PreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    private int initialPosition;

    private void initPlayerListener() {
        // Player callbacks are the only path that grows a recording and ends it at the limit or at
        // completion.
        playbackListener = new EditorHost.PlayerListener() {
            @Override
            public void onPrepared() {
            }

            @Override
            public void onProgress(int ms, int duration) {
                int time = ms;
                // Example: duration 60000 with timeline end 2000; any progress above 58000 closes
                // a running recording at that time.
                if (time > duration - Timeline.getInstance()
                        .getTimelineEnd()) { // 结束
                    if (isRecording) {
                        onRecordingLimit(time);
                    }
                }
                // While recording, the selection part of seekTo returns early, so this only moves
                // the strip and the list.
                seekTo(time);
                if (isRecording && thumbNailLines != null) {
                    thumbNailLines.applySubTime(recordingAudioId, recordStartTime, time);
                }
                if (time < 0) {
                    time = 0;
                }
                addProgressText.setText(formatTime(time));
            }

            @Override
            public void onCompleted() {
                // A recording still running at completion is closed at the full duration.
                if (isRecording) {
                    if (thumbNailLines != null) {
                        thumbNailLines.applySubTime(recordingAudioId, recordStartTime, totalDuration);
                    }
                    onRecordingLimit(totalDuration);
                }
                playStateImage.setImageResource(R.drawable.vepub_edit_music_play);
            }
        };
        editor.addPlayerListener(playbackListener);
        totalDuration = editor.getDuration();
    }

    private void updateTimeText(int time) {
        // Negative times are shown as 0.
        if (time < 0) {
            time = 0;
        }
        addProgressText.setText(formatTime(time));
    }

    private boolean isTimelineReady;

    private void initViews() {
        audioAdapter = new AudioMOAdapter();
        audioRecycler = $(R.id.recyclerView);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        audioRecycler.setLayoutManager(layoutManager);
        audioRecycler.setAdapter(audioAdapter);
        // Tapping a list item selects that index at the current player time.
        audioAdapter.setListener(new ValueListener() {
            @Override
            public void onValueChanged(int position, Object value) {
                selectAudioAt(editor.getCurrentPosition(), position);
            }
        });
        if (bGoneMenu) {
            $(R.id.rlBottomMenu).setVisibility(View.GONE);
            $(R.id.btnRight).setVisibility(View.GONE);
        }

        tipText = $(R.id.tv_audio_tip);
        $(R.id.btn_edit_item).setVisibility(View.GONE);
        volumeButton = $(R.id.btn_del_volume);
        volumeButton.setVisibility(View.VISIBLE);
        auditionButton = $(R.id.btn_del_audition);
        soundEffectButton = $(R.id.preview_sound_effect);
        auditionButton.setVisibility(View.VISIBLE);
        deleteButton = $(R.id.btn_del_item);
        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The selection is refreshed first so that selectedIndex is the clip under the
                // playhead.
                updateSelection(editor.getCurrentPosition());
                if (selectedIndex != -1) {
                    volumeButton.setEnabled(false);
                    auditionButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                    soundEffectButton.setEnabled(false);
                    deleteSelected();
                }
                // Once no clips remain, the original audio mix goes back to 100 on both the editor
                // video and the mix controller.
                if (audioList.size() == 0) {
                    editor.getEditorVideo().setOriginalMixFactor(100);
                    mixController.setMixFactor(100);
                }
            }
        });
        timeLayout = $(R.id.llTime);
        addProgressText = $(R.id.tvAddProgress);
        totalDurationText = $(R.id.tv_total_duration);
        fastStartButton = $(R.id.btn_fast_start);
        fastEndButton = $(R.id.btn_fast_end);
        addProgressText.setText(formatTime(initialPosition));

        TextView tvBottomTitle = $(R.id.tvBottomTitle);
        tvBottomTitle.setText(mPageName);
        ImageView btnRight = $(R.id.btnRight);
        btnRight.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        btnRight.setImageResource(R.drawable.vepub_btn_bottom_sure_2);

        $(R.id.ivCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.cancelEdit();
            }
        });

        addButton = $(R.id.btn_add_item);
        Drawable drawable_top = ContextCompat.getDrawable(mContext, R.drawable.vepub_edit_rb_audio);
        drawable_top.setBounds(0, 0, drawable_top.getMinimumWidth(), drawable_top.getMinimumHeight());
        addButton.setCompoundDrawables(null, drawable_top, null, null);

        if (DeviceUtils.needShowAudioTip()) {
            // The 200 ms delay lets the views be measured. The tip is centred horizontally and
            // placed 5 dp above the add button. Example: width 1080 and tip width 400 give a left
            // margin of 340.
            addButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int[] addPos = new int[2];
                    int[] rootPos = new int[2];
                    addButton.getLocationOnScreen(addPos);
                    mRoot.getLocationOnScreen(rootPos);
                    DisplayMetrics dm = CoreUtils.getMetrics();
                    int centerLeft = dm.widthPixels / 2 - tipText.getMeasuredWidth() / 2;
                    int centerTop = (int) (addPos[1] - rootPos[1] - tipText.getMeasuredHeight() - 5 * dm.density);
                    ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(tipText.getLayoutParams());
                    margin.setMargins(centerLeft, centerTop, centerLeft + margin.width, centerTop + margin.height);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
                    tipText.setLayoutParams(layoutParams);
                }
            }, 200);
        } else {
            tipText.setVisibility(View.INVISIBLE);
        }

        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves three roles, chosen by its current label: the add label starts
                // the permission and recording flow, the delete label deletes, and any other label
                // ends the running recording.
                String btnText = addButton.getText().toString();
                if (btnText.equals(getString(R.string.add_audio))) {
                    volumeButton.setEnabled(false);
                    auditionButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                    soundEffectButton.setEnabled(false);
                    checkRecordPermission();
                } else if (btnText.equals(getString(R.string.del))) {
                    updateSelection(editor.getCurrentPosition());
                    if (selectedIndex != -1) {
                        volumeButton.setEnabled(false);
                        auditionButton.setEnabled(false);
                        deleteButton.setEnabled(false);
                        soundEffectButton.setEnabled(false);
                        deleteSelected();
                    }
                } else {
                    if (selectedIndex == -1) {
                        if (isRecording) {
                            onRecordingLimit(editor.getCurrentPosition());
                        }
                    }
                }
            }

        });

        playStateImage = $(R.id.ivPlayerState);
        playStateImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing during a recording also ends and saves the recording.
                if (editor.isPlaying()) {
                    if (selectedIndex == -1) {
                        if (isRecording) {
                            onRecordingLimit(editor.getCurrentPosition());
                        }
                    }
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });
        volumeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showVolumeFragment();
            }
        });
        auditionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsaved edits are pushed to the Timeline and reloaded so the audition plays
                // them. The original mix is then set to 0, so only the clip is heard from its
                // start until onPreviewProgress restores the mix.
                ArrayList<AudioInfo> audios = new ArrayList<>();
                audios.addAll(audioList);
                Timeline.getInstance().setAudios(audios);
                editor.reloadAudio(true);

                AudioInfo audioInfo = getAudioAtPosition();
                if (audioInfo != null) {
                    previewAudio = audioInfo;
                    isVolumeAdjusting = false;
                    editor.seekTo(audioInfo.getStartRecordTime());
                    editor.getEditorVideo().setOriginalMixFactor(0);
                }
                startPlayback();
            }
        });

        soundEffectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to the listener given through setPreviewListener.
                previewListener.onPreview();
            }
        });

        timelineScroll = $(R.id.priview_subtitle_line);
        timelineScroll.setScrollEnabled(true);
        timelineScroll.addScrollListener(timelineDragListener);

        thumbNailLines = $(R.id.subline_view);
        thumbNailLines.setScrollView(timelineScroll);
        thumbNailLines.setMoveItem(true);
        thumbNailLines.setEnableAnim(false);
        thumbNailLines.setNeedOverall(true);
        thumbNailLines.setIsAudio(true);
        thumbNailLines.setMask(true);
        thumbNailLines.setSceneList(editorListener.getScenes());

        if (isSmallFunction) {
            thumbNailLines.reloadThumbs();
            playStateImage.setVisibility(View.VISIBLE);
        }

        // The listener keeps per-drag state across calls: onMove fires repeatedly during a drag,
        // and onMoveEnd fires once at the end and resets subId and rangeSet.
        thumbNailLines.setSubtitleThumbNailListener(new SubtitleThumbNailListener() {
            int startTime;
            int endTime;
            boolean moved;
            int subId, lastTime;
            AudioInfo subInfo;
            boolean rangeSet = false;

            @Override
            public void onMove(int subId, int left, int right) {
                // The previous left time, kept so the arrows below can show the drag direction.
                lastTime = startTime;
                moved = false;
                int timeLeft = editor.getEditorView().getCorrectTimeStamp(left);
                int timeScrollProgress = timelineScroll.getProgress();
                int pressedThumb = thumbNailLines.getPressedThumb();
                timeLayout.setVisibility(View.GONE);
                // For pressed thumb 1 or 2 the player follows the scroll progress and moved stays
                // false. Otherwise moved is set, and for thumb 0 the player also follows.
                if (pressedThumb == 1 || pressedThumb == 2) {
                    isScrolling = true;
                    editor.seekTo(timeScrollProgress);
                    updateTimeText(timeScrollProgress);
                } else {
                    isScrolling = true;
                    if (pressedThumb == 0) {
                        editor.seekTo(timeScrollProgress);
                        updateTimeText(timeScrollProgress);
                    }
                    moved = true;
                }

                this.subId = subId;

                startTime = timeLeft;
                // The left edge is converted with getCorrectTimeStamp, while the right value is
                // stored as given.
                endTime = right;

                int workingSubIndex = TimeUtils.indexOfId(audioList, subId);
                AudioInfo musicAudio;

                subInfo = null;
                if (workingSubIndex >= 0) {
                    musicAudio = audioList.get(workingSubIndex);
                    if (musicAudio != null) {
                        // On the first onMove of a drag, guarded by rangeSet, the clip's range is
                        // set to the whole video before the final range is written in onMoveEnd.
                        if (subId == musicAudio.getId() && !rangeSet) {
                            musicAudio.setStartRecordTime(0);
                            musicAudio.setEndRecordTime(editor.getDuration());
                            musicAudio.syncMusicLine();
                            audioList.set(workingSubIndex, musicAudio);
                            rangeSet = true;
                        }
                        subInfo = musicAudio;
                    }
                }

                // Equal left times leave the arrows as they are.
                if (moved) {
                    if (timeLeft > lastTime) {
                        $(R.id.arrow_left).setVisibility(View.GONE);
                        $(R.id.arrow_right).setVisibility(View.VISIBLE);
                    } else if (timeLeft < lastTime) {
                        $(R.id.arrow_left).setVisibility(View.VISIBLE);
                        $(R.id.arrow_right).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onMoveEnd() {
                timeLayout.setVisibility(View.VISIBLE);
                if (moved) {
                    editor.seekTo(timelineScroll.getProgress());
                    $(R.id.arrow_left).setVisibility(View.GONE);
                    $(R.id.arrow_right).setVisibility(View.GONE);
                }
                isScrolling = false;

                int time = editor.getCurrentPosition();
                int workingAudioIndex = TimeUtils.indexOfId(audioList, subId);
                // Runs the same seek and progress update as a finger lift on the strip.
                timelineTouchListener.onActionUp();
                // The dragged range is written back only here, then audio is reloaded and the list
                // re-sorted, since a new start time can change the clip order.
                if (subInfo != null) {
                    subInfo.setStartRecordTime(startTime);
                    subInfo.setEndRecordTime(endTime);
                    subInfo.syncMusicLine();
                }
                editor.reloadAudio(true);
                seekTo(editor.getCurrentPosition());
                Collections.sort(audioList);
                subId = 0;
                rangeSet = false;

                // The clip is reselected if its id was still in the list; otherwise the selection
                // is cleared.
                if (workingAudioIndex >= 0) {
                    selectAudioAt(time, workingAudioIndex);
                } else {
                    clearSelection();
                }
            }

            @Override
            public void onItemTouch() {
                // Touching a bar pauses playback, and ends a running recording when no clip is
                // selected.
                pausePlayback();
                if (selectedIndex == -1) {
                    if (isRecording) {
                        onRecordingLimit(editor.getCurrentPosition());
                    }
                }
            }
        });
        totalDurationText.setText(TimeFormatter.format(editor.getDuration(), true, true));
        fastStartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both jump buttons pause first, so the seek is not overtaken by playback
                // progress.
                if (editor.isPlaying()) {
                    editor.pause();
                    playStateImage.setImageResource(R.drawable.vepub_edit_music_play);
                }
                seekTo(0);
            }
        });
        fastEndButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (editor.isPlaying()) {
                    editor.pause();
                    playStateImage.setImageResource(R.drawable.vepub_edit_music_play);
                }
                seekTo(totalDuration);
            }
        });
    }

    /**
     * Looks 10 ms behind the playhead, clamped at 0. For example, at 5000 it searches at 4990 with
     * no index hint.
     */
    private AudioInfo getAudioAtPosition() {
        int time = editor.getCurrentPosition();
        return TimeUtils
                .findByTime(audioList, Math.max(0, time - 10), -1);
    }

    private void initTimeline() {
        timelineScroll.setViewTouchListener(timelineTouchListener);
        // Passes half the screen width with the duration to size the strip, then loads the clip
        // data.
        fixThumbNail(CoreUtils.getMetrics().widthPixels / 2, thumbNailLines, totalDuration, timelineScroll);
        initAudioData();
    }

    /**
     * Enables touch on the bars, reloads the clip lists and sets the edit buttons to match.
     */
    private void initAudioData() {
        thumbNailLines.setCantouch(true);
        reloadAudioList();
        updateEditButtons();
    }

    @Override
    public void onDestroyView() {
        // The scroll and touch listeners are detached from the strip, which goes away with the
        // view.
        timelineScroll.removeScrollListener(timelineDragListener);
        timelineScroll.setViewTouchListener(null);
        timelineScroll.setLongListener(null);
        super.onDestroyView();
        isResumed = false;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the editor stops calling this fragment.
        if (editor != null && playbackListener != null) {
            editor.removePlayerListener(playbackListener);
            playbackListener = null;
        }
        if (thumbNailLines != null) {
            thumbNailLines.releaseBitmaps(false);
        }
        super.onDestroy();
    }

    /**
     * Moves the strip, the selection and the list to ms. It does not seek the player; callers do
     * that themselves when needed.
     */
    private void seekTo(int ms) {
        updateSelection(ms);
        scrollTo(timeToPixel(ms));
        seekToPosition(ms, false);
    }

    private void scrollTo(int value) {
        timelineScroll.appScrollTo(value, false);
    }

    private void updateSelection(int time) {
        // Uses the index of the current selection as the hint for the search.
        selectAudioAt(time, findAudioIndex(selectedAudioId));
    }

    private void selectAudioAt(int timePoint, int editIndex) {
        // The add button's enabled state is also left unchanged while scrolling or recording.
        if (isScrolling || isRecording) { //滚动或者录制中不执行选中状态变化
            return;
        }
        addButton.setEnabled(!isAddBlocked(timePoint));
        AudioInfo audio = TimeUtils
                .findByTime(audioList, timePoint, editIndex);
        // The bar, buttons and list are updated only when the found clip differs from the current
        // selection, so repeated progress ticks are cheap.
        if (audio != null) {
            selectedIndex = audio.getId();
            if (audio.getId() != selectedAudioId) {
                thumbNailLines.editSub(audio.getId());
                selectedAudioId = audio.getId();
                updateButtonState(false);
                audioAdapter.setChecked(audio);
            }
        } else {
            thumbNailLines.setShowCurrentFalse();
            clearSelection();
            selectedAudioId = -1;
        }
    }

    private int findAudioIndex(int findId) {
        return TimeUtils.indexOfId(audioList,
                findId);
    }

    private int selectedAudioId = -1;

    private TimelineTouchListener timelineTouchListener = new TimelineTouchListener() {

        // Records whether playback was running when the finger went down.
        boolean wasPlaying = false;

        @Override
        public void onActionDown() {
            wasPlaying = editor.isPlaying();
            pausePlayback();
            // Each touch stage seeks the player to the strip position, so the player follows the
            // finger.
            editor.seekTo(timelineScroll.getProgress());
        }

        @Override
        public void onActionMove() {
            editor.seekTo(timelineScroll.getProgress());
            onProgressChanged();
        }

        @Override
        public void onActionUp() {
            editor.seekTo(timelineScroll.getProgress());
            onProgressChanged();
            if (wasPlaying) {
                wasPlaying = false;
            }
            timelineScroll.resetScrollState();
        }
    };

    private Runnable timelineInitTask = new Runnable() {

        @Override
        public void run() {
            // Builds one bar per clip from its record range and marks the timeline ready, which
            // enables the scroll listener's handling.
            ArrayList<SubInfo> scaleSubInfos = new ArrayList<>();
            int size = audioList.size();
            for (int index = 0; index < size; index++) {
                AudioInfo sub = audioList.get(index);
                SubInfo scaleSubInfo = new SubInfo(sub.getStartRecordTime(),
                        sub.getEndRecordTime(), sub.getId());
                scaleSubInfos.add(scaleSubInfo);
            }
            thumbNailLines.setSubs(scaleSubInfos);
            isTimelineReady = true;
        }
    };

    private TimelineScrollListener timelineDragListener = new TimelineScrollListener() {

        @Override
        public void onScrollBegin(View view, int scrollX, int scrollY, boolean appScroll) {
            if (isTimelineReady) {
                onProgressChanged();
            }
        }

        @Override
        public void onScrollProgress(View view, int scrollX, int scrollY, boolean appScroll) {
            if (isTimelineReady) {
                // User scrolls always seek the player. Programmatic scrolls seek only when the
                // bars are draggable and the player is stopped, so playback progress does not feed
                // back into seeks.
                if (!appScroll || thumbNailLines.isDraggable() && !editor.isPlaying()) {
                    editor.seekTo(getCurrentPosition());
                }
                onProgressChanged();
            }
        }

        @Override
        public void onScrollEnd(View view, int scrollX, int scrollY, boolean appScroll) {
            if (isTimelineReady) {
                if (!appScroll || thumbNailLines.getPressedThumb() == 0 && !editor.isPlaying()) {
                    editor.seekTo(getCurrentPosition());
                }
                onProgressChanged();
            }
            // After the first scroll end, getCurrentPosition switches from the player position to
            // the strip progress.
            if (!enableScrollListener) {
                enableScrollListener = true;
            }
        }
    };

    private void onProgressChanged() {
        int progress = getCurrentPosition();
        updateTimeText(progress);
        // During a recording only the time text moves; selection and list sync wait until it ends.
        if (!isRecording) {
            updateSelection(progress);
            seekToPosition(progress, false);
        }
    }

    //完成添加
    private void onRecordingLimit(int time) {
        // Ending a recording marks the tip as shown and hides it, restores the add label and
        // pauses before saving.
        DeviceUtils.onAudioTipShown();
        tipText.setVisibility(View.INVISIBLE);
        addButton.setText(R.string.add_audio);
        pausePlayback();
        stopAndSaveRecording(time);
    }

    private void stopAndSaveRecording(int time) {
        timelineScroll.setCanTouch(true);
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
            }
            if (recordFile != null) {
                float duration = 0;
                // A missing file leaves duration at 0, which takes the too-short path.
                if (recordFile.exists()) {
                    duration = VirtualVideo.getMediaInfo(recordFile.getAbsolutePath(), null);
                }
                // A value at or below 0.100 discards the recording and its file.
                if (duration <= 0.100f) {
                    onToast(R.string.record_audio_too_short_retry);
                    cancelRecording();
                    recordFile.delete();
                } else {
                    finishRecording(currentAudio, time);
                }
            }
            recorder = null;
            isRecording = false;
        }
        // Unmutes even when there was no recorder.
        setMuted(false);
    }

    private void finishRecording(AudioInfo audio, int time) {
        if (audio != null) {
            // The end is clamped to the video length.
            int lengthMs = Math.min(totalDuration, time + 0);
            audio.setEndRecordTime(lengthMs);
            // Labels are the prefix plus a running number. Example: two existing labelled clips
            // make this one number 3.
            int labelCount = 0;
            for (int index = 0; index < audioList.size(); index++) {
                AudioInfo audioInfo = audioList.get(index);
                if (audioInfo.getText().startsWith(
                        "\u914d\u97f3")) {
                    labelCount++;
                }
            }
            audio.setText("\u914d\u97f3" + (labelCount + 1));
            audioList.add(audio);
            audioAdapter.setData(audioList);
            Collections.sort(audioList);
            thumbNailLines.applySubTime(audio.getId(), audio.getStartRecordTime(), audio.getEndRecordTime());
            // Saving writes the Timeline and reloads audio. Seeking to the new end and storing its
            // id makes the next selection pass see this clip as already selected.
            saveAudioList();
            editor.seekTo(lengthMs);
            selectedAudioId = audio.getId();
            selectedIndex = -1;
            updateEditButtons();
        }
    }

    private void updateEditButtons() {
        // An empty list disables every edit button and restores the add label; otherwise all edit
        // buttons are enabled.
        if (audioList.size() == 0) {
            auditionButton.setEnabled(false);
            volumeButton.setEnabled(false);
            deleteButton.setEnabled(false);
            soundEffectButton.setEnabled(false);
            addButton.setText(R.string.add_audio);
        } else {
            auditionButton.setEnabled(true);
            soundEffectButton.setEnabled(true);
            volumeButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }
    }

    private void saveAudioList() {
        // Copies the list so the Timeline holds its own list object; the AudioInfo elements
        // themselves are shared.
        ArrayList<AudioInfo> audios = new ArrayList<>();
        audios.addAll(audioList);
        Timeline.getInstance().setAudios(audios);
        editor.reloadAudio(true);
    }

    private void syncMusicList(ArrayList<AudioInfo> audioList) {
        if (musicList != null) {
            musicList.clear();
            int size = audioList.size();
            for (int i = 0; i < size; ++i) {
                AudioInfo audio = audioList.get(i);
                // Null entries are skipped.
                if (audio == null)
                    continue;
                musicList.add(audio.getAudio());
            }
        }
    }

    private void showVolumeFragment() {
        // Opens only when a clip lies under the playhead. Confirming sets isVolumeAdjusting, which
        // stops onPreviewProgress from ending a later audition until the audition button clears
        // it.
        AudioInfo audio = getAudioAtPosition();
        if (audio != null) {
            pausePlayback();
            volumeFragment = AudioVolumeFragment.newInstance();
            volumeFragment.setCallback(new AudioVolumeFragment.VolumeEditCallback() {
                @Override
                public void onCancel() {
                    isVolumeAdjusting = false;
                    hideVolumeFragment();
                }

                @Override
                public void onConfirm() {
                    isVolumeAdjusting = true;
                    hideVolumeFragment();
                }
            });
            volumeFragment.setAudioInfo(audio);
            $(R.id.audioVolumeParent).setVisibility(View.VISIBLE);
            changeFragment(R.id.audioVolumeParent, volumeFragment);
            $(R.id.audioLayout).setVisibility(View.GONE);
        }
    }

    private int savedPosition;

    private void hideVolumeFragment() {
        // Restores the main layout and removes the child fragment; clearing the field makes
        // onBackPressed fall through again.
        $(R.id.audioLayout).setVisibility(View.VISIBLE);
        removeFragment(volumeFragment);
        $(R.id.audioVolumeParent).setVisibility(View.GONE);
        volumeFragment = null;
    }

    public String formatTime(int timeMs) {
        return TimeFormatter.format(timeMs, true, true);
    }

    private boolean checkCanAdd(int time, boolean showError) {
        // Example: with timeline start 1000, a time of 500 is rejected with the head message.
        int start = Math.max(0, time);
        int limitStart = Timeline.getInstance().getTimelineStart();
        if (start < limitStart) {
            if (showError) {
                onToast(R.string.add_video_head_failed);
            }
            return false;
        }
        int end = Timeline.getInstance().getTimelineEnd();
        // The usable length is the duration minus 10 ms, minus the timeline end, minus the
        // timeline start, and it begins at the timeline start. For example, duration 60000 with
        // start and end 0 gives limitEnd 59990.
        int limitEnd = editor.getDuration() - 10 - end - limitStart;
        if (start > limitStart + limitEnd) {
            if (showError) {
                onToast(R.string.add_video_end_failed);
            }
            return false;
        }
        // A margin before the end is also refused, a twentieth of the usable length but at most
        // 500 ms. Example: limitEnd 59990 gives 500, so starts above 59490 (with start 0) are
        // rejected.
        if (start > limitStart + limitEnd - Math.min(limitEnd / 20, 500)) {
            if (showError) {
                onToast(R.string.add_video_between_failed);
            }
            return false;
        }
        return true;
    }

    public void onConfirm() {
        // A running recording with no selection is finished instead of confirming the edit.
        if (selectedIndex == -1 && isRecording) {
            onRecordingLimit(editor.getCurrentPosition());
        } else {
            editor.confirmEdit();
        }
    }

    /**
     * The parameter shadows the field. When it is true the list position is still recorded but the
     * list is not scrolled.
     */
    void seekToPosition(int time, boolean isScrolling) {
        if (time < 0) {
            time = 0;
        }
        updateTimeText(time);
        thumbNailLines.setDuration(time);
        int position = audioAdapter.getPositionByTime(time);
        if (position != lastScrollPosition) {
            if (!isScrolling)
                scrollToPosition(position, audioRecycler);
            lastScrollPosition = position;
        }
    }

    public void showDiscardDialog(DiscardListener listener) {
        // The listener is called only on the confirm button; the cancel button has no action.
        DialogUtils.showAlertDialog(
                getContext(),
                getString(R.string.dialog_tips),
                getString(R.string.cancel_all_changed),
                getString(R.string.cancel),
                null,
                getString(R.string.sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDiscard();
                        }
                    }
                });
    }

    private int getCurrentPosition() {
        // Reads the strip only after the first scroll end, since before that the strip offset may
        // not match the player.
        return enableScrollListener ? timelineScroll.getProgress() : editor.getCurrentPosition();
    }

    public void setPlayingState(boolean applyState) {
        // Re-syncs the icon with the player. Note that startPlayback also calls start and may
        // rewind when fewer than 50 ms remain.
        if (applyState) {
            if (editor.isPlaying()) {
                startPlayback();
            } else {
                pausePlayback();
            }
        }
    }

    //重置View为默认状态
    private void clearSelection() {
        // Clears both selection fields and resets the buttons to the no-selection state.
        selectedAudioId = -1;
        selectedIndex = -1;
        updateButtonState(true);
    }

    private void reloadAudioList() {
        originalAudioList.clear();
        audioList.clear();
        // Each source clip is wrapped in two new AudioInfo objects, one for the working list and
        // one for the snapshot, so edits to one do not appear in the other.
        ArrayList<AudioInfo> backup = Timeline.getInstance().getAudiosAtCursor();
        int size = backup.size();
        for (int i = 0; i < size; i++) {
            AudioInfo src = backup.get(i);
            audioList.add(new AudioInfo(src));
            originalAudioList.add(new AudioInfo(src));
        }
    }

    private void updateButtonState(boolean clearState) {
        // true shows the add tip and disables the clip buttons; false shows the remove tip and
        // enables them.
        if (clearState) {
            tipText.setText(R.string.audio_tip);
            addButton.setText(R.string.add_audio);
            auditionButton.setEnabled(false);
            volumeButton.setEnabled(false);
            deleteButton.setEnabled(false);
            soundEffectButton.setEnabled(false);
        } else {
            tipText.setText(R.string.audio_remove_tip);
            auditionButton.setEnabled(true);
            volumeButton.setEnabled(true);
            deleteButton.setEnabled(true);
            soundEffectButton.setEnabled(true);
        }
    }

    @Override
    public void onPlayerPauseUI() {
        if (playStateImage != null) {
            playStateImage.setImageResource(R.drawable.vepub_edit_music_play);
        }
    }

    private void startPlayback() {
        // Rewinds to 0 when fewer than 50 ms remain. Example: 59960 of 60000 restarts from the
        // beginning.
        if (editor.getDuration()
                - editor.getCurrentPosition() < 50) {
            editor.seekTo(0);
        }
        editor.start();
        playStateImage.setImageResource(R.drawable.vepub_edit_music_pause);
    }

    private void pausePlayback() {
        editor.pause();
        onPlayerPauseUI();
    }

    private boolean isAddBlocked(int time) {
        // Adding is checked only while the button shows the add label; in the other modes it never
        // blocks.
        if (getString(R.string.add_audio).equals(addButton.getText().toString())) {
            return !checkCanAdd(time, false);
        }
        return false;
    }

    public void onPreviewProgress(int ms) {
        if (previewAudio != null && !isVolumeAdjusting) {
            // Once progress passes the auditioned clip's end, playback stops and the original mix
            // factor is restored.
            if (ms > previewAudio.getEndRecordTime()) {
                editor.pause();
                playStateImage.setImageResource(R.drawable.vepub_edit_music_play);
                editor.getEditorVideo().setOriginalMixFactor(originalMixFactor);
                previewAudio = null;
                isVolumeAdjusting = false;
            }
        }
    }

    private boolean isVolumeAdjusting = false;

    public List<Music> getMusicList() {
        // While the editor is active the working list is reported; otherwise the Timeline's
        // current list is.
        if (isResumed) {
            syncMusicList(audioList);
        } else {
            syncMusicList(Timeline.getInstance().getAudiosAtCursor());
        }
        return musicList;
    }

    private void deleteSelected() {
        if (selectedIndex == -1) {
            return;
        }
        // selectedIndex holds an id, so it is first mapped to a list position.
        int workingAudioIndex = TimeUtils.indexOfId(audioList,
                selectedIndex);
        if (workingAudioIndex != -1) {
            audioList.remove(workingAudioIndex);
        }
        // Labelled clips are renumbered in list order. Example: deleting the second of three
        // leaves numbers 1 and 2.
        int labelCount = 0;
        for (int index = 0; index < audioList.size(); index++) {
            AudioInfo audioInfo = audioList.get(index);
            if (audioInfo.getText().startsWith(
                    "\u914d\u97f3")) {
                audioInfo.setText("\u914d\u97f3" + (++labelCount));
            }
        }
        audioAdapter.setData(audioList);
        thumbNailLines.removeSub(selectedIndex);
        selectedIndex = -1;
        int position = editor.getCurrentPosition();
        AudioInfo audio = TimeUtils.findByTime(
                audioList, position, -1);
        // With no clip under the playhead, the buttons and the selection are reset.
        if (audio == null) {
            updateEditButtons();
            clearSelection();
        }
        boolean isPreview = false;
        boolean isPlaying = editor.isPlaying();
        if (isPlaying) {
            isPreview = true;
        }
        // Reload is called with false only when no clips remain.
        if (audioList.size() == 0) {
            editor.reloadAudio(false);
        } else {
            editor.reloadAudio(true);
        }
        if (isPreview) {
            startPlayback();
        }
        // Player and strip are both moved back to the pre-delete position, then the list is saved
        // to the Timeline.
        editor.seekTo(position);
        seekTo(position);
        saveAudioList();
    }

    public void applyAudioList() {
        // Commits the working list to the Timeline without reloading audio.
        ArrayList<AudioInfo> list = new ArrayList<AudioInfo>();
        list.addAll(audioList);
        Timeline.getInstance().setAudios(list);
    }

    public void discardChanges() {
        isResumed = false;
        // The snapshot list object itself goes to the Timeline, then the bars and the working list
        // are cleared and audio reloads at the same position.
        Timeline.getInstance().setAudios(originalAudioList);
        if (thumbNailLines != null) {
            thumbNailLines.clearSubs();
        }
        audioList.clear();
        int position = editor.getCurrentPosition();
        editor.reloadAudio(true);
        editor.seekTo(position);
        selectedIndex = -1;
    }

    public void restoreOriginal() {
        // Reports the snapshot through musicList and pauses; the Timeline is left unchanged.
        isResumed = false;
        syncMusicList(originalAudioList);
        editor.pause();
    }

    public boolean hasChanges() {
        // A size difference means changed; otherwise clips are compared pairwise in list order
        // with equals.
        int size = audioList.size();
        if (size != originalAudioList.size()) {
            return true;
        }
        boolean changed = false;
        for (int index = 0; index < size; index++) {
            AudioInfo c1 = audioList.get(index), c2 = originalAudioList.get(index);
            if (!c1.equals(c2)) {
                changed = true;
                break;
            }
        }
        return changed;
    }

    public void saveCurrentPosition() {
        // Recorded here and read by updatePlayIcon.
        savedPosition = editor.getCurrentPosition();
    }

    public void updatePlayIcon() {
        // Any nonzero saved position shows the pause icon.
        if (savedPosition != 0) {
            playStateImage.setImageResource(R.drawable.vepub_edit_music_pause);
        } else {
            playStateImage.setImageResource(R.drawable.vepub_edit_music_play);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        // Code 2 matches the request in checkRecordPermission. On grant, that method runs again
        // and goes on to recording.
        if (requestCode == 2) {
            if (grantResults != null && grantResults.length == 1
                    && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                checkRecordPermission();
            } else {
                onToast(R.string.permission_audio_error_p_allow);
                updateEditButtons();
            }
        }
    }

    private boolean checkRecordPermission() {
        // Below Android M no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int audio = getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            List<String> permissions = new ArrayList<String>();
            if (audio != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (!permissions.isEmpty()) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), 2);
                return false;
            }
        }

        //麦克风权限：开启麦克风事件
        {
            // A position outside the allowed range shows a toast and re-enables the buttons that
            // the add click disabled.
            if (!checkCanAdd(editor.getCurrentPosition(), true)) {
                updateEditButtons();
                return false;
            }
            startRecording();
        }

        return true;
    }

    @Override
    public int onBackPressed() {
        // Returns -1 when the volume panel took the back press.
        if (volumeFragment != null && volumeFragment.isAdded()) {
            volumeFragment.onBackPressed();
            return -1;
        }
        return super.onBackPressed();
    }

}
