/*
 * Lets the user place, trim, re-time, re-volume and delete sound effects on a scrollable timeline
 * that follows the video editor's playback. Clips are copied into soundList from the shared
 * Timeline on load, and each committed edit goes back through Timeline.getInstance().setSounds and
 * then editorHost.reload so the player hears it; originalSounds keeps copies for cancel. Timeline
 * scrolls, touches and player progress all feed refreshSelection and updateProgress, which move
 * the cursor text, pick the sound under the cursor and enable the delete and volume buttons.
 * editState is 0 when idle, 1 while a new sound is added and 2 while an existing one is edited,
 * and finishEdit saves and returns it to 0.
 */
package com.dalrivio.publik.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.MoreMusicActivity;
import com.dalrivio.publik.R;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.adapter.SoundAdapter;
import com.dalrivio.publik.cache.MoreMusicPicker;
import com.dalrivio.publik.layoutmanager.WrapContentLinearLayoutManager;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.AudioMusicInfo;
import com.dalrivio.publik.model.SoundInfo;
import com.dalrivio.publik.ui.SubInfo;
import com.dalrivio.publik.ui.SubtitleThumbNailListener;
import com.dalrivio.publik.ui.edit.ThumbNailLines;
import com.dalrivio.publik.utils.DialogUtils;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.widgets.TimelineHorizontalScrollView;
import com.dalrivio.publik.widgets.TimelineScrollListener;
import com.dalrivio.publik.widgets.TimelineTouchListener;

import java.util.ArrayList;

/**
 * 音效
 */

public class SoundFragment extends RBaseFragment implements View.OnClickListener {

    /**
     * Supplies the scene list for the thumbnail strip; assigned in onAttach by casting the host
     * activity, so initViews must run after attach.
     */
    protected SceneProvider listener;
    private RelativeLayout musicContainer;
    private String musicDir;
    private String musicFile;
    /**
     * Host context saved in onAttach; the same object is cast to EditorHost below.
     */
    private Context context;
    private EditorHost editorHost; // 播放器操作接口
    private RecyclerView soundRecycler;
    private SoundAdapter soundAdapter;
    /**
     * Working list of clips shown on the timeline; sounds are found in it by id through
     * TimeUtils.indexOfSound, not by position.
     */
    private ArrayList<SoundInfo> soundList = new ArrayList<>();
    /**
     * Filled by loadRunnable; written back to Timeline when changes are cancelled.
     */
    private ArrayList<SoundInfo> originalSounds = new ArrayList<>(); // 原始数据备份
    private RelativeLayout titleBar;
    /**
     * Set by any thumb drag and cleared only in resetEditor; while true, back and picker-cancel
     * always keep the editor open instead of leaving silently.
     */
    private boolean isDragging = false;
    private VirtualVideoView videoView;
    /**
     * 1 is set by addSound and onActivityResult, 2 by startEditSound; finishEdit and deleteSound
     * reset it to 0.
     */
    private int editState = 0;
    /**
     * Copy of the sound under edit; it reaches soundList and Timeline only through
     * saveEditingSound.
     */
    private SoundInfo editingSound;
    /**
     * Set by loadData; while true, addSound uses startPosition when the player reports 0. Cleared
     * by scroll begin, touch up and a successful add.
     */
    private boolean isFirstAdd = false;
    private TimelineHorizontalScrollView timelineScroll;
    private ThumbNailLines thumbNailLines; //缩略图
    /**
     * Stays 1000 until loadData reads the player duration; it is the divisor in timeToPosition.
     */
    private int totalDuration = 1000; // 总时长
    private TextView totalDurationText; // 总时长
    private Button addButton; // 添加音效
    private View deleteButton; // 删除
    private LinearLayout timeLayout;
    private TextView addProgressText; // 添加音效-中间时间
    private int defaultMixFactor = 50; // 默认混音配置
    private ImageView fastStartButton; // 快速到头
    private ImageView fastEndButton; // 快速到尾
    private View addLayout; // 添加音效布局
    private SoundSelectionFragment selectionFragment; // Fragment选音方式
    /**
     * onViewCreated clears this flag, so only a setAutoFinish call made after the view exists has
     * effect.
     */
    private boolean fromMusicPicker = false;
    /**
     * Player position captured in loadData; the timeline opens and first selection is made at this
     * time.
     */
    private int startPosition = 0;
    private TextView addedText;
    private ImageView playerStateIcon; // 播放状态图标
    private AudioVolumeFragment volumeFragment;
    private TextView titleText;
    private ExtButton volumeButton;
    /**
     * While true, updateSelectedSound returns at once, so a sound picked from the list is not
     * replaced by automatic selection at the cursor.
     */
    private boolean isSelecting = false;
    private Button editButton;
    /**
     * Id of the selected sound, or -1 for none.
     */
    private int selectedSoundId = -1;
    /**
     * 预览时间 与 视频 滚动条 变化
     */
    private TimelineScrollListener thumbTouchListener = new TimelineScrollListener() {

        // The player is paused and moved to the scroll position only when isResult is false.
        @Override
        public void onScrollBegin(View view, int scrollX, int scrollY, boolean isResult) {
            final int nowX = timelineScroll.getProgress();
            if (!isResult) {
                if (editorHost != null) {
                    editorHost.pause();
                    editorHost.seekTo(nowX);
                }
                updateProgress(nowX);
                isFirstAdd = false;
            }
        }

        @Override
        public void onScrollProgress(View view, int scrollX, int scrollY, boolean isResult) {
            final int nowX = timelineScroll.getProgress();
            // Seeks and refreshes when isResult is false, or when the thumbnails are draggable and
            // the player is not playing.
            if (!isResult || (thumbNailLines.isDraggable() && !editorHost.isPlaying())) {
                editorHost.seekTo(nowX);
                refreshSelection(nowX);
                updateProgress(nowX);
            }
        }

        @Override
        public void onScrollEnd(View view, int scrollX, int scrollY, boolean isResult) {
            final int nowX = timelineScroll.getProgress();
            if (!isResult && editorHost != null) {
                editorHost.seekTo(nowX);
            }
            updateProgress(nowX);
            // A finished scroll lets automatic selection run again.
            isSelecting = false;
        }


    };
    /**
     * Keeps the timeline in step with the player and grows a newly added sound as playback passes
     * it.
     */
    private EditorHost.PlayerListener playerListener = new EditorHost.PlayerListener() {
        @Override
        public void onPlayStart() {
        }

        @Override
        public void onProgress(int whenTime, int index) {
            syncProgress(whenTime); // 播放进度变化
            // While adding (state 1), the new sound's range on the strip is stretched from its
            // start to the current play time, once playback is past that start.
            if (editState == 1 && editingSound != null && editingSound.getStart() < whenTime) {
                thumbNailLines.applySubTime(editingSound.getId(), editingSound.getStart(), whenTime);
            } else if (editState == 2) {
                finishEdit();
                editorHost.start();
            }
            // If the music picker container is showing while playback runs, it is closed and
            // playback paused.
            if (editorHost.isPlaying() && musicContainer != null && musicContainer.getVisibility() == View.VISIBLE) {
                onBackPressed();
                pausePlayer();

            }
        }

        @Override
        public void onPlayEnd() {
            scrollToEnd();
            // The button reads "complete" only while editing, so reaching the end saves the edit
            // and rewinds to 0.
            if (addButton.getText().toString().equals(context.getString(R.string.complete))) {
                finishEdit();
                editorHost.seekTo(0);
                syncProgress(0);
            }
        }
    };
    // 准备要加载的资源
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // originalSounds holds copies, so edits made in place on soundList's items leave the
            // backup as it was. isUnchanged compares them element by element with equals.
            originalSounds.clear();
            ArrayList<SubInfo> subInfos = new ArrayList<>();
            for (SoundInfo soundItem : soundList) {
                originalSounds.add(new SoundInfo(soundItem));
                subInfos.add(new SubInfo(soundItem.getStart(), soundItem.getEnd(), soundItem.getId()));
            }
            // Each sound becomes one SubInfo with its start, end and id, so strip entries and list
            // items share ids.
            thumbNailLines.setSubs(subInfos);
            selectedSoundId = -1;
            refreshSelection(startPosition);
            soundAdapter.setSounds(soundList, addedText, -1);
            checkSoundCount();
            resetButtons();
        }
    };

    /**
     * Arguments are empty; all setup comes from onAttach and the host.
     */
    public static SoundFragment newInstance() {
        SoundFragment fragment = new SoundFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 更新进度显示
     */
    private void updateProgress(int progress) {
        // Negative times are shown and used as 0.
        if (progress < 0) {
            progress = 0;
        }
        // 中间时间轴数据更新
        addProgressText.setText(TimeFormatter.format(progress,
                true, true));
        thumbNailLines.setDuration(progress);
        soundAdapter.updateCursor(progress);
        // The horizontal list of sounds is shown only when more than one sound overlaps the
        // cursor, e.g. two overlapping clips at 5000 ms show it, one clip hides it.
        if (soundAdapter.countOverlapping(progress) <= 1) {
            soundRecycler.setVisibility(View.GONE);
        } else {
            soundRecycler.setVisibility(View.VISIBLE);
        }


    }

    /**
     * 同步选中项、滚动位置与进度显示
     */
    private void syncProgress(int progress) {
        refreshSelection(progress);
        scrollTo(timeToPosition(progress));
        updateProgress(progress);
    }

    private void scrollTo(int scrollValue) {
        timelineScroll.scrollToPosition(scrollValue, true);
    }

    /**
     * 初始化View
     */
    private void initViews() {
        titleText = $(R.id.tvTitle);
        titleBar = $(R.id.tmpBar);
        titleText.setText(R.string.sound);
        ImageView completeButton = $(R.id.btnRight);
        completeButton.setImageResource(R.drawable.vepub_btn_bottom_sure_2);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });
        addedText = $(R.id.tvAdded);
        soundRecycler = $(R.id.recyclerView);
        soundRecycler.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        soundRecycler.setItemAnimator(new DefaultItemAnimator());
        soundAdapter = new SoundAdapter();
        soundAdapter.setListener(new ValueListener<SoundInfo>() {
            @Override
            public void onValueChanged(int pos, SoundInfo value) {
                // Set before seeking so the scroll and progress callbacks that follow don't
                // reselect another sound at the cursor.
                isSelecting = true;
                if (editorHost.isPlaying()) {
                    pausePlayer();
                }
                selectedSoundId = value.getId();
                editorHost.seekTo(value.getStart());
                scrollTo(timeToPosition(value.getStart()));
                updateProgress(value.getStart());
                // Puts the fragment in state 2 with a copy of the tapped sound and switches the
                // buttons to edit mode.
                startEditSound(value);
                thumbNailLines.selectSub(selectedSoundId);
                thumbNailLines.selectSub(selectedSoundId);
            }
        });
        soundRecycler.setAdapter(soundAdapter);
        addButton = $(R.id.btn_add_item);
        Drawable addBtnBg = ContextCompat.getDrawable(context, R.drawable.vepub_ic_sound_effects);
        addBtnBg.setBounds(0, 0, addBtnBg.getMinimumWidth(), addBtnBg.getMinimumHeight());
        addButton.setCompoundDrawables(null, addBtnBg, null, null);
        editButton = $(R.id.btn_edit_item);
        editButton.setVisibility(View.GONE);
        deleteButton = $(R.id.btn_del_item);
        View copyButton = $(R.id.btn_copy_item);
        copyButton.setEnabled(false);
        timeLayout = $(R.id.llTime);
        addProgressText = $(R.id.tvAddProgress);
        totalDurationText = $(R.id.tv_total_duration);
        fastStartButton = $(R.id.btn_fast_start);
        fastEndButton = $(R.id.btn_fast_end);
        volumeButton = $(R.id.btn_del_volume);
        volumeButton.setVisibility(View.VISIBLE);
        volumeButton.setText(R.string.volume);
        addLayout = mRoot.findViewById(R.id.add_layout);
        playerStateIcon = $(R.id.ivPlayerState);
        timelineScroll = $(R.id.priview_subtitle_line);
        timelineScroll.setScrollEnabled(true);
        thumbNailLines = $(R.id.subline_view);
        thumbNailLines.setEnableRepeat(true);
        thumbNailLines.setNeedOverall(true);
        thumbNailLines.setEnableAnim(false);
        thumbNailLines.setScrollView(timelineScroll);
        thumbNailLines.setSceneList(listener.getScenes());
        // 声音行修改
        thumbNailLines.setSubtitleThumbNailListener(new SubtitleThumbNailListener() {
            // State shared between drag and release callbacks of this one listener.
            boolean hasEditor;
            boolean adjusted = false;
            SoundInfo editSound;
            int startValue;
            int prevStart;
            int endValue;

            // Applies the last dragged range to the sound, reloads the player and resyncs the
            // cursor.
            @Override
            public void onThumbRelease() {
                timeLayout.setVisibility(View.VISIBLE);
                if (hasEditor) {
                    editorHost.seekTo(timelineScroll.getProgress());
                    $(R.id.arrow_left).setVisibility(View.GONE);
                    $(R.id.arrow_right).setVisibility(View.GONE);
                }
                if (editorHost != null) {
                    editorHost.pause();
                }
                if (editSound != null) {
                    // startValue and endValue hold the range from the most recent onThumbDrag
                    // call.
                    editSound.setStart(startValue);
                    editSound.setEnd(endValue);
                    editSound.syncMusicLine();
                }
                editorHost.reload(true);
                syncProgress(editorHost.getCurrentPosition());
                refreshSelection(editorHost.getCurrentPosition());
            }

            @Override
            public void onThumbDrag(int id, int start, int end) {
                timeLayout.setVisibility(View.GONE);
                isDragging = true;
                // prevStart keeps the previous drag start so the arrows can show which way the
                // range moved.
                prevStart = startValue;
                hasEditor = false;
                if (editorHost != null) {
                    editorHost.pause();
                    // Seeks to the edge being dragged: pressed thumb 2 previews the end, thumb 1
                    // the start.
                    if (thumbNailLines.getPressedThumb() == 2) {
                        editorHost.seekTo(end);
                    } else if (thumbNailLines.getPressedThumb() == 1) {
                        editorHost.seekTo(start);
                    }
                    hasEditor = true;
                }
                startValue = start;
                endValue = end;
                int index = TimeUtils.indexOfSound(soundList, id);
                editSound = null;
                if (index >= 0) {
                    editSound = soundList.get(index);
                    // adjusted starts false and is never cleared, so only the first drag handled
                    // by this listener sets the matched sound to span 0 up to the player duration
                    // before release applies the dragged range.
                    if (editSound != null && id == editSound.getId() && !adjusted) {
                        editSound.setStart(0);
                        editSound.setEnd(editorHost.getDuration());
                        editSound.syncMusicLine();
                        soundList.set(index, editSound);
                        adjusted = true;
                    }
                }
                if (hasEditor) {
                    // Start moved later shows the right arrow, earlier shows the left; an
                    // unchanged start leaves both as they were.
                    if (start > prevStart) {
                        $(R.id.arrow_left).setVisibility(View.GONE);
                        $(R.id.arrow_right).setVisibility(View.VISIBLE);
                    } else if (start < prevStart) {
                        $(R.id.arrow_left).setVisibility(View.VISIBLE);
                        $(R.id.arrow_right).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onThumbClick() {
                pausePlayer();
                isSelecting = false;
                // Tapping a thumb while the button reads "complete" saves the current edit.
                if (addButton.getText().toString().equals(context.getString(R.string.complete))) {
                    finishEdit();
                }
            }
        });
        totalDurationText.setText(TimeFormatter.format(editorHost.getDuration(),
                true, true));
        // 快速到头按钮
        fastStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editorHost.isPlaying()) {
                    editorHost.pause();
                }
                // Jumps to 50 ms rather than 0; this handler pauses but does not seek the player
                // itself.
                scrollTo(timeToPosition(50L));
                updateProgress(50);
            }
        });
        // 快速到尾按钮
        fastEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editorHost.isPlaying()) {
                    editorHost.pause();
                }
                // Scrolls to the full length while the label shows 50 ms before the end.
                scrollTo(timeToPosition(totalDuration));
                updateProgress(totalDuration - 50);
            }
        });
    }

    /**
     * Needs the views from initViews; copies the sounds at the cursor from Timeline and registers
     * for player callbacks.
     */
    private void loadData() {
        startPosition = editorHost.getCurrentPosition();
        videoView = editorHost.getVideoView();
        totalDuration = editorHost.getDuration();
        addLayout.setVisibility(View.VISIBLE);
        soundList.clear();
        soundList.addAll(Timeline.getInstance().getSoundsAtCursor());
        initThumbNail();
        setPlayerIcon(R.drawable.vepub_edit_music_play);
        addButton.setText(R.string.add_sound);
        if (editorHost != null) {
            editorHost.registerPlayerListener(playerListener);
            // The reload and seek restore the player to where it was when the editor opened.
            editorHost.reload(true);
            editorHost.seekTo(startPosition);
            isFirstAdd = true;
        }
        thumbNailLines.setCantouch(true);
        thumbNailLines.setMoveItem(true);
        checkSoundCount();
        soundAdapter.setSounds(soundList, addedText, -1);
    }

    /**
     * The selected sound's list index is passed as the preferred match when several sounds cover
     * the time.
     */
    private void refreshSelection(int time) {
        int index = indexOfSound(selectedSoundId);
        updateSelectedSound(time, index);
    }

    private int indexOfSound(int id) {
        return TimeUtils.indexOfSound(soundList, id);
    }

    private void initThumbNail() {
        fixThumbNail(CoreUtils.getMetrics().widthPixels / 2, thumbNailLines, totalDuration, timelineScroll);
    }

    private void pausePlayer() {
        editorHost.pause();
        setPlayerIcon(R.drawable.vepub_edit_music_play);
    }

    /**
     * Only the confirm button acts: it restores the backup to Timeline and leaves the editor.
     */
    private void showCancelDialog() {
        DialogUtils.showConfirmDialog(context, context.getString(R.string.dialog_tips),
                context.getString(R.string.cancel_all_changed), context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                },
                context.getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        resetEditor(false);
                        dialogInterface.dismiss();
                    }
                }, false, null).show();
    }

    /**
     * 播放结束，滚动到末尾
     */
    private void scrollToEnd() {
        // Scrolls to the strip's full width and marks playback as stopped.
        scrollTo((int) (thumbNailLines.getThumbWidth()));
        updateProgress(totalDuration);
        playerStateIcon.setImageResource(R.drawable.vepub_edit_music_play);
    }

    /**
     * Compares size, then each pair in order with equals, so a removed, added or moved sound
     * counts as a change.
     */
    private boolean isUnchanged() {
        if (soundList.size() != originalSounds.size()) {
            return false;
        }
        int iMax = soundList.size();
        for (int i = 0; i < iMax; ++i) {
            if (!soundList.get(i).equals(originalSounds.get(i))) {
                return false;
            }
        }
        return true;
    }

    private void checkSoundCount() {
        int size = soundList.size();
    }

    /**
     * Back to the idle layout: no edit target, so delete and volume are disabled until a sound is
     * selected.
     */
    private void resetButtons() {
        addButton.setText(R.string.add_sound);
        deleteButton.setEnabled(false);
        volumeButton.setEnabled(false);
        titleBar.setVisibility(View.VISIBLE);
    }

    private void showEditState() {
        // 进入编辑状态
        addButton.setText(R.string.complete);
        deleteButton.setEnabled(true);
        volumeButton.setEnabled(true);
    }

    /**
     * 时间点是否不可添加
     *
     * @param startTime 时间点
     * @return 是否
     */
    private boolean isAddDisabled(int startTime) {
        // True only while the add button text equals R.string.add and checkAddPosition rejects the
        // time.
        return getString(R.string.add).equals(addButton.getText().toString()) && !checkAddPosition(startTime, false);
    }

    /**
     * Chooses the sound at progress (preferring index preSelect) and mirrors it in the list, the
     * strip and the buttons; with no sound the selection is cleared everywhere.
     */
    private void updateSelectedSound(int progress, int preSelect) {
        if (isSelecting) {
            return;
        }
        addButton.setEnabled(!isAddDisabled(progress)); // 是否可以添加
        SoundInfo sound = TimeUtils.findSoundAt(soundList, progress, preSelect);
        if (sound != null) {
            soundAdapter.selectSound(sound);
            volumeButton.setEnabled(true);
            deleteButton.setEnabled(true);
            // The strip's selection changes only when the found sound differs from the stored
            // selection.
            if (sound.getId() != selectedSoundId) {
                thumbNailLines.selectSub(sound.getId());
                thumbNailLines.selectSub(sound.getId());
                selectedSoundId = sound.getId();
            }
            enableEditButtons();
        } else {
            selectedSoundId = -1;
            thumbNailLines.setShowCurrentFalse();
            volumeButton.setEnabled(false);
            deleteButton.setEnabled(false);
            soundAdapter.clearSelection();
        }
    }

    /**
     * 开始编辑新的音效
     *
     * @param value 音效
     */
    private void startEditSound(SoundInfo value) {
        // Works on a copy so soundList stays untouched until saveEditingSound replaces the item by
        // id.
        if (value != null) {
            editState = 2;
            editingSound = new SoundInfo(value);
            checkSoundCount();
            showEditState();
        }
    }

    /**
     * 重置所有并退出
     */
    private void resetEditor(boolean exit) {
        isDragging = false;
        if (!exit) {
            Timeline.getInstance().setSounds(originalSounds);
        }
        soundList.clear();
        originalSounds.clear();
        editingSound = null;
        addLayout.setVisibility(View.GONE);
        if (thumbNailLines != null) {
            thumbNailLines.clearSubs();
        }
        editorHost.unregisterPlayerListener(playerListener);
        // The position is read before reload and sought afterwards so the player stays where it
        // was.
        int selectProgress = editorHost.getCurrentPosition();
        editorHost.reload(true);
        editorHost.seekTo(selectProgress);
        thumbNailLines.resetState();
        editorHost.exitEdit();
    }

    /**
     * 检查时间是否正常添加
     *
     * @param progress 时间
     * @param isToast  true表示提示；false表示不提示
     * @return true表示正常
     */
    private boolean checkAddPosition(int progress, boolean isToast) {
        // Example: duration 60000, head 0, tail 0 gives endTime 59990; times above 59990 fail as
        // past the end, and times above 59990 − min(2999, 500) = 59490 fail as too close to the
        // end.
        progress = Math.max(0, progress);
        int headDuration = Timeline.getInstance().getTimelineStart();
        if (progress < headDuration) {
            if (isToast) {
                onToast(R.string.add_video_head_failed);
            }
            return false;
        }
        int tailDuration = Timeline.getInstance().getTimelineEnd();
        // The 10 ms margin and the head and tail lengths shrink the usable span.
        int endTime = editorHost.getDuration() - 10 - tailDuration - headDuration;
        if (progress > headDuration + endTime) {
            if (isToast) {
                onToast(R.string.add_video_end_failed);
            }
            return false;
        } else if (progress > headDuration + endTime - Math.min(endTime / 20, 500)) {
            if (isToast) {
                onToast(R.string.add_video_between_failed);
            }
            return false;
        }
        return true;
    }

    /**
     * 将数字时间转化为滚动的距离
     *
     * @param progress 时长
     * @return 距离
     */
    private int timeToPosition(long progress) {
        // Scales a time to a scroll offset by the ratio of strip width to total duration, so
        // totalDuration must be non-zero.
        return (int) (progress * (thumbNailLines.getThumbWidth() / totalDuration));
    }

    /**
     * 更新播放图标
     *
     * @param icon 图标
     */
    public void setPlayerIcon(@DrawableRes int icon) {
        // Only changes the icon while the fragment is running and its view exists.
        if (isRunning && playerStateIcon != null) {
            playerStateIcon.setImageResource(icon);
        }
    }

    /**
     * When set, addSound shows the embedded picker in this container instead of starting a
     * separate activity.
     */
    public void setMusicContainer(ViewGroup parent, int childId) {
        musicContainer = parent.findViewById(childId);

    }

    public void setMusicPaths(String companyPath, String musicPath) {
        // Null or empty paths are stored as empty strings.
        this.musicDir = TextUtils.isEmpty(companyPath) ? "" : companyPath;
        this.musicFile = TextUtils.isEmpty(musicPath) ? "" : musicPath;
    }

    @Override
    public void onClose() {
        // While adding or editing, closing only saves the edit; otherwise the editor exits keeping
        // the current sounds.
        if (editState == 2 || editState == 1) {
            if (editorHost != null && editorHost.isPlaying()) {
                pausePlayer();
            }
            finishEdit();
        } else {
            resetEditor(true);
        }
    }

    public void setAutoFinish() {
        fromMusicPicker = true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code used both by MoreMusicActivity and by the embedded picker's
        // callback.
        if (requestCode == 1001) {
            if (resultCode == getActivity().RESULT_OK) {
                AudioMusicInfo info = data.getParcelableExtra("musicinfo.....");
                String strMusicName = info.getName();
                int soundStart = editorHost.getCurrentPosition();
                int headDuration = Timeline.getInstance().getTimelineStart();
                int tailDuration = Timeline.getInstance().getTimelineEnd();
                int endTime = totalDuration - headDuration - tailDuration;

                // Example: total 30000, head 0, tail 0 gives endTime 30000 and a limit of 30000 −
                // min(1500, 500) = 29500, so a start past 29500 ms is moved to 0.
                if (soundStart > headDuration + (endTime - Math.min(endTime / 20, 500))) {
                    soundStart = 0;
                }

                editingSound = new SoundInfo();
                editingSound.setName(strMusicName);
                editingSound.setStart(soundStart);
                // End is the start plus the picked clip's length after trim, e.g. start 5000, clip
                // end 8000, trim start 2000 gives end 11000.
                editingSound.setEnd(info.getEnd() + soundStart - info.getTrimStart());
                editingSound.setTrmeStart(info.getTrimStart());
                editingSound.setTrmeEnd(info.getTrimEnd());
                editingSound.setId(TimeUtils.newSoundId());
                editingSound.setPath(info.getPath());
                editingSound.setMixFactor(defaultMixFactor);

                // The strip entry and the list item share the new id, which later lookups depend
                // on.
                thumbNailLines.addSub(editingSound.getStart(), editingSound.getEnd(), "", editingSound.getId());
                soundList.add(editingSound);
                soundAdapter.setSounds(soundList, addedText, -1);
                Timeline.getInstance().setSounds(soundList);
                checkSoundCount();
                // State 1 makes finishEdit run saveEditingSound before returning to 0.
                editState = 1;
                titleBar.setVisibility(View.INVISIBLE);
                finishEdit();
                editorHost.seekTo(soundStart);
                syncProgress(soundStart);
            } else {
                // A cancelled pick in auto-finish mode with nothing changed closes the whole
                // editor; otherwise the player reloads and the timeline returns to startPosition
                // if the add layout was hidden.
                if (fromMusicPicker && !isDragging && isUnchanged()) {
                    editorHost.reload(true);
                    resetEditor(false);
                } else {
                    editorHost.reload(true);
                    if (addLayout.getVisibility() == View.GONE) {
                        timelineScroll.post(new Runnable() {
                            @Override
                            public void run() {
                                timelineScroll
                                        .scrollToPosition(timeToPosition(startPosition), false);
                            }
                        });
                    }
                    editState = 0;
                }
            }
            // The add layout is shown again after any 1001 result.
            addLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host activity must implement EditorHost and SceneProvider or these casts throw.
        editorHost = (EditorHost) context;
        listener = (SceneProvider) getActivity();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_add_item) {
            onAddButtonClick();
        } else if (id == R.id.btn_del_volume) {
            showVolumeEditor();
        } else if (id == R.id.btn_del_item) {
            deleteSound();
        } else if (id == R.id.ivPlayerState) {
            togglePlay();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "SoundFragment";
        mPageName = getString(R.string.sound);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // Views must exist before loadData, which uses them.
        mRoot = inflater.inflate(R.layout.vepub_fragment_sound_layout, container, false);
        initViews();
        loadData();
        return mRoot;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (thumbNailLines != null) {
            thumbNailLines.releaseBitmaps(true);
        }
        mRoot = null;
    }

    @Override
    public void onDestroyView() {
        // Detaches the listeners before the view goes away so no scroll or touch callback reaches
        // released views.
        timelineScroll.removeScrollListener(thumbTouchListener);
        timelineScroll.setViewTouchListener(null);
        super.onDestroyView();
    }

    private void onAddButtonClick() {
        if (editorHost != null && editorHost.isPlaying()) {
            pausePlayer();
        }
        String buttonText = addButton.getText().toString();
        if (buttonText.equals(context.getString(R.string.add_sound))) {
            addSound();
        } else if (buttonText.equals(context.getString(R.string.complete))) {
            finishEdit();
        }
    }

    /**
     * 添加音效
     */
    private void addSound() {
        // If the player still reports 0 before any interaction, the position captured at load is
        // used.
        int position = editorHost.getCurrentPosition();
        if (position == 0 && isFirstAdd) {
            position = startPosition;
        }
        // A rejected time shows a toast and disables the add button.
        if (!checkAddPosition(position, true)) {
            addLayout.setVisibility(View.VISIBLE);
            checkSoundCount();
            addButton.setEnabled(false);
            return;
        }
        isFirstAdd = false;
        editState = 1;
        MoreMusicPicker.getInstance().init(context);
        if (musicContainer == null) {
            // Without a container, a separate activity returns the pick through onActivityResult
            // with code 1001.
            MoreMusicActivity.start(getContext(), musicDir, musicFile, 1001);
        } else {
            if (selectionFragment == null) {
                // Created once and reused for later adds; its result is packed in an Intent and
                // passed to onActivityResult exactly as the activity result would be.
                selectionFragment = SoundSelectionFragment.newInstance(musicDir, musicFile);
                selectionFragment.setSelectionCallback(new SoundSelectionFragment.SelectionCallback() {
                    @Override
                    public void onCancel() {
                        onBackPressed();
                    }

                    @Override
                    public void onMusicSelected(AudioMusicInfo info) {
                        musicContainer.setVisibility(View.GONE);
                        Intent data = new Intent();
                        data.putExtra("musicinfo.....", info);
                        onActivityResult(1001, getActivity().RESULT_OK, data);
                    }
                });
            }
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(musicContainer.getId(), selectionFragment);
            ft.commit();
            musicContainer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 删除音效
     */
    private void deleteSound() {
        pausePlayer();
        int progress = editorHost.getCurrentPosition();
        // The selected sound is removed if set; otherwise the sound at the current position, if
        // any.
        if (selectedSoundId != -1) {
            for (int i = 0; i < soundList.size(); i++) {
                if (soundList.get(i).getId() == selectedSoundId) {
                    soundList.remove(i);
                    thumbNailLines.removeSub(selectedSoundId);
                    selectedSoundId = -1;
                    break;
                }
            }
        } else {
            SoundInfo sound = TimeUtils.findSoundAt(soundList, progress, -1);
            if (sound != null) {
                for (int i = 0; i < soundList.size(); i++) {
                    if (soundList.get(i).getId() == sound.getId()) {
                        soundList.remove(i);
                        thumbNailLines.removeSub(sound.getId());
                        break;
                    }
                }
            }
        }
        editState = 0;
        // The shorter list is written to Timeline and the player reloaded, then returned to the
        // same time.
        Timeline.getInstance().setSounds(soundList);
        editorHost.reload(true);
        thumbNailLines.setShowCurrentFalse();
        editorHost.seekTo(progress);
        resetButtons();
        checkSoundCount();
        isSelecting = false;
        soundAdapter.setSounds(soundList, addedText, -1);
        refreshSelection(progress);
        updateProgress(progress);
    }

    /**
     * 视频播放暂停控制
     */
    private void togglePlay() {
        if (editorHost.isPlaying()) {
            pausePlayer();
        } else {
            // Starting within 300 ms of the end rewinds to 0 first, so play doesn't stop at once.
            if (Math.abs(editorHost.getCurrentPosition() - editorHost.getDuration()) < 300) {
                editorHost.seekTo(0);
            }
            editorHost.start();
            setPlayerIcon(R.drawable.vepub_edit_music_pause);
        }
    }

    /**
     * 完成编辑
     */
    private void finishEdit() {
        // Saves only while adding or editing; the list, buttons and player are refreshed in every
        // case.
        if (editState == 1 || editState == 2) {
            saveEditingSound();
        }
        editingSound = null;
        resetButtons();
        checkSoundCount();
        soundAdapter.setSounds(soundList, addedText, -1);
        editState = 0;
        editorHost.reload(true);
    }

    /**
     * 更新编辑音效
     */
    private void saveEditingSound() {
        if (editingSound == null) {
            return;
        }
        // The save keeps the volume the list holds for this sound (a volume set in the volume
        // editor goes there); a sound not in the list gets defaultMixFactor.
        int current = indexOfSound(editingSound.getId());
        editingSound.setMixFactor(current >= 0 ? soundList.get(current).getMixFactor() : defaultMixFactor);
        // The range comes from the strip, which holds the latest dragged start and end.
        int[] index = thumbNailLines.getSubRange(editingSound.getId());
        if (index != null) {
            // Example: clip duration 10000, trim start 2000; a range 9000 long exceeds 8000 so
            // trim end is 10000, while a 5000 range gives trim end 7000.
            int length = index[1] - index[0];
            int duration = TimeUtils.toSoundDuration(editingSound.getmMusic().getIntrinsicDuration());
            if (length > duration - editingSound.getTrmeStart()) {
                editingSound.setTrmeEnd(duration);
            } else {
                editingSound.setTrmeEnd(editingSound.getTrmeStart() + length);
            }
            editingSound.setStart(index[0]);
            editingSound.setEnd(index[1]);
            // Replaces the list item with the same id; a new sound was already appended in
            // onActivityResult, so it is found.
            for (int i = 0; i < soundList.size(); i++) {
                if (soundList.get(i).getId() == editingSound.getId()) {
                    soundList.set(i, editingSound);
                    break;
                }

            }

        }
        // Timeline is updated even when the strip has no range for this id.
        Timeline.getInstance().setSounds(soundList);
    }

    private void enableEditButtons() {
        volumeButton.setEnabled(true);
        deleteButton.setEnabled(true);
    }

    /**
     * 显示音量编辑器
     */
    private void showVolumeEditor() {
        playerStateIcon.setImageResource(R.drawable.vepub_edit_music_play);
        editorHost.pause();
        int position = editorHost.getCurrentPosition();
        position = Math.max(0, position);
        // Finds the sound at the cursor, preferring the selected one; with none the buttons reset
        // instead.
        final SoundInfo soundInfo = TimeUtils.findSoundAt(soundList, position, indexOfSound(selectedSoundId));
        if (soundInfo != null) {
            if (volumeFragment == null) {
                volumeFragment = AudioVolumeFragment.newInstance();
            }
            // The index is captured when the editor opens, and onConfirm writes the new mix factor
            // into that slot.
            final int soundIndex = indexOfSound(soundInfo.getId());
            volumeFragment.setCallback(new AudioVolumeFragment.VolumeEditCallback() {
                @Override
                public void onCancel() {
                    hideVolumeEditor();
                }

                @Override
                public void onConfirm() {
                    soundInfo.setMixFactor(volumeFragment.getMixProgress());
                    soundList.set(soundIndex, soundInfo);
                    hideVolumeEditor();
                }
            });
            volumeFragment.setSoundInfo(soundInfo);
            $(R.id.audioVolumeParent).setVisibility(View.VISIBLE);
            changeFragment(R.id.audioVolumeParent, volumeFragment);
            $(R.id.audioLayout).setVisibility(View.GONE);
        } else {
            resetButtons();
        }
    }

    /**
     * Swaps the main layout back and drops the fragment so the next open creates a new one.
     */
    private void hideVolumeEditor() {
        $(R.id.audioLayout).setVisibility(View.VISIBLE);
        removeFragment(volumeFragment);
        $(R.id.audioVolumeParent).setVisibility(View.GONE);
        volumeFragment = null;
    }

    @Override
    public int onBackPressed() {
        // An open music picker is closed first; the editor itself closes only in auto-finish mode
        // with nothing changed.
        if (musicContainer != null && musicContainer.getVisibility() == View.VISIBLE) {
            musicContainer.setVisibility(View.GONE);
            if (fromMusicPicker && !isDragging && isUnchanged()) {
                resetEditor(false);
            }
        } else {
            // With no drag and no change the editor closes silently; otherwise the cancel dialog
            // asks first.
            if (!isDragging && isUnchanged()) {
                resetEditor(false);
            } else {
                showCancelDialog();
            }
        }
        // Returns 1 in every branch.
        return 1;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addButton.setOnClickListener(this);
        volumeButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        playerStateIcon.setOnClickListener(this);
        timelineScroll.addScrollListener(thumbTouchListener);
        timelineScroll.setViewTouchListener(new TimelineTouchListener() {
            @Override
            public void onTouchUp() {
                isSelecting = false;
                pausePlayer();
                int progress = timelineScroll.getProgress();
                editorHost.seekTo(progress);
                updateProgress(progress);
                // A hidden title bar marks an unfinished add, which a touch-up saves.
                if (titleBar.getVisibility() == View.INVISIBLE) {
                    finishEdit();
                }
                refreshSelection(progress);
                isFirstAdd = false;
            }

            @Override
            public void onTouchMove() {
                int progress = timelineScroll.getProgress();
                editorHost.seekTo(progress);
                updateProgress(progress);
                refreshSelection(progress);
            }

            @Override
            public void onTouchDown() {
                // Stops any fling so the touched position is the one shown.
                timelineScroll.stopScroll();
                int progress = timelineScroll.getProgress();
                updateProgress(progress);
                refreshSelection(progress);
            }
        });
        fromMusicPicker = false;
        // Sets the starting scroll from startPosition before loadRunnable is queued to run after
        // layout.
        timelineScroll.setPreScrollX(timeToPosition(startPosition));
        updateProgress(startPosition);
        timelineScroll.post(loadRunnable);
    }
}
