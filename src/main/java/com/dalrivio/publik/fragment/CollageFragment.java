/*
 * Lets the user place, edit and remove overlay media (collages) on top of a video timeline. Picks
 * arrive from gallery callbacks or from the picker activity result, and all of them go through
 * loadMedia and placeNewMedia. That path builds a positioned MediaObject and posts a handler
 * message, which attaches a DragMediaView for placement. Confirm, back and selection then commit
 * the edit into CollageManager, the thumbnail lines and playback through CollageUtils. Methods
 * share currentCollage, mediaObject, dragMediaView and the flags addingMode, playbackPending,
 * playOnComplete, locked and loading, so their call order decides which of these paths runs.
 */
package com.dalrivio.publik.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.VisualFilterConfig;
import com.dalrivio.publik.R;
import com.dalrivio.publik.SelectMediaActivity2;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.filtersort.CollageManager;
import com.dalrivio.publik.filtersort.MediaPreparer;
import com.dalrivio.publik.listener.PositionListener;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.model.GalleryItem;
import com.dalrivio.publik.ui.DragMediaView;
import com.dalrivio.publik.ui.SubInfo;
import com.dalrivio.publik.utils.CollageUtils;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields such as currentCollage, player, collageManager, thumbNailLines and mediaContainer come
 * from CollageBaseFragment; this subclass supplies the hooks that base class calls.
 */
public class CollageFragment extends CollageBaseFragment {
    /**
     * Message codes handled by the handler below: 120 re-attaches the preview, and 121 re-syncs
     * the selected media and the list.
     */
    private final int msgRefreshPreview = 120;
    private final int msgRefreshList = 121;
    /**
     * Optional listener; confirmDiscard notifies it with position 1 after all changes are thrown
     * away.
     */
    private PositionListener exitListener;
    /**
     * Blocks a second loadMedia while one is in flight; it is cleared when the preview-refresh
     * message is handled, when MediaObject creation fails, or when the fragment is not running.
     */
    private boolean loading;

    /**
     * Host notifications, stored in editModeListener. onBackPressed, onConfirm and confirmDiscard
     * call onFinish or onCollagesUpdated without a null check, so the callback must be set before
     * those paths run.
     */
    public interface EditCallback {
        void onFinish();

        void onMediaSelected(MediaObject mediaObject);

        void onMediaReplaced(MediaObject media, boolean isReplaced);

        void onCollagesUpdated(List<CollageInfo> collageInfoList);

        void onBackRequested();

        void onLeaveCollage();

        void onEditMedia(MediaObject mediaObject, boolean isEditing);
    }

    public void setEditCallback(EditCallback listener) {
        this.editModeListener = listener;
    }

    public void setExitListener(PositionListener listener) {
        this.exitListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate so the Log calls below use this class's tag.
        TAG = "CollageFragment";
    }

    public CollageFragment() {
        loading = false;
    }

    @Override
    GalleryFragment.MediaClickListener getVideoClickListener() {
        return videoPickCallback;
    }

    /**
     * Handles video picks. A null item opens the full picker with request code 300, whose result
     * comes back through onActivityResult. Otherwise the path is prepared by MediaPreparer before
     * loading.
     */
    private GalleryFragment.MediaClickListener videoPickCallback = new GalleryFragment.MediaClickListener() {
        @Override
        public void onMediaClick(GalleryItem item) {
            if (item == null) {
                SelectMediaActivity2.start(getContext(), true, 300);
                return;
            }
            collageScrollLayout.setEnableFullParent(false);
            // Picking the media the current collage already shows does nothing, which avoids
            // rebuilding an identical overlay.
            if (currentCollage == null
                    || !item.media.getDataPath().equals(currentCollage.getMediaObject().getMediaPath())) {
                try {
                    List<MediaObject> list = new ArrayList<>();
                    list.add(new MediaObject(item.media.getDataPath()));
                    new MediaPreparer(getContext()).prepare(list, new MediaPreparer.PrepareCallback() {
                        @Override
                        public void onFailed() {

                        }

                        @Override
                        public void onPrepared(List<MediaObject> list) {
                            // The list passed to prepare holds a single item, so only index 0 is
                            // loaded.
                            loadMedia(list.get(0).getMediaPath());
                        }
                    });
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    GalleryFragment.MediaClickListener getPhotoClickListener() {
        return imagePickCallback;
    }

    /**
     * Handles photo picks. Unlike videos, the path is resolved through TimeUtils.resolveMediaPath
     * and loaded directly, with no preparation step.
     */
    private GalleryFragment.MediaClickListener imagePickCallback = new GalleryFragment.MediaClickListener() {
        @Override
        public void onMediaClick(GalleryItem item) {
            if (item == null) {
                SelectMediaActivity2.start(getContext(), false, 300);
                return;
            }
            try {
                MediaObject object = new MediaObject(TimeUtils.resolveMediaPath(getContext(), item.media.getDataPath()));
                collageScrollLayout.setEnableFullParent(false);

                if (currentCollage == null
                        || !object.getMediaPath().equals(currentCollage.getMediaObject().getMediaPath())) {
                    loadMedia(object.getMediaPath());
                }
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
    };

    public void completeEdit() {
        CollageManager collageManager = this.collageManager;
    }

    /**
     * Asks before discarding. The cancel handler does nothing. The confirm handler removes every
     * managed collage from playback and restores originalCollages on the Timeline singleton, then
     * leaves.
     */
    private void confirmDiscard() {
        DialogUtils.createDialog(getActivity(), mContext.getString(R.string.dialog_tips), mContext.getString(R.string.cancel_all_changed), mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }, mContext.getString(R.string.sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                for (CollageInfo collageInfo : collageManager.getCollageList()) {
                    CollageUtils.removeCollage(collageInfo);
                }
                Timeline.getInstance().setCollages(originalCollages);
                currentCollage = null;
                if (exitListener != null) exitListener.onPositionSelected(1);
                editModeListener.onFinish();
            }
        }, false, null).show();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each freshly created view starts outside adding mode, unlocked, and with no pending
        // end-on-playback trim.
        this.addingMode = false;
        this.locked = false;
        this.playOnComplete = false;
    }

    /**
     * Stores the two flags as fragment arguments under the given keys.
     */
    public static CollageFragment newInstance(boolean isShowBottomBar, boolean isSmallFuc) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("param_gone_bottom_menu", isShowBottomBar);
        bundle.putBoolean("Small_function", isSmallFuc);
        CollageFragment fragment = new CollageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sets the collage's end to duration (ms) and forces it to lie after the start. With a start
     * of 2.0 s (2000 ms) and duration 1500, the end becomes 2005 ms. The media line is fixed both
     * before and after the thumbnail lines adjust the sub, and the returned sub is stored as a
     * copy only when it is not null.
     */
    private void trimPlayTime(CollageInfo collageInfo, int duration) {
        if (collageInfo == null) return;
        float start = collageInfo.getMediaObject().getTimelineFrom();
        int startTime = TimeUtils.s2ms(start);
        duration = duration > startTime ? duration : startTime + 5;
        collageInfo.fixMediaLine(start, TimeUtils.ms2s(duration));
        SubInfo newSubInfo = thumbNailLines.applySubTime(collageInfo.getSubInfo().getId(), startTime, duration);
        if (newSubInfo != null) {
            collageInfo.setSubInfo(newSubInfo.copy());
        }
        collageInfo.fixMediaLine(start, TimeUtils.ms2s(duration));
    }

    /**
     * Removes the current collage from playback first, because placeNewMedia reuses the same
     * CollageInfo for the new media.
     */
    private void loadMedia(@NonNull String mediaPath) {
        try {
            if (loading)
                return;
            loading = true;
            if (currentCollage != null) {
                CollageUtils.removeCollage(currentCollage);
            }
            placeNewMedia(new MediaObject(mediaPath));
        } catch (InvalidArgumentException e) {
            // Resets the guard so that a failed pick does not block later ones.
            loading = false;
            e.printStackTrace();
        }
    }

    /**
     * Sizes and places new media in coordinates normalised to the container, sets its clip and
     * timeline ranges, then posts msgRefreshPreview. If the fragment is not running, it aborts and
     * clears the selection.
     */
    private void placeNewMedia(MediaObject mediaObject) {
        fastMoving = false;
        if (!isRunning) {
            loading = false;
            currentCollage = null;
            return;
        }
        RectF dst = new RectF(0, 0, 0.3f, 0.3f);
        // Height keeps the media's aspect ratio at 30% width, and +0.0f forces float division. For
        // example, a 1000x500 container with 1920x1080 media gives 300 px wide, 168.75 px high, so
        // bottom = 0.3375.
        dst.bottom = (dst.width() * mediaContainer.getWidth() / (mediaObject.getWidth() / (mediaObject.getHeight() + 0.0f))) / mediaContainer.getHeight();
        RectF showRectF = null;
        if (currentCollage != null && currentCollage.getMediaObject() != null) {
            showRectF = currentCollage.getMediaObject().getShowRectF();
        }
        if (showRectF != null && !showRectF.isEmpty()) {
            // Replacing media keeps the overlay centred where the previous one was.
            dst.offset(showRectF.centerX() - dst.centerX(), showRectF.centerY() - dst.centerY());
        } else {
            // The random offset stays within 1 - size, so the rect lies inside the container
            // whenever its height is at most 1.
            dst.offset((float) (Math.random() * (1 - dst.right)), (float) (Math.random() * (1 - dst.bottom)));
        }
        mediaObject.setShowRectF(dst);
        mediaObject.setBlendEnabled(true);

        final float duration = TimeUtils.ms2s(player.getDuration());
        // The clip is cut to the whole timeline length at most, and the timeline range runs from
        // the playhead to the end of the video.
        mediaObject.setTimeRange(0, Math.min(mediaObject.getIntrinsicDuration(), duration));
        if (mediaObject.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
            mediaObject.setClearImageDefaultAnimation(true);
        }
        mediaObject.setTimelineRange(TimeUtils.ms2s(player.getCurrentPosition()), duration);
        if (currentCollage == null) {
            // A new collage's sub id is the media's hashCode, while later subs use the collage id.
            currentCollage = new CollageInfo(mediaObject, null, new SubInfo(TimeUtils.s2ms(mediaObject.getTimelineFrom()), TimeUtils.s2ms(mediaObject.getTimelineTo()), mediaObject.hashCode()));
        } else {
            currentCollage.setMedia(mediaObject, null);
        }
        if (isRunning) {
            // The message lets refreshPreview run on the handler's looper after this call returns,
            // and it clears loading there.
            this.mediaObject = mediaObject;
            handler.sendEmptyMessage(msgRefreshPreview);
        } else {
            loading = false;
            currentCollage = null;
        }
    }

    @Override
    boolean onDragViewDelete(DragMediaView dragView) {
        pauseVideo();
        if (dragView != null) {
            mediaContainer.removeView(dragView);
            dragView.release();
        }
        boolean deleted;
        if (currentCollage != null) {
            collageManager.delete(currentCollage);
            this.thumbNailLines.removeSub(currentCollage.getSubInfo().getId());
            CollageUtils.removeCollage(currentCollage);
            player.getVideoView().refresh();
            currentCollage = null;
            deleted = true;
        } else {
            deleted = false;
        }
        savedProgress = player.getCurrentPosition();
        // -1 as the second argument, where setPlayback passes an index from indexOf, leaves no row
        // selected.
        collageAdapter.setCollageList(collageManager.getCollageList(), -1);
        thumbNailLines.setShowCurrentFalse();
        setLocked(false);
        dragMediaView = null;
        playbackPending = false;
        addingMode = false;
        onAddFinished();
        tmpBar.setVisibility(View.VISIBLE);
        selectedIndex = -1;
        // Seeking to the current position redraws the frame without the deleted overlay.
        seekTo2(player.getCurrentPosition());
        return deleted;
    }

    @Override
    void onAddComplete() {
        int nowTime = player.getCurrentPosition();

        if (currentCollage != null) {
            MediaObject clipMedia = currentCollage.getMediaObject();
            currentCollage.fixMediaLine(clipMedia.getTimelineFrom(), TimeUtils.ms2s(Math.min(nowTime, timelineDuration)));
            SubInfo newSubInfo = new SubInfo(TimeUtils.s2ms(clipMedia.getTimelineFrom()), TimeUtils.s2ms(clipMedia.getTimelineTo()), currentCollage.getId());
            currentCollage.setSubInfo(newSubInfo);
            collageManager.update(currentCollage);
            // Progress is kept at the new end of the collage.
            savedProgress = newSubInfo.getTimelineTo();
            CollageUtils.insertCollage(currentCollage);
            collageAdapter.setCollageList(collageManager.getCollageList(), -1);
            thumbNailLines.applySubTime(newSubInfo.getId(), newSubInfo.getTimelinefrom(), newSubInfo.getTimelineTo());
        }
        thumbNailLines.setShowCurrentFalse();
        playOnComplete = false;
        player.seekTo(nowTime);
        seekTo2(nowTime);
        resetButtons();
        tmpBar.setVisibility(View.VISIBLE);
        currentCollage = null;
        updateListVisibility();
        if (mBarCallBack != null) {
            mBarCallBack.setBarEnabled(true);
        }
        refreshMenu();
    }

    @Override
    void onCollageChanged() {
        pauseVideo();
        int nowTime = player.getCurrentPosition();
        closeEditor(currentCollage);
        if (currentCollage != null) {
            nowTime = player.getCurrentPosition();
            // images get a default length of three seconds
            int limitTime = nowTime + 3000;
            if (limitTime > timelineDuration) {
                limitTime = timelineDuration;
            }
            // For video, the collage's own duration replaces the three-second default. For
            // example, at 4000 ms with an 8 s video and a 10000 ms timeline, 12000 is capped to
            // 10000.
            if (currentCollage.getMediaObject().getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                limitTime = nowTime + TimeUtils.s2ms(currentCollage.getMediaObject().getDuration());
                if (limitTime > timelineDuration) {
                    limitTime = timelineDuration;
                }
            }
            currentCollage.fixMediaLine(TimeUtils.ms2s(nowTime), TimeUtils.ms2s(limitTime));
            SubInfo newSubInfo = new SubInfo(nowTime, limitTime, currentCollage.getId());
            currentCollage.setSubInfo(newSubInfo);
            collageManager.add(currentCollage);
            savedProgress = currentCollage.getSubInfo().getTimelinefrom();
            CollageUtils.insertCollage(currentCollage);
            this.thumbNailLines.addSub(nowTime, limitTime, "", newSubInfo.getId());
            showCompleteState(newSubInfo.getId());
            // The 10 ms step puts the later seek inside the new range, so the overlay shows on
            // screen.
            nowTime += 10;

        }
        // Runs even when nothing was committed, so the gallery is hidden and the flags are cleared
        // either way.
        shouldDisableAdd(nowTime);
    }

    @Override
    void setPlayback(boolean cutLayout, int nowTime) {
        if (!playbackPending)
            return;
        if (this.currentCollage != null) {
            if (playOnComplete) {
                if (nowTime == 0) {
                    nowTime = TimeUtils.s2ms(this.currentCollage.getMediaObject().getTimelineTo());
                }
                trimPlayTime(this.currentCollage, nowTime);
            }
            closeEditor(this.currentCollage);
            addingMode = false;
            collageManager.update(this.currentCollage);
            // Only the cutLayout path reselects the row, reinserts the collage into playback and
            // seeks. If the edit ended at the very end of the timeline, playback rewinds to 0.
            if (cutLayout) {
                int index = collageManager.indexOf(this.currentCollage.getId());
                collageAdapter.setCollageList(collageManager.getCollageList(), index);
                if (nowTime == timelineDuration) {
                    savedProgress = 0;
                } else {
                    savedProgress = player.getCurrentPosition();
                }
                CollageUtils.insertCollage(this.currentCollage);
                player.seekTo(savedProgress);
            }
        } else {
            addingMode = false;
        }
        playOnComplete = false;
        this.currentCollage = null;
        playbackPending = false;
    }

    @Override
    public int onBackPressed() {
        if (editMode) {
            if (editModeListener != null) editModeListener.onMediaReplaced(null, false);
            editMode = false;
        }
        CollageUtils.removeCollage(currentCollage);
        boolean isFunctionShow = isFragmentShown();
        if (isFunctionShow) {
            finishEditing(true);
            onDragViewDelete(dragMediaView);
            fastMoving = false;
            addingMode = false;
            playbackPending = false;
            seekToPosition(player.getCurrentPosition(), false);
        } else {
            if (playbackPending) {
                setPlayback(true, 0);
            } else {
                if (collageManager.isSameAs(originalCollages)) {
                    editModeListener.onFinish();
                } else {
                    confirmDiscard();
                }
            }
        }
        return 1;
    }

    @Override
    void onCollageSelected(final int index) {
        locked = true;
        pauseVideo();
        setPlayback(false, 0);
        CollageInfo collageInfo = collageManager.getCollage(index);
        Log.e(TAG, "onEditMixClicked: " + collageInfo);
        if (collageInfo == null) return;
        currentCollage = collageInfo;
        // Marks the edit as pending so that a later confirm or back commits it through
        // setPlayback.
        playbackPending = true;
        showAddState(currentCollage.getSubInfo().getId());
        savedProgress = collageInfo.getSubInfo().getTimelinefrom();
        editCollage(collageInfo);
        seekToPosition(player.getCurrentPosition(), false);
        // Holds the collage id rather than the list index.
        selectedIndex = collageInfo.getId();
        thumbNailLines.selectSub(collageInfo.getId());
        if (editModeListener != null) {
            // mediaObject was set by editCollage just above.
            editModeListener.onMediaSelected(mediaObject);
        }
    }

    @Override
    public void onConfirm() {
        if (editMode) {
            if (editModeListener != null) editModeListener.onMediaReplaced(null, false);
            editMode = false;
        }
        // addingMode means a newly placed collage is waiting to be committed.
        if (addingMode) {
            onCollageChanged();
            completeEdit();
        } else {
            fastMoving = false;
            int playTime = 0;
            // Takes the playhead as the collage's new end; setPlayback then hands it to
            // trimPlayTime.
            if (playOnComplete) {
                pauseVideo();
                playbackPending = true;
                playTime = player.getCurrentPosition();
            }
            if (playbackPending) {
                updateListVisibility();
                setPlayback(true, playTime);
            } else {
                if (isFragmentShown()) {
                    finishEditing(false);
                } else {
                    editModeListener.onCollagesUpdated(collageManager.getCollageList());
                }
            }
        }
    }

    @Override
    void togglePlayState() {
        if (player.isPlaying()) {
            pauseVideo();
        } else {
            playVideo();
        }
    }

    /**
     * The host's menu for the selected collage: a quarter turn, and the two mirrors (each turns
     * off when chosen again).
     */
    public void rotate() {
        if (dragMediaView != null) {
            // The angle grows by 90 on each call without wrapping; closeEditor later stores its
            // negation on the media.
            dragMediaView.setAngle(dragMediaView.getRotateAngle() + 90);
        }
    }

    public void mirror() {
        toggleFlip(FlipType.FLIP_TYPE_HORIZONTAL);
    }

    public void flip() {
        toggleFlip(FlipType.FLIP_TYPE_VERTICAL);
    }

    /**
     * Only one flip is kept at a time. Choosing the active type turns it off, and choosing the
     * other type replaces it, so horizontal and then vertical leaves only vertical.
     */
    private void toggleFlip(FlipType type) {
        if (dragMediaView != null) {
            dragMediaView.setFlipType(dragMediaView.getFlipType() == type ? FlipType.FLIP_TYPE_NONE : type);
        }
    }

    /**
     * The host's menu closed: no collage stays selected.
     */
    public void resetSelection() {
        selectedIndex = -1;
        selectedCollage = null;
    }

    public void onMenuClosed() {
        onExitMixItemEditMode();
    }

    /**
     * The panel opens again: it starts from adding.
     */
    public void resetState() {
        // mRoot is null before the view exists, so resetting then would touch views that do not
        // exist yet.
        if (mRoot != null) {
            resetToAddState();
        }
    }

    public void setDefaultContainer(FrameLayout container) {
        this.mediaContainer = container;
    }

    /**
     * Swaps the media of the selected collage in place. The new media is sized for its own aspect
     * ratio, centred on the old rect, and takes the old media's angle, speed, alpha, filters and
     * effects. This relies on mediaObject being the current collage's media.
     */
    public void replaceMedia(MediaObject media) {
        if (currentCollage != null) {
            RectF dst = new RectF(0, 0, 0.3f, 0.3f);
            dst.bottom = (dst.width() * mediaContainer.getWidth() / (media.getWidth() / (media.getHeight() + 0.0f))) / mediaContainer.getHeight();
            RectF showRectF = null;
            if (currentCollage != null && currentCollage.getMediaObject() != null) {
                showRectF = currentCollage.getMediaObject().getShowRectF();
            }
            if (showRectF != null && !showRectF.isEmpty()) {
                dst.offset(showRectF.centerX() - dst.centerX(), showRectF.centerY() - dst.centerY());
            } else {
                dst.offset((float) (Math.random() * (1 - dst.right)), (float) (Math.random() * (1 - dst.bottom)));
            }
            media.setShowRectF(dst);
            media.setShowAngle(mediaObject.getShowAngle());
            media.setSpeed(mediaObject.getSpeed());
            media.setAlpha(mediaObject.getAlpha());
            try {
                media.changeFilterList(mediaObject.getFilterList());
                media.setEffectInfos(mediaObject.getEffectInfos());
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
            if (media.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
                media.setClearImageDefaultAnimation(true);
            }
            // The new media keeps the old start and runs for its own duration, so a 3.0 s start
            // with 4.5 s of media gives 3.0 to 7.5 s.
            float targetTime = media.getDuration() + mediaObject.getTimelineFrom();
            media.setTimelineRange(mediaObject.getTimelineFrom(), targetTime);
            CollageUtils.removeCollage(currentCollage);
            currentCollage.setMedia(media, null);
            mediaObject = media;
            // Clearing queued messages first makes repeated replacements refresh only once each.
            handler.removeMessages(msgRefreshList);
            handler.removeMessages(msgRefreshPreview);
            handler.sendEmptyMessage(msgRefreshList);
            handler.sendEmptyMessage(msgRefreshPreview);
            thumbNailLines.applySubTime(currentCollage.getId(), currentCollage.getStart(), currentCollage.getEnd());
        }
    }

    public void applyFilter(VisualFilterConfig filtercfg) {
        if (currentCollage != null) {
            currentCollage.changeFilter(filtercfg);
        }
    }

    public void setupClickListeners() {
        if (dragMediaView != null) {
            // Hides the drag view if one exists; openGallery shows it again.
            dragMediaView.setVisibility(View.GONE);
        }
    }

    public void openGallery() {
        if (dragMediaView != null) {
            dragMediaView.setVisibility(View.VISIBLE);
        }
    }

    public void initThumbNails() {
        if (currentCollage != null)
            currentCollage.removeCutout();
    }

    public void clearSelection() {
        // Restores the full length of the current media from its start, capped at the video
        // length. For example, from 2 s with 5 s of media and a 6000 ms video, the range becomes 2
        // to 6 s. The thumbnail sub is updated to match, and then playback is resynced.
        if (currentCollage != null) {
            float nowTime = mediaObject.getTimelineFrom();
            float targetTime = Math.min(mediaObject.getDuration() + nowTime, TimeUtils.ms2s(player.getDuration()));
            mediaObject.setTimelineRange(nowTime, targetTime);
            currentCollage.setSubInfo(thumbNailLines.applySubTime(currentCollage.getSubInfo().getId(), TimeUtils.s2ms(nowTime), TimeUtils.s2ms(targetTime)).copy());
            syncCollageTimeline();
        } else {
            Log.e(TAG, "mCurrentCollageInfo == > null");
        }
    }

    public void resetPlayback() {
        // Re-attaches the drag view and reinserts the current collage into playback.
        applyToTimeline(currentCollage);
    }

    public void isRotatedVertical() {
        // Leaves edit mode, deletes the drag view and the current collage, and returns to the add
        // state at the current position.
        editMode = false;
        onDragViewDelete(this.dragMediaView);
        resetToAddState();
        seekToPosition(player.getCurrentPosition(), false);
    }

    public void markChanged() {
        refreshPending = true;
    }

    public void syncPlayback(boolean isResumed) {
        // Only after a resume, calls playVideo or pauseVideo to match the player's current state.
        if (isResumed) {
            if (player.isPlaying()) {
                playVideo();
            } else {
                pauseVideo();
            }
        }
    }

    /**
     * Clears the adding flags and refreshes the list. When a collage was just committed, it
     * selects that collage, seeks to nowTime and re-attaches a drag view so editing can continue.
     */
    private void shouldDisableAdd(int nowTime) {
        hideGallery();
        collageAdapter.setCollageList(collageManager.getCollageList(), -1);
        addingMode = false;
        playOnComplete = false;
        playbackPending = false;
        if (currentCollage == null)
            return;
        selectedCollage = currentCollage;
        selectedIndex = currentCollage.getId();

        player.seekTo(nowTime);
        seekToPosition(nowTime, false);
        updateListVisibility();
        showAddState(currentCollage.getSubInfo().getId());
        refreshMenu();
        collageAdapter.selectById(currentCollage);
        thumbNailLines.selectSub(currentCollage.getId());
        mediaObject = currentCollage.getMediaObject();
        attachDragMediaView(currentCollage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 300 is the request code both pick listeners pass to SelectMediaActivity2.
        if (resultCode == Activity.RESULT_OK && requestCode == 300) {
            String mediaPath = data.getStringExtra("extra_media_list");
            if (TextUtils.isEmpty(mediaPath)) return;
            if (currentCollage == null
                    || !mediaPath.equals(currentCollage.getMediaObject().getMediaPath())) {
                // placeNewMedia aborts when isRunning is false, so it is set before loading a
                // result that arrives from another activity.
                isRunning = true;
                loadMedia(mediaPath);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each resource is nulled after release so that a second release cannot happen.
        if (this.thumbNailLines != null) {
            this.thumbNailLines.releaseBitmaps(true);
            this.thumbNailLines = null;
        }
        if (this.collageManager != null) {
            this.collageManager.recycle();
            this.collageManager = null;
        }
    }

    private void applyToTimeline(CollageInfo mCurrentCollageInfo) {
        // Attaches the drag view for the given info but inserts currentCollage into playback, so
        // callers pass the current collage.
        if (mediaObject == null) return;
        attachDragMediaView(mCurrentCollageInfo);
        CollageUtils.insertCollage(currentCollage);
    }

    private void syncCollageTimeline() {
        // Needs currentCollage and mediaObject to be non-null. The seek lands 10 ms past the start
        // so that the frame shown includes the overlay.
        mediaObject.refresh();
        CollageUtils.insertCollage(currentCollage);
        int playbackPosition = TimeUtils.s2ms(currentCollage.getMediaObject().getTimelineFrom()) + 10;
        player.seekTo(playbackPosition);
        seekToPosition(playbackPosition, false);
    }

    public void trimClip(float clipFrom, float clipTo) {
        // The clip is played at the media's speed, so its timeline length is (clipTo - clipFrom) /
        // speed. For example, a clip of 1 to 5 s at speed 2 lasts 2000 ms, so a start of 3000 ends
        // at 5000, capped at the video length.
        if (currentCollage == null) return;
        float duration = clipTo - clipFrom;
        int startTime = currentCollage.getSubInfo().getTimelinefrom();
        int endTime = startTime + TimeUtils.s2ms(duration / mediaObject.getSpeed());
        endTime = endTime < player.getDuration() ? endTime : player.getDuration();
        currentCollage.setSubInfo(thumbNailLines.applySubTime(currentCollage.getSubInfo().getId(), startTime, endTime).copy());
        mediaObject.setTimelineRange(TimeUtils.ms2s(startTime), TimeUtils.ms2s(endTime));
        mediaObject.setTimeRange(clipFrom, clipTo);
        syncCollageTimeline();
    }

    private void editCollage(CollageInfo collageInfo) {
        // Loads the collage into the drag editor. When the playhead lies outside the collage's
        // range, it moves 50 ms inside the nearer edge; a 2 to 6 s range with the playhead at 8000
        // seeks to 5950.
        if (collageInfo == null) return;
        pauseVideo();
        addingMode = false;
        locked = true;
        mediaObject = collageInfo.getMediaObject();
        applyToTimeline(collageInfo);

        int timelineCurrent = player.getCurrentPosition();
        if (TimeUtils.s2ms(mediaObject.getTimelineFrom()) > timelineCurrent) {
            timelineCurrent = TimeUtils.s2ms(mediaObject.getTimelineFrom()) + 50;
            player.seekTo(timelineCurrent);
        } else if (timelineCurrent > TimeUtils.s2ms(mediaObject.getTimelineTo())) {
            timelineCurrent = TimeUtils.s2ms(mediaObject.getTimelineTo()) - 50;
            player.seekTo(timelineCurrent);
        }
    }

    /**
     * Writes the drag view's rect, negated angle, flip and disf back to info's media, then removes
     * and releases the view. It returns whether a view existed and always leaves the fragment
     * unlocked.
     */
    private boolean closeEditor(CollageInfo info) {
        if (dragMediaView != null) {
            int showAngle = dragMediaView.getRotateAngle();
            if (info != null) {
                MediaObject media = info.getMediaObject();
                media.setShowRectF(dragMediaView.getSrcRectF());
                media.setShowAngle(-showAngle);
                media.setFlipType(dragMediaView.getFlipType());
                info.setDisf(dragMediaView.getDisf());
            }
            mediaContainer.removeView(dragMediaView);
            dragMediaView.release();
            dragMediaView = null;
            locked = false;
            return true;
        }
        locked = false;
        return false;
    }
    /**
     * Handler(Callback) binds to the looper of the thread that builds the fragment. Returning
     * false lets Handler.handleMessage run afterwards as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case msgRefreshPreview:
                    refreshPreview();
                    // loading is cleared only here, so picks made before the preview refresh are
                    // ignored.
                    loading = false;
                    break;
                case msgRefreshList:
                    if (editModeListener != null) editModeListener.onMediaSelected(mediaObject);
                    syncCollageTimeline();
                    collageAdapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });

    private void refreshPreview() {
        // Enters adding mode for the placed media. The seek goes 0.01 s past its start so the new
        // overlay is visible while the user positions it.
        addingMode = true;
        playOnComplete = false;
        if (currentCollage != null) {
            setLocked(true);
            applyToTimeline(currentCollage);
            player.getVideoView().seekTo(mediaObject.getTimelineFrom() + 0.01f);
        }
    }

}
