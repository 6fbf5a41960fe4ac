/*
 * Edits several background-music tracks laid over the video timeline and keeps the Timeline
 * singleton's secondary sounds in step with them. onAttach takes the host activity as player and
 * scene source. onCreateView runs initViews and then setupEditor, which registers the player
 * listener and reloads the player. onViewCreated copies the sounds at the cursor into soundList
 * and posts loadSoundsRunnable, which snapshots them and draws their ranges. Scrolls, drags and
 * playback progress then seek the player and reselect the sound under the cursor. A picker
 * activity answers with request code 1002, and finishEdit or deleteSelected write soundList back
 * to Timeline; onBackPressed can restore the snapshot instead.
 */
package com.dalrivio.publik.fragment;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.MoreMusicActivity;
import com.dalrivio.publik.R;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.adapter.SoundAdapter;
import com.dalrivio.publik.cache.MoreMusicPicker;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.AudioMusicInfo;
import com.dalrivio.publik.model.CloudAuthorizationInfo;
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

public class  MusicManyFragment extends RBaseFragment implements View.OnClickListener {
    private Context context;
    private ImageView playerStateIcon;
    private TextView addProgressText;
    private LinearLayout timeLayout;
    private TextView addedText;
    private Button addItemButton;
    private Button addLocalButton;
    private View delItemButton;
    private ExtButton delVolumeButton;
    private ThumbNailLines thumbNailLines;
    private TimelineHorizontalScrollView timeline;
    private RecyclerView soundRecycler;
    /**
     * Copy of the sound being added or edited; applyEditedSound puts it back into soundList in
     * place of the entry with the same id.
     */
    private SoundInfo selectedSound;
    private SoundAdapter soundAdapter;
    private boolean enabledFlag = true;
    /**
     * Working list shown in the editor; originalSoundList holds copies of it taken when loading,
     * used by isUnchanged and restored to Timeline on discard.
     */
    private ArrayList<SoundInfo> soundList = new ArrayList<>();
    private ArrayList<SoundInfo> originalSoundList = new ArrayList<>();
    /**
     * Set once loadSoundsRunnable has run; while false, onPrepared clears needRestore.
     */
    private boolean dataLoaded = false;
    /**
     * Set whenever a range on the thumbnail line is dragged, which makes onBackPressed ask before
     * discarding.
     */
    private boolean userChanged = false;
    private EditorHost playerController;
    /**
     * 0 means idle, 1 means a new sound is being added, 2 means a listed sound was picked for
     * editing; onProgress, finishEdit and onBackPressed2 branch on it.
     */
    private int editMode = 0;
    /**
     * True from setupEditor until the first seek; while set, openAddMusic treats a reported
     * position of 0 as startPosition.
     */
    private boolean needRestore = false;
    /**
     * Stays true until onViewCreated ends, so user scrolls during setup never seek the player in
     * onScrollProgress.
     */
    private boolean firstLoad = true;
    /**
     * Video length in ms, read from the player in setupEditor; timeToPixel maps it to the full
     * thumbnail width.
     */
    private int maxDuration = 1000;
    /**
     * Mix value given to each sound that is added or committed.
     */
    private int mixFactor = 50;
    private int lastPosition;
    private boolean cloudFlag;
    private CloudAuthorizationInfo authInfo = null;
    private String musicId, musicName;
    private View addLayout;
    private ImageView fastStartButton;
    private ImageView fastEndButton;
    private TextView totalDurationText;
    /**
     * Player position saved at setup and reset; the cursor is first placed here and the player
     * returns here after a reload.
     */
    private int startPosition = 0;
    /**
     * Set from outside; when a pick is cancelled and nothing has changed, the editor then closes
     * through resetEditor(false).
     */
    private boolean pendingRefresh = false;
    protected SceneProvider host;

    /**
     * Scrolls not made by the user always pause or seek the player; user scrolls seek only while
     * the line is draggable, playback is paused and loading has finished.
     */
    private TimelineScrollListener timelineListener = new TimelineScrollListener() {
        @Override
        public void onScrollBegin(View view, int scrollX, int scrollY, boolean byUser) {
            int newPos = timeline.getProgress();
            if (!byUser) {
                if (playerController != null) {
                    playerController.pause();
                    playerController.seekTo(newPos);
                }
                needRestore = false;
                updateProgress(newPos);
            }
        }

        @Override
        public void onScrollProgress(View view, int scrollX, int scrollY, boolean byUser) {
            int newPos = timeline.getProgress();
            // The byUser check comes first, so programmatic scrolls follow the cursor even during
            // playback.
            if ((!byUser) || (thumbNailLines.isDraggable() && !playerController.isPlaying() && !firstLoad)) {
                playerController.seekTo(newPos);
                updateProgress(newPos);
                updateAt(newPos);
            }
        }

        @Override
        public void onScrollEnd(View view, int scrollX, int scrollY, boolean byUser) {
            int newPos = timeline.getProgress();
            if (!byUser) {
                if (playerController != null) {
                    playerController.seekTo(newPos);
                }
            }
            updateProgress(newPos);
            // Ends the jump started by a tap in the sound list, so updateSelection reacts to the
            // cursor again.
            seeking = false;
        }
    };
    /**
     * Moves the cursor along with playback; in mode 1 the selected sound's end follows the playing
     * time, in mode 2 the first progress event commits the edit and resumes playback.
     */
    private EditorHost.PlayerListener playerListener = new EditorHost.PlayerListener() {
        @Override
        public void onProgress(int time, int what) {
            seekToPosition(time);
            if (editMode == 1) {
                // Only extends the range when playback is past the sound's start, so the drawn
                // range never ends before it begins.
                if ((selectedSound != null) && (selectedSound.getStart() < time)) {
                    thumbNailLines.applySubTime(
                            selectedSound.getId(),
                            selectedSound.getStart(), time);
                }
            } else if (editMode == 2) {
                finishEdit();
                playerController.start();
            }
        }

        @Override
        public void onPrepared() {
            if (!dataLoaded) {
                needRestore = false;
            }
        }

        @Override
        public void onCompleted() {
            // On completion the cursor goes to the end; a button labelled complete means an edit
            // is still open, so it is committed and the player rewinds to 0.
            resetPosition();
            if (addItemButton.getText().toString()
                    .equals(context.getString(R.string.complete))) {
                finishEdit();
                playerController.seekTo(0);
                seekToPosition(0);
            }
        }
    };
    /**
     * Id of the sound selected on the line, -1 when none.
     */
    private int selectedId = -1;
    /**
     * True while a tap in the sound list jumps to a sound, so updateSelection leaves that
     * selection alone; scroll end, touch down and delete clear it.
     */
    private boolean seeking = false;
    /**
     * Posted on the timeline so it runs after layout; it copies each sound with the copy
     * constructor, so later edits to soundList do not change the snapshot.
     */
    private Runnable loadSoundsRunnable = new Runnable() {
        @Override
        public void run() {
            originalSoundList.clear();
            ArrayList<SubInfo> subInfos = new ArrayList<>();
            for (SoundInfo sound : soundList) {
                originalSoundList.add(new SoundInfo(sound));
                subInfos.add(new SubInfo(sound.getStart(),
                        sound.getEnd(), sound.getId()));
            }
            selectedId = -1;
            if (thumbNailLines != null) {
                thumbNailLines.setSubs(subInfos);
                updateAt(startPosition);
                // The adapter is refreshed only when the line exists, because updateAt above
                // already uses it.
                soundAdapter.setSounds(soundList, addedText, -1);
                resetAddButton();
            }
            dataLoaded = true;
        }
    };

    /**
     * Multiplies the time by the ratio of thumbnail width to maxDuration, so maxDuration maps to
     * the right edge, which resetPosition and the fast-end button rely on.
     */
    private int timeToPixel(long currentTime) {
        return (int) ((currentTime) * (thumbNailLines.getThumbWidth() / maxDuration));
    }

    /**
     * Turns the add buttons on or off from checkAddable, then selects the sound that
     * TimeUtils.findSoundAt returns for this time, passing the current selection's index as its
     * exception argument.
     */
    private void updateSelection(int currentTime, int exception) {
        if (seeking) {
            return;
        }
        addItemButton.setEnabled(!isAddDisabled(currentTime));
        addLocalButton.setEnabled(!isAddDisabled(currentTime));
        SoundInfo sound = TimeUtils.findSoundAt(
                soundList, currentTime, exception);
        if (sound != null) {
            // The line is reselected only when the id changes; the adapter highlight is refreshed
            // every time.
            if (sound.getId() != selectedId) {
                thumbNailLines.selectSub(sound.getId());
                thumbNailLines.editSub(sound.getId());
                selectedId = sound.getId();
                soundAdapter.clearSelection();
            }
            soundAdapter.selectSound(sound);
            delVolumeButton.setEnabled(true);
            delItemButton.setEnabled(true);
        } else {
            delVolumeButton.setEnabled(false);
            delItemButton.setEnabled(false);
            thumbNailLines.setShowCurrentFalse();
            selectedId = -1;
            soundAdapter.clearSelection();
        }
    }

    private void editSound(SoundInfo sound) {
        if (sound != null) {
            editMode = 2;
            selectedSound = new SoundInfo(sound);
            enableButtons();
        }
    }

    private AudioVolumeFragment volumeFragment;

    /**
     * Allows a start between the timeline head and a margin before the usable end. Example: head
     * 1000, tail 2000, duration 30000 gives maxEnd 29990 and availableSpan 26990; the margin is
     * min(1349, 500) = 500, so 1000 to 27490 passes and 27600 fails the third check.
     */
    private boolean checkAddable(int time, boolean showToast) {
        int clippedTime = Math.max(0, time);
        int minStart = Timeline.getInstance().getTimelineStart();
        if (clippedTime < minStart) { // min
            if (showToast)
                onToast(R.string.add_video_head_failed);
            return false;
        }
        int endTime = Timeline.getInstance().getTimelineEnd();
        int maxEnd = playerController.getDuration() - 10;
        int availableSpan = maxEnd - endTime - minStart;

        if (clippedTime > minStart + availableSpan) { // max
            if (showToast) {
                onToast(R.string.add_video_end_failed);
            }
            return false;
        }

        if (clippedTime > (minStart + availableSpan
                - Math.min(availableSpan / 20, 500))) {
            if (showToast) {
                onToast(R.string.add_video_between_failed);
            }
            return false;
        }

        return true;
    }

    /**
     * Negative times are shown as 0; the sound list is shown only when more than one sound
     * overlaps the cursor.
     */
    private void updateProgress(int currentTime) {
        currentTime = (currentTime < 0) ? 0 : currentTime;
        addProgressText.setText(TimeFormatter.format(currentTime, true, true));
        thumbNailLines.setDuration(currentTime);
        soundAdapter.updateCursor(currentTime);
        int overlappingCount = soundAdapter.countOverlapping(currentTime);
        if (overlappingCount > 1) {
            soundRecycler.setVisibility(View.VISIBLE);
        } else {
            soundRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the editor; when not saved it first hands the snapshot back to Timeline. The position
     * is read before the reload so the player can seek back to it, and the listener is removed
     * first so the reload and seek no longer reach playerListener.
     */
    private void resetEditor(boolean saved) {
        userChanged = false;
        if (!saved) {
            Timeline.getInstance().setSecondarySounds(originalSoundList);
        }
        soundList.clear();
        originalSoundList.clear();
        selectedSound = null;
        addLayout.setVisibility(View.GONE);
        if (thumbNailLines != null) {
            thumbNailLines.resetState();
        }
        startPosition = playerController.getCurrentPosition();
        playerController.unregisterPlayerListener(playerListener);
        playerController.reload(true);
        playerController.seekTo(startPosition);
        thumbNailLines.clearSubs();
        playerController.exitEdit();
        dataLoaded = false;
    }

    public static MusicManyFragment newInstance() {
        return new MusicManyFragment();
    }

    /**
     * Updates selection, scroll and time text for a time; it does not seek the player itself.
     */
    private void seekToPosition(int time) {
        updateAt(time);
        scrollToPixel(timeToPixel(time));
        updateProgress(time);
    }

    private void scrollToPixel(int pixelX) {
        timeline.scrollToX(pixelX, true);
    }

    /**
     * Needs context, host and playerController from onAttach, since it reads scenes and the
     * duration.
     */
    private void initViews() {
        timeBar = $(R.id.tvTitle);
        $(R.id.btn_edit_item).setVisibility(View.GONE);
        delVolumeButton = $(R.id.btn_del_volume);
        delVolumeButton.setOnClickListener(this);
        delVolumeButton.setVisibility(View.VISIBLE);
        ImageView rightBtn = $(R.id.btnRight);
        rightBtn.setImageResource(R.drawable.vepub_btn_bottom_sure_2);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed2();
            }
        });
        addedText = $(R.id.tvAdded);
        soundRecycler = $(R.id.recyclerView);
        soundRecycler.setLayoutManager(new LinearLayoutManager(
                getContext(), LinearLayoutManager.HORIZONTAL, false));
        soundRecycler.setItemAnimator(new DefaultItemAnimator());
        soundAdapter = new SoundAdapter();
        // A tap on a listed sound pauses, seeks to its start, marks seeking so scroll callbacks
        // keep this selection, and enters mode 2 with a copy of the sound.
        soundAdapter.setListener(new ValueListener<SoundInfo>() {
            @Override
            public void onValueChanged(int kind, SoundInfo info) {
                seeking = true;
                if (playerController.isPlaying()) {
                    pausePlayback();
                }
                selectedId = info.getId();
                playerController.seekTo(info.getStart());
                scrollToPixel(timeToPixel(info.getStart()));
                updateProgress(info.getStart());
                editSound(info);
                thumbNailLines.selectSub(selectedId);
                thumbNailLines.editSub(selectedId);
            }
        });
        soundRecycler.setAdapter(soundAdapter);
        addItemButton = $(R.id.btn_add_item);
        addItemButton.setText(context.getString(R.string.add_item_network_music));
        addLocalButton = $(R.id.btn_add_local_music);
        addLocalButton.setVisibility(View.VISIBLE);
        Drawable drawableLeft = ContextCompat.getDrawable(context, R.drawable.vepub_ic_music);
        drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
        addItemButton.setCompoundDrawables(null, drawableLeft, null, null);
        Drawable drawableLeft2 = ContextCompat.getDrawable(context, R.drawable.vepub_ic_local_music);
        drawableLeft2.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
        addLocalButton.setCompoundDrawables(null, drawableLeft2, null, null);
        delItemButton = $(R.id.btn_del_item);
        timeLayout = $(R.id.llTime);
        addProgressText = $(R.id.tvAddProgress);
        fastStartButton = $(R.id.btn_fast_start);
        fastEndButton = $(R.id.btn_fast_end);
        totalDurationText = $(R.id.tv_total_duration);
        addLayout = $(R.id.add_layout);
        playerStateIcon = $(R.id.ivPlayerState);
        timeline = $(R.id.priview_subtitle_line);
        timeline.setScrollEnabled(true);
        thumbNailLines = $(R.id.subline_view);
        thumbNailLines.setEnableRepeat(true);
        thumbNailLines.setScrollView(timeline);
        thumbNailLines.setNeedOverall(true);
        thumbNailLines.setEnableAnim(false);
        thumbNailLines.setSceneList(host.getScenes());
        thumbNailLines.setSubtitleThumbNailListener(new SubtitleThumbNailListener() {
            // Start the previous drag callback reported; compared with the new start to choose the
            // arrow.
            int previousStart;
            int startTime;
            int endTime;
            // The list entry under the finger; it is changed in place on touch up, not copied.
            SoundInfo sound;
            boolean dragged;//记录是否拖动了滑杆，判断箭头的显示与左右拖动的显示效果
            // These flags record which handle moved, so touch up knows which trim bound to
            // recompute.
            boolean trimStartPending = false;
            boolean trimEndPending = false;

            // Applies the last dragged range to the sound, reloads the player and restores its
            // position.
            @Override
            public void onTouchUp() {
                timeLayout.setVisibility(View.VISIBLE);
                if (dragged) {
                    playerController.seekTo(timeline.getProgress());
                    $(R.id.arrow_left).setVisibility(View.GONE);
                    $(R.id.arrow_right).setVisibility(View.GONE);
                }
                if (playerController != null) {
                    playerController.pause();
                }
                if (sound != null) {
                    // Keeps the trim end and moves the trim start so the trimmed length equals the
                    // new range. Example: trim end 8000, range 2000 to 7000 gives trim start 8000
                    // - 5000 = 3000.
                    if (trimStartPending) {
                        int start = sound.getTrmeEnd()
                                - endTime + startTime;
                        sound.setTrmeStart(start);
                        trimStartPending = false;
                    }
                    // Keeps the trim start and moves the trim end. Example: trim start 1000, range
                    // 2000 to 7000 gives trim end 6000. When both flags are set, the start is
                    // computed first, from the old trim end.
                    if (trimEndPending) {
                        int end = endTime - startTime
                                + sound.getTrmeStart();
                        sound.setTrmeEnd(end);
                        trimEndPending = false;
                    }
                    sound.setStart(startTime);
                    sound.setEnd(endTime);
                    sound.syncMusicLine();
                }
                int position = playerController.getCurrentPosition();
                playerController.reload(true);
                seekToPosition(position);
                updateAt(position);
            }

            @Override
            public void onSubChanged(int currentSub, int startTimeMs, int endTimeMs) {
                if (playerController == null) {
                    return;
                }
                playerController.pause();
                int index = TimeUtils.indexOfSound(soundList, currentSub);
                timeLayout.setVisibility(View.GONE);
                userChanged = true;
                previousStart = startTime;
                dragged = false;
                sound = soundList.get(index);
                startTime = startTimeMs;
                endTime = endTimeMs;
                int pos = timeline.getProgress();
                if (thumbNailLines.getPressedThumb() == 2) {
                    trimEndPending = true;
                    // The end may only grow by the audio after the trim end. Example: duration
                    // 10000, trim end 6000, end 7000, drag to 12000: 5000 exceeds 4000, so the end
                    // becomes 11000 and fast moves stop.
                    if (endTime - sound.getEnd() > sound.getDuration()
                            - sound.getTrmeEnd()) {
                        endTime = sound.getDuration() - sound.getTrmeEnd()
                                + sound.getEnd();
                        thumbNailLines.setCanFastMove(false);
                        thumbNailLines.applySubTime(sound.getId(),
                                sound.getStart(), endTime);
                    } else {
                        thumbNailLines.setCanFastMove(true);
                    }
                    playerController.seekTo(pos);
                } else if (thumbNailLines.getPressedThumb() == 1) {
                    trimStartPending = true;
                    // The start may only move back by the trim start. Example: start 5000, trim
                    // start 1000, drag to 3000 gives 3000 - 5000 + 1000 = -1000, so the start
                    // becomes 4000.
                    if (startTimeMs - sound.getStart()
                            + sound.getTrmeStart() < 0) {
                        startTime = -sound.getTrmeStart() + sound.getStart();
                        thumbNailLines.setCanFastMove(false);
                        thumbNailLines.applySubTime(sound.getId(),
                                startTime, sound.getEnd());
                    } else {
                        thumbNailLines.setCanFastMove(true);
                    }
                    playerController.seekTo(startTimeMs);
                }
                dragged = true;
                if (dragged) {
                    // The arrow shows which way the start moved since the previous callback; equal
                    // starts leave the arrows as they are.
                    if (startTimeMs > previousStart) {
                        $(R.id.arrow_left).setVisibility(View.GONE);
                        $(R.id.arrow_right).setVisibility(View.VISIBLE);
                    } else if (startTimeMs < previousStart) {
                        $(R.id.arrow_left).setVisibility(View.VISIBLE);
                        $(R.id.arrow_right).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onTouchDown() {
                // Pressing the line pauses playback, and if an edit is open (button shows
                // complete) it is committed.
                pausePlayback();
                seeking = false;
                if (addItemButton.getText().toString()
                        .equals(context.getString(R.string.complete))) {
                    finishEdit();
                }
            }
        });
        totalDurationText
                .setText(TimeFormatter
                        .format(playerController.getDuration(),
                                true, true));
        // Jumps to 50 ms rather than 0; it only scrolls the view, and the scroll listener seeks
        // the player for such non-user scrolls.
        fastStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerController.isPlaying()) {
                    playerController.pause();
                }
                scrollToPixel(timeToPixel(50));
                updateProgress(50);
            }
        });
        fastEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerController.isPlaying()) {
                    playerController.pause();
                }
                // Scrolls to the full width but labels the time as maxDuration - 50.
                scrollToPixel(timeToPixel(maxDuration));
                updateProgress(maxDuration - 50);
            }
        });
    }

    /**
     * Add counts as disabled only while the button shows the add label; in the complete state it
     * stays usable so the edit can be committed.
     */
    private boolean isAddDisabled(int currentTime) {
        return getString(R.string.add_item_network_music).equals(addItemButton.getText().toString()) && !checkAddable(currentTime, false);
    }

    /**
     * maxDuration must be set before fixThumbNailSize, which sizes the line from it; the listener
     * is registered before the reload so the reload's events reach it.
     */
    private void setupEditor() {
        startPosition = playerController.getCurrentPosition();
        maxDuration = playerController.getDuration();
        addLayout.setVisibility(View.VISIBLE);
        fixThumbNailSize();
        setPlayIcon(R.drawable.vepub_edit_music_play);
        playerController.registerPlayerListener(playerListener);
        playerController.reload(true);
        playerController.seekTo(startPosition);
        needRestore = true;
        thumbNailLines.setCantouch(true);
        thumbNailLines.setMoveItem(true);
        soundAdapter.setSounds(soundList, addedText, -1);
    }


    /**
     * Passes the selected sound's index as the exception to updateSelection.
     */
    private void updateAt(int currentTime) {
        updateSelection(currentTime, findSoundIndex(selectedId));
    }

    private int findSoundIndex(int id) {
        return TimeUtils.indexOfSound(soundList, id);
    }

    /**
     * Opens the volume panel only when a sound covers the current position; the panel fragment is
     * reused until one of its callbacks clears it.
     */
    private void showVolumeEditor() {
        playerStateIcon.setImageResource(R.drawable.vepub_edit_music_play);
        int currentTime = playerController.getCurrentPosition();
        SoundInfo sound = TimeUtils.findSoundAt(
                soundList, Math.max(0, currentTime), -1);
        if (sound != null) {
            playerController.pause();
            if (volumeFragment == null) {
                volumeFragment = AudioVolumeFragment.newInstance();
                volumeFragment.setCallback(new AudioVolumeFragment.VolumeEditCallback() {
                    @Override
                    public void onCancel() {
                        hideVolumeEditor();
                        volumeFragment = null;
                    }

                    @Override
                    public void onConfirm() {
                        hideVolumeEditor();
                        volumeFragment = null;
                    }
                });
            }
            volumeFragment.setSoundInfo(sound);
            $(R.id.audioVolumeParent).setVisibility(View.VISIBLE);
            changeFragment(R.id.audioVolumeParent,
                    volumeFragment);
            $(R.id.audioLayout).setVisibility(View.GONE);
        }
    }

    private void hideVolumeEditor() {
        $(R.id.audioLayout).setVisibility(View.VISIBLE);
        removeFragment(volumeFragment);
        $(R.id.audioVolumeParent).setVisibility(
                View.GONE);
    }

    /**
     * Half the screen width is passed to fixThumbNail together with maxDuration and the scroll
     * view.
     */
    private void fixThumbNailSize() {
        fixThumbNail(CoreUtils.getMetrics().widthPixels / 2,
                thumbNailLines, maxDuration, timeline);
    }

    private void pausePlayback() {
        playerController.pause();
        onPlayerPauseUI();
    }

    /**
     * Only the confirm button acts, discarding changes through resetEditor(false); the cancel
     * button leaves everything as is.
     */
    private void confirmCancel() {
        Dialog dialog = DialogUtils.createDialog(context,
                context.getString(R.string.dialog_tips), context.getString(
                        R.string.cancel_all_changed), context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                },
                context.getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetEditor(false);
                        dialog.dismiss();
                    }
                }, false, null);
        dialog.show();
    }

    /**
     * Places the cursor at the right edge and shows maxDuration, as at the end of playback.
     */
    private void resetPosition() {
        scrollToPixel((int) thumbNailLines.getThumbWidth());
        updateProgress(maxDuration);
        playerStateIcon.setImageResource(R.drawable.vepub_edit_music_play);
    }

    /**
     * Compares the lists element by element in order, so the same sounds in a different order
     * count as changed.
     */
    private boolean isUnchanged() {
        if (soundList.size() != originalSoundList.size()) {
            return false;
        }
        int len = soundList.size();
        for (int i = 0; i < len; i++) {
            if (!soundList.get(i).equals(originalSoundList.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bound to the local-music button; it opens the picker with the same request code 1002, so
     * onActivityResult handles its result in the same way.
     */
    private void openNetworkMusic() {
        MoreMusicPicker.getInstance().init(context);
        MoreMusicActivity.openLocal(getActivity(), true, 1002);
    }

    /**
     * Puts back the add label, which onAddClick, isAddDisabled and the listeners compare against.
     */
    private void resetAddButton() {
        addItemButton.setText(context.getString(R.string.add_item_network_music));
        delItemButton.setEnabled(false);
        delVolumeButton.setEnabled(false);
    }

    private void enableButtons() {
        delItemButton.setEnabled(true);
        delVolumeButton.setEnabled(true);
    }

    /**
     * The button's label serves as its state: the add label starts a pick, complete commits the
     * open edit.
     */
    private void onAddClick() {
        if (playerController != null && playerController.isPlaying()) {
            pausePlayback();
        }
        String text = addItemButton.getText().toString();
        if (text.equals(context.getString(R.string.add_item_network_music))) {
            openAddMusic();
        } else if (text.equals(context.getString(R.string.complete))) {
            finishEdit();
        }
    }

    /**
     * Checks the insertion point before opening the picker; a rejected point shows a toast and
     * keeps the add panel visible.
     */
    private void openAddMusic() {
        delItemButton.setEnabled(false);
        delVolumeButton.setEnabled(false);
        lastPosition = playerController.getCurrentPosition();
        if (lastPosition == 0 && needRestore) {
            lastPosition = startPosition;
        }
        if (!checkAddable(lastPosition, true)) {
            addLayout.setVisibility(View.VISIBLE);
            return;
        }
        needRestore = false;
        editMode = 1;
        MoreMusicPicker.getInstance().init(context);
        MoreMusicActivity.openCloud(getActivity(), cloudFlag, musicName, musicId, authInfo, 1002);
    }

    /**
     * Removes the selected sound, or when none is selected the one under the cursor, then writes
     * the list to Timeline, reloads and seeks back to the saved position.
     */
    private void deleteSelected() {
        pausePlayback();
        int currentTime = playerController.getCurrentPosition();
        if (selectedId != -1) {
            for (int i = 0; i < soundList.size(); i++) {
                if (soundList.get(i).getId() == selectedId) {
                    soundList.remove(i);
                    thumbNailLines.removeSub(selectedId);
                    selectedId = -1;
                    break;
                }
            }
        } else {
            SoundInfo sound = TimeUtils.findSoundAt(
                    soundList, currentTime, -1);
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
        editMode = 0;
        Timeline.getInstance().setSecondarySounds(soundList);
        playerController.reload(true);
        thumbNailLines.setShowCurrentFalse();
        playerController.seekTo(currentTime);
        resetAddButton();
        seeking = false;
        soundAdapter.setSounds(soundList, addedText, -1);
        updateAt(currentTime);
        updateProgress(currentTime);
    }

    /**
     * When playback stopped within 300 ms of the end, it restarts from 0.
     */
    private void togglePlay() {
        if (playerController.isPlaying()) {
            pausePlayback();
        } else {
            if (Math.abs(playerController.getCurrentPosition() - playerController.getDuration()) < 300) {
                playerController.seekTo(0);
            }
            playerController.start();
            setPlayIcon(R.drawable.vepub_edit_music_pause);
        }
    }

    /**
     * Commits the open edit in modes 1 and 2, then returns to idle, refreshes the list and reloads
     * the player.
     */
    private void finishEdit() {
        delItemButton.setEnabled(true);
        delVolumeButton.setEnabled(true);
        if (editMode == 1 || editMode == 2) {
            applyEditedSound();
        }
        selectedSound = null;
        resetAddButton();
        soundAdapter.setSounds(soundList, addedText, -1);
        editMode = 0;
        playerController.reload(true);
    }

    /**
     * Takes the range from the thumbnail line and sets the trim end from its length. Example:
     * audio length 10000, trim start 2000, range 3000 to 12000: 9000 exceeds 8000, so the trim end
     * is 10000; otherwise it is trim start plus the range length.
     */
    private void applyEditedSound() {
        if (selectedSound == null) {
            return;
        }
        selectedSound.setMixFactor(mixFactor);
        int[] times = thumbNailLines
                .getSubRange(selectedSound.getId());
        if (times != null) {
            int diff = times[1] - times[0];
            int length = TimeUtils.toMilliseconds(
                    selectedSound.getmMusic()
                            .getIntrinsicDuration());
            if (diff > length - selectedSound.getTrmeStart()) {
                selectedSound.setTrmeEnd(length);
            } else {
                selectedSound.setTrmeEnd(selectedSound.getTrmeStart()
                        + diff);
            }
            selectedSound.setStart(times[0]);
            selectedSound.setEnd(times[1]);
            for (int i = 0; i < soundList.size(); i++) {
                if (soundList.get(i).getId() == selectedSound.getId()) {
                    soundList.set(i, selectedSound);
                    break;
                }
            }
        }
        // soundList is written to Timeline even when the line had no range for this id.
        Timeline.getInstance().setSecondarySounds(soundList);
    }

    /**
     * Discards changes: asks first when anything was dragged or the list differs from the
     * snapshot; returns 1 in both branches.
     */
    @Override
    public int onBackPressed() {
        if (userChanged || !isUnchanged()) {
            confirmCancel();
        } else {
            resetEditor(false);
        }
        return 1;
    }

    public void setPlayIcon(@DrawableRes int resId) {
        if (playerStateIcon != null) {
            playerStateIcon.setImageResource(resId);
        }
    }

    /**
     * Null or empty name and id are stored as empty strings.
     */
    public void setCloudParams(String musicName, String musicId, boolean cloudFlag, CloudAuthorizationInfo authInfo) {
        this.musicId = TextUtils.isEmpty(musicId) ? "" : musicId;
        this.musicName = TextUtils.isEmpty(musicName) ? "" : musicName;
        this.cloudFlag = cloudFlag;
        this.authInfo = authInfo;
    }

    public void setCanEdit(boolean flag) {
        this.enabledFlag = flag;
    }

    /**
     * Keeps changes: in edit modes it only commits the edit and stays open; otherwise
     * resetEditor(true) leaves Timeline's sounds as they are.
     */
    @Override
    public void onBackPressed2() {
        if (editMode == 2 || editMode == 1) {
            if (playerController != null && playerController.isPlaying()) {
                pausePlayback();
            }
            finishEdit();
        } else {
            resetEditor(true);
        }
    }

    public void setPendingRefresh() {
        pendingRefresh = true;
    }

    /**
     * On a successful pick the sound starts at the player position and lasts its trimmed length.
     * Example: position 4000, trim 1000 to 6000 gives a range of 4000 to 9000. finishEdit in mode
     * 1 then commits it at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                needRestore = false;
                int currentTime = playerController.getCurrentPosition();
                int startTime = Timeline.getInstance()
                        .getTimelineStart();
                int endTime = Timeline.getInstance().getTimelineEnd();
                int spanTime = maxDuration - startTime - endTime;
                // The same end margin as checkAddable, but measured from maxDuration; too near the
                // end, no sound is added and the button waits in the complete state.
                if (currentTime >
                        startTime + (spanTime - Math.min(spanTime / 20, 500))) {
                    enableButtons();
                    addItemButton.setText(R.string.complete);
                    playerStateIcon.setImageResource(R.drawable.vepub_edit_music_play);
                } else {
                    // The picked audio comes back as a parcelable AudioMusicInfo extra on the
                    // result intent.
                    AudioMusicInfo musicInfo = data.getParcelableExtra("musicinfo.....");
                    String path = musicInfo.getPath();
                    String name = musicInfo.getName();
                    int trimStart = musicInfo.getStart();
                    int trimEnd = musicInfo.getEnd();
                    int duration = musicInfo.getDuration();
                    lastPosition = currentTime;
                    selectedSound = new SoundInfo();
                    selectedSound.setName(name);
                    selectedSound.setStart(currentTime);
                    selectedSound.setEnd(currentTime + trimEnd - trimStart);
                    selectedSound.setTrmeStart(trimStart);
                    selectedSound.setTrmeEnd(trimEnd);
                    selectedSound.setDuration(duration);
                    selectedSound.setId(TimeUtils.nextId());
                    selectedSound.setPath(path);
                    selectedSound.setMixFactor(mixFactor);
                    thumbNailLines.addSub(selectedSound.getStart(), selectedSound.getEnd(), "", selectedSound.getId());
                    delItemButton.setEnabled(true);
                    delVolumeButton.setEnabled(true);
                    soundList.add(selectedSound);
                    soundAdapter.setSounds(soundList, addedText, -1);
                    enableButtons();
                    addItemButton.setText(R.string.complete);
                    editMode = 1;
                    finishEdit();
                }
            } else {
                // A cancelled pick closes the editor only when a refresh is pending and nothing
                // changed; otherwise the player reloads and returns to idle.
                if (pendingRefresh && !userChanged && isUnchanged()) {
                    resetEditor(false);
                } else {
                    playerController.reload(true);
                    if (addLayout.getVisibility() == View.GONE) {
                        timeline.post(new Runnable() {
                            @Override
                            public void run() {
                                timeline.scrollToX(
                                        timeToPixel(startPosition), false);
                            }
                        });
                    }
                    editMode = 0;
                }
            }
            addLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The host activity must implement both EditorHost and SceneProvider, or the casts throw
     * ClassCastException.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        context = activity;
        this.playerController = (EditorHost) activity;
        host = (SceneProvider) getActivity();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_add_item) {
            onAddClick();
        } else if (id == R.id.btn_del_volume) {
            showVolumeEditor();
        } else if (id == R.id.btn_del_item) {
            deleteSelected();
        } else if (id == R.id.ivPlayerState) {
            togglePlay();
        } else if (id == R.id.btn_add_local_music) {
            openNetworkMusic();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "MusicManyFragment";
        mPageName = getString(R.string.music_many);
    }

    /**
     * initViews must run before setupEditor, which uses the views it looks up.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepub_fragment_music_many_layout,
                container, false);
        initViews();
        setupEditor();
        return mRoot;
    }

    /**
     * Returns early when no view was built; otherwise it releases the thumbnail bitmaps and drops
     * the view, player and host references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRoot == null) {
            return;
        }
        timeline.removeCallbacks(loadSoundsRunnable);
        playerController.unregisterPlayerListener(playerListener);
        if (thumbNailLines != null) {
            thumbNailLines.releaseBitmaps(true);
            thumbNailLines = null;
        }
        mRoot = null;
        dataLoaded = false;
        host = null;
        playerController = null;
        timeline = null;
    }

    /**
     * Detaches the listeners and any pending load before the view goes away.
     */
    @Override
    public void onDestroyView() {
        playerController.unregisterPlayerListener(playerListener);
        timeline.removeScrollListener(timelineListener);
        timeline.setViewTouchListener(null);
        timeline.removeCallbacks(loadSoundsRunnable);
        super.onDestroyView();
        dataLoaded = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        onPlayerPauseUI();
    }

    @Override
    public void onPlayerPauseUI() {
        setPlayIcon(R.drawable.vepub_edit_music_play);
    }

    /**
     * Places the cursor at startPosition, loads the sounds at the cursor from Timeline, and posts
     * loadSoundsRunnable to snapshot and draw them after layout.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addItemButton.setOnClickListener(this);
        addLocalButton.setOnClickListener(this);
        delItemButton.setOnClickListener(this);
        playerStateIcon.setOnClickListener(this);
        timeline.addScrollListener(timelineListener);
        timeline.setViewTouchListener(new TimelineTouchListener() {
            @Override
            public void onActionDown() {
                seeking = false;
                pausePlayback();
                int newPos = timeline.getProgress();
                playerController.seekTo(newPos);
                updateProgress(newPos);
                updateAt(newPos);
                needRestore = false;
            }

            @Override
            public void onActionMove() {
                int newPos = timeline.getProgress();
                playerController.seekTo(newPos);
                updateProgress(newPos);
                updateAt(newPos);
            }

            @Override
            public void onActionUp() {
                timeline.stopScroll();
                int newPos = timeline.getProgress();
                updateProgress(newPos);
                updateAt(newPos);
            }
        });
        timeline.setPreScrollX(timeToPixel(startPosition));
        updateProgress(startPosition);
        soundList.addAll(Timeline.getInstance().getSecondarySoundsAtCursor());
        pendingRefresh = false;
        firstLoad = false;
        timeline.post(loadSoundsRunnable);
    }
}
