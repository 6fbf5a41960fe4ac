/*
 * Lets the user draw graffiti overlays on an editor's video and manage them as timed items on a
 * thumbnail strip. onAttach takes the shared graffiti list from the host's GraffitiListHolder and
 * deep-copies it into originalList, so back navigation can compare against it and restore it.
 * Drawing happens on a PaintView handed in through setPaintView. confirmEdit saves the canvas to a
 * PNG, wraps it in a GraffitiInfo, and addGraffiti appends it and reports it to the
 * CaptionChangeListener. Player progress, timeline scrolls and strip drags all go through
 * syncPosition, refreshSelection and updateTime, which keep the time text, strip, list and
 * selectedId in step.
 */
package com.dalrivio.publik.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.models.caption.CaptionLiteObject;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.R;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.adapter.GraffitiAdapter;
import com.dalrivio.publik.listener.PositionListener;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.GraffitiInfo;
import com.sr.uisdk.ui.ColorDragScrollView;
import com.dalrivio.publik.ui.ColorPicker;
import com.sr.uisdk.ui.PaintView;
import com.dalrivio.publik.ui.SubInfo;
import com.dalrivio.publik.ui.SubtitleThumbNailListener;
import com.dalrivio.publik.ui.edit.ThumbNailLines;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.EditorConfig;
import com.dalrivio.publik.utils.GraffitiListHolder;
import com.dalrivio.publik.utils.ScrollSyncHandler;
import com.dalrivio.publik.utils.StoragePaths;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.widgets.TimelineHorizontalScrollView;
import com.dalrivio.publik.widgets.TimelineScrollListener;
import com.dalrivio.publik.widgets.TimelineTouchListener;

import java.util.ArrayList;
import java.util.Collections;

public class GraffitiFragment extends BaseFragment {
    /**
     * Receives caption objects for graffiti that are added, re-timed or removed.
     * commitNewGraffiti, deleteCurrent and onSubReleased call it without a null check, so
     * setCaptionListener must run before those paths are reached.
     */
    private CaptionChangeListener captionListener;
    private PositionListener subtitleChangeListener;
    protected SceneProvider activityHost;
    private PaintView paintView;
    /**
     * The host activity cast in onAttach. It drives playback, seeking and duration, and gives
     * access to the subtitle editor and the timeline refresh.
     */
    private EditorHost player;
    private View stickerLayout;
    private View colorLayout;
    private SeekBar strokeWidthSeekBar;
    private SeekBar alphaSeekBar;
    /**
     * Total length read from the player in onViewCreated and again in onPlayerPrepared.
     * timeToPixel divides by it, and it is the end time used for the fast-end button and for a
     * pause during editing.
     */
    private int duration;
    private TextView alphaPercentText;
    private View wordHintView;
    private RelativeLayout tempBar;
    private TextView titleText;
    private LinearLayout timeLayout;
    private TextView addProgressText;
    private ImageView fastStartButton;
    private ImageView fastEndButton;
    private TextView totalDurationText;
    private ImageView playerStateIcon;
    private TimelineHorizontalScrollView subtitleTimeline;
    private ThumbNailLines thumbNailLines;
    private Button addItemButton;
    private View deleteItemButton;
    private RecyclerView graffitiRecycler;
    private GraffitiAdapter graffitiAdapter;
    private ScrollSyncHandler itemSelectHelper;
    /**
     * Last list position derived from a time in updateTime. The recycler is scrolled only when
     * this value changes.
     */
    private int lastTimelinePos;
    private GraffitiListHolder graffitiListHolder;
    private ColorDragScrollView colorScrollView;
    /**
     * Working list taken from the holder in onAttach. Items are added, removed and sorted in place
     * here, and saveGraffitiList writes it back to the holder.
     */
    private ArrayList<GraffitiInfo> graffitiList = new ArrayList<>();
    /**
     * Item-by-item copy made at attach time, and stays null when the holder list was empty.
     * onBackPressed compares against it and restores it, and confirmCancel re-applies its objects.
     */
    private ArrayList<GraffitiInfo> originalList = null;
    /**
     * Set by commitNewGraffiti and cleared by addGraffiti, deleteCurrent and resetEditorState.
     * While set, updatePosition stretches the current item's bar, and pausing the player finalises
     * the item.
     */
    private boolean isEditing;
    /**
     * Item being created or last pressed on the strip. It is cleared by addGraffiti,
     * deleteCurrent, resetEdit and resetEditorState, and methods that read it without a check rely
     * on it being non-null.
     */
    private GraffitiInfo currentGraffiti;

    /**
     * Packs both flags into the argument bundle under fixed string keys. Changing a key string
     * changes what the fragment receives.
     */
    public static GraffitiFragment newInstance(boolean goneBottomMenu, boolean smallFunction) {
        GraffitiFragment fragment = new GraffitiFragment();
        Bundle args = new Bundle();
        args.putBoolean("Small_function", smallFunction);
        args.putBoolean("param_gone_bottom_menu", goneBottomMenu);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attaching context must implement EditorHost, SceneProvider and EditorConfig, or one
        // of these casts throws ClassCastException.
        player = (EditorHost) context;
        activityHost = (SceneProvider) getActivity();
        graffitiListHolder = ((EditorConfig) context).getGraffitiListHolder();

        this.graffitiList = graffitiListHolder.getGraffitiList();
        // A missing list from the holder is replaced with an empty one, so later code can index
        // and iterate it without null checks.
        if (graffitiList == null) {
            graffitiList = new ArrayList<>();
        }
        // The snapshot is taken only for a non-empty list. An empty start leaves originalList
        // null, and that null is what later comparisons and restores use.
        if (graffitiList.size() > 0) {
            originalList = new ArrayList<>();
            for (GraffitiInfo item : graffitiList) {
                // Each item is copied with copy(), so edits made to live items afterwards do not
                // reach the snapshot used for cancel.
                originalList.add(item.copy());
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // While this is false, timelineScrollListener reads the player's position instead of the
        // timeline's progress. The first onScrollEnd sets it to true.
        enableScrollListener = false;
        mRoot = inflater.inflate(R.layout.vepub_fragment_graffiti, container, false);
        timeLayout = $(R.id.llTime);
        addProgressText = $(R.id.tvAddProgress);
        fastStartButton = $(R.id.btn_fast_start);
        fastEndButton = $(R.id.btn_fast_end);
        totalDurationText = $(R.id.tv_total_duration);
        playerStateIcon = $(R.id.ivPlayerState);
        subtitleTimeline = $(R.id.priview_subtitle_line);
        thumbNailLines = $(R.id.subline_view);
        thumbNailLines.setEnableAnim(false);
        thumbNailLines.setCantouch(true);
        thumbNailLines.setEnableRepeat(true);
        thumbNailLines.setMoveItem(true);
        thumbNailLines.setNeedOverall(true);
        // The strip needs the host's scene list before it can draw thumbnails.
        thumbNailLines.setSceneList(activityHost.getScenes());
        // In the small-function mode, thumbnails are reloaded at once and the play/pause icon is
        // shown.
        if (isSmallFunction) {
            thumbNailLines.reloadThumbs();
            playerStateIcon.setVisibility(View.VISIBLE);
        }
        selectedId = INVALID_NUMBER;
        wordHintView = $(R.id.word_hint_view);
        titleText = $(R.id.tvTitle);
        tempBar = $(R.id.tmpBar);
        titleText.setText("");

        // paintView may still be null here, so this setup is guarded. initSubtitleViews and the
        // cancel button use it without a check, so it must be set before onViewCreated.
        if (paintView != null) {
            paintView.setStrokeWidth(13);
            paintView.setVisibility(View.VISIBLE);
            paintView.setCanDraw(true);
        }
        stickerLayout = $(R.id.sticker_add_layout);
        colorLayout = $(R.id.subtitle_color_layout);
        // The listener registered here is removed again in onDestroyView.
        player.setPlayerListener(playerListener);
        addItemButton = $(R.id.btn_add_item);
        $(R.id.btn_edit_item).setVisibility(View.GONE);
        $(R.id.btn_copy_item).setEnabled(false);
        deleteItemButton = $(R.id.btn_del_item);
        colorScrollView = $(R.id.scrollColorPicker);
        addItemButton.setText(R.string.add_graffiti);
        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.vepub_ic_graffiti);
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // to the drawable's minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        addItemButton.setCompoundDrawables(null, drawable, null, null);
        // Starts in list mode: the sticker layout is visible and the colour layout is gone, so
        // isEditorVisible returns false until showEditor runs.
        hideEditor();

        isEditing = false;
        graffitiRecycler = $(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        graffitiRecycler.setLayoutManager(layoutManager);
        graffitiRecycler.setItemAnimator(new DefaultItemAnimator());
        graffitiAdapter = new GraffitiAdapter(getContext());
        graffitiAdapter.setOnItemSelectListener(new ValueListener<GraffitiInfo>() {
            @Override
            public void onValueChanged(int position, GraffitiInfo obj) {
                selectGraffiti(obj);
            }
        });
        graffitiRecycler.setAdapter(graffitiAdapter);
        // When the list settles on an item, the player seeks to the reported time. updatePosition
        // is passed fromScroll true, so updateTime does not scroll the list back and fight the
        // user's swipe.
        itemSelectHelper = new ScrollSyncHandler(graffitiRecycler, layoutManager, graffitiAdapter, new ScrollSyncHandler.PositionListener() {
            @Override
            public void onPosition(int position) {
                if (player != null) player.seekTo(position);
                updatePosition(position, true);
            }
        });
        itemSelectHelper.attach();
        updateListState();
        thumbNailLines.setScrollView(subtitleTimeline);
        totalDurationText.setText(TimeFormatter.formatTime((long) player.getDuration(), true, true));
        // Fast-start and fast-end jump to 50 units inside the start or the end, not to the exact
        // edge. seekToTime itself only refreshes the time text, strip and list, and does not call
        // player.seekTo.
        fastStartButton.setOnClickListener(v -> {
            if (player.isPlaying()) {
                pausePlayer();
            }
            scrollTimeline(timeToPixel(0 + 50));
            seekToTime(0 + 50);
        });
        fastEndButton.setOnClickListener(v -> {
            if (player.isPlaying()) {
                pausePlayer();
            }
            scrollTimeline(timeToPixel(duration - 50));
            seekToTime(duration - 50);
        });
        // Cancel puts the transparency back to 10% and sets the stroke slider from the current
        // brush width before going back. For example, a width of 13 gives 13*100/26 = 50.
        $(R.id.btnCancel).setOnClickListener(v -> {
            alphaSeekBar.setProgress(10);
            applyAlpha(10);
            strokeWidthSeekBar.setProgress((int) (paintView.getStrokeWidth() * 100 / 26f));
            onBackPressed();
        });
        $(R.id.btnSure).setOnClickListener(v -> {
            confirmEdit();
        });
        return mRoot;
    }

    /**
     * progress is a transparency percentage, so opacity is 1 - progress/100. For example, 10 gives
     * 0.9 and 100 gives fully transparent.
     */
    private void applyAlpha(int progress) {
        alphaPercentText.setText(progress + "%");
        paintView.setAlpha(1 - progress / 100f);
    }

    @Override
    public void onDestroy() {
        // Thumbnail bitmaps are released in onDestroy, not in onDestroyView, so they outlive a
        // view rebuild.
        super.onDestroy();
        if (thumbNailLines != null) {
            thumbNailLines.releaseBitmaps(true);
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations made in onCreateView and initSubtitleViews, so the detached
        // views and player no longer call back into this fragment.
        itemSelectHelper.detach();
        subtitleTimeline.removeScrollListener(timelineScrollListener);
        subtitleTimeline.setViewTouchListener(null);
        player.removePlayerListener(playerListener);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only switches the icon to the play image. It does not pause the player.
        onPlayerPauseUI();
    }

    @Override
    public void onPlayerPauseUI() {
        if (playerStateIcon != null) {
            playerStateIcon.setImageResource(R.drawable.vepub_edit_music_play);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // duration must be read before fixThumbNails and timeToPixel, which both scale by it.
        duration = player.getDuration();
        initialPosition = player.getCurrentPosition();
        fixThumbNails();

        subtitleTimeline.setPreScrollX(timeToPixel(initialPosition));
        updateTime(initialPosition, false);
        // Deferred through the timeline's message queue. It then rebuilds the strip bars from
        // graffitiList and clears any selection.
        subtitleTimeline.post(new Runnable() {
            @Override
            public void run() {
                wordHintView.setVisibility(View.GONE);
                refreshSubtitleLines();
                selectedId = INVALID_NUMBER;
            }
        });
        initSubtitleViews();
        // A new view always starts without forced exit. Only markForceExit sets it.
        forceExit = false;
    }

    /**
     * Scales a time by the strip's thumbnail width per unit of duration. duration must be
     * non-zero, because it is the divisor.
     */
    private int timeToPixel(long time) {
        return (int) (time * (thumbNailLines.getThumbWidth() / duration));
    }

    /**
     * Id of the item highlighted in the list and on the strip. INVALID_NUMBER (-1) means none.
     */
    private int selectedId = INVALID_NUMBER;
    private static final int INVALID_NUMBER = -1;
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Pausing while a new graffiti is being edited finalises it at the current playhead
            // and shows the temporary bar.
            if (player.isPlaying()) {
                pausePlayer();
                if (currentGraffiti != null) {
                    if (isEditing) {
                        addGraffiti(player.getCurrentPosition());
                        tempBar.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Play from near the end starts over. For example, with a duration of 10000 and a
                // position of 9800, the gap of 200 is under 300, so playback begins at 0.
                if (Math.abs(player.getCurrentPosition() - player.getDuration()) < 300) {
                    player.seekTo(0);
                }
                playPlayer();
            }
        }
    };

    /**
     * The add button is enabled wherever isInvalidPosition is false. Selection is left alone while
     * a strip handle is dragged or while the button reads "complete". Otherwise the item at this
     * time is highlighted in the list and strip only when its id differs from selectedId, and no
     * item clears the selection.
     */
    private void updateSelection(int position, int index) {
        if (!isAdded()) return;
        addItemButton.setEnabled(!isInvalidPosition(position));
        if (isThumbDragging || addItemButton.getText().toString().equals(getString(R.string.complete))) {
            return;
        }
        GraffitiInfo current = TimeUtils.getItemAt(graffitiList, position, index);
        if (current != null) {
            if (current.getId() != selectedId) {
                graffitiAdapter.selectItem(current);
                thumbNailLines.selectSub(current.getId());
                thumbNailLines.selectSub(current.getId());
                selectedId = current.getId();
            }
            deleteItemButton.setEnabled(true);
        } else {
            clearSelection();
        }

    }


    /**
     * 选中涂鸦
     */
    private void selectGraffiti(GraffitiInfo item) {
        // Pauses playback, then moves the playhead at least MIN_DURATION inside the chosen item.
        // For example, an item from 1000 to 4000 with the playhead at 500 moves it to 1030, and
        // with the playhead at 3990 moves it to 3970. The start-side check runs first, so it wins
        // for items shorter than 60.
        if (player.isPlaying()) {
            pausePlayer();
        }
        selectedId = item.getId();
        int current = player.getCurrentPosition();
        int pos = current;
        if (item.getStart() + MIN_DURATION > current) {
            pos = (int) (item.getStart() + MIN_DURATION);
        } else if (item.getEnd() - MIN_DURATION < current) {
            pos = (int) (item.getEnd() - MIN_DURATION);
        }
        if (current != pos) {
            player.seekTo(pos);
        }
        syncPosition(pos);
        currentGraffiti = item;
        // Marking a pending change makes the next add or confirm run commitChanges, which clears
        // currentGraffiti.
        hasPendingChange = true;
        thumbNailLines.selectSub(currentGraffiti.getId());
        deleteItemButton.setEnabled(true);
    }

    /**
     * MIN_DURATION is the margin selectGraffiti keeps inside an item. OFFSET is the tail allowance
     * in isPositionValid and the nudge confirmEdit adds before re-selecting.
     */
    private final int MIN_DURATION = 30;
    private final int OFFSET = 10;

    /**
     * 检查当前位置是否允许添加涂鸦
     */
    private boolean isPositionValid(int currentPos, boolean canTips) {
        // A negative position is treated as 0. A position is rejected if it is before the timeline
        // head, after frontDuration, or within min(frontDuration/20, 500) of head + frontDuration.
        // For example, with a duration of 20000 and no head or tail, frontDuration is 19990, so
        // anything above 19490 is refused. Toasts appear only when canTips is true.
        currentPos = Math.max(currentPos, 0);
        int headDuration = Timeline.getInstance().getTimelineStart();
        if (currentPos < headDuration) {
            if (canTips) {
                onToast(R.string.addgraffiti_video_head_failed);
            }
            return false;
        }

        int tailDuration = Timeline.getInstance().getTimelineEnd();
        int frontDuration = player.getDuration() - OFFSET - tailDuration - headDuration;
        if (currentPos > frontDuration) {
            if (canTips) {
                onToast(R.string.addgraffiti_video_end_failed);
            }
            return false;
        }


        if (currentPos > headDuration + frontDuration - Math.min(frontDuration / 20, 500)) {
            if (canTips) {
                onToast(R.string.addgraffiti_video_between_failed);
            }
            return false;
        }
        return true;
    }


    /**
     * 当当前位置变化的时候，可以调用updatePosition更新时间轴
     */
    private void updatePosition(int position, boolean fromScroll) {
        // While a new item is being drawn, its strip bar runs from its start to the new position,
        // so the bar grows as playback advances.
        if (isEditing && currentGraffiti != null) {
            thumbNailLines.applySubTime(currentGraffiti.getId(), currentGraffiti.getTimelineFrom(), position);
        }
        scrollTimeline(timeToPixel(position));
        updateTime(position, fromScroll);
    }

    private boolean isInvalidPosition(int position) {
        // Reports an invalid position only while the button shows the add label. With any other
        // label, for example "complete", this returns false and the button stays enabled.
        return getString(R.string.add_graffiti).equals(addItemButton.getText().toString().trim()) && !isPositionValid(position, false);
    }

    private int findItemIndex(int pos) {
        return TimeUtils.findIndexAt(graffitiList, pos);
    }


    /**
     * Negative times are clamped to 0 before the text and strip are updated. The list is scrolled
     * only when the mapped position changes and the change did not come from the list's own
     * scroll.
     */
    private void updateTime(int position, boolean fromScroll) {

        if (position < 0) {
            position = 0;
        }
        updateTimeText(position);
        thumbNailLines.setDuration(position);
        int pos = graffitiAdapter.getPositionForTime(position);
        if (pos != lastTimelinePos) {
            if (!fromScroll) {
                scrollToPosition(pos, graffitiRecycler);
            }
            lastTimelinePos = pos;
        }
    }

    /**
     * 按当前位置刷新选中项
     */
    private void refreshSelection(int position) {
        // findItemIndex is passed selectedId, an item id, which is also how the strip listener
        // uses it. The result serves as the index hint for updateSelection.
        int index = findItemIndex(selectedId);
        updateSelection(position, index);
    }

    //region AddGraffitiButtonListener

    private SeekBar.OnSeekBarChangeListener strokeWidthListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Maps slider progress onto a width of 0 to 26, so 50 gives 13, the default. Only user
            // moves apply, so the programmatic setProgress calls do not change the brush.
            if (paintView != null && fromUser) {
                paintView.setStrokeWidth(((int) (26f * progress / 100)));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    private SeekBar.OnSeekBarChangeListener alphaListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Applies on every change, including setProgress from code, so the percentage text
            // always follows the slider.
            applyAlpha(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * A non-empty list hides the title. An empty list disables delete and shows the title unless
     * the bottom menu is hidden. The adapter is always rebound with no selection, and btnRight
     * follows bGoneMenu.
     */
    private void updateListState() {
        if (graffitiList.size() > 0) {
            titleText.setVisibility(View.GONE);
        } else {
            deleteItemButton.setEnabled(false);
            if (bGoneMenu) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);

            }
        }
        graffitiAdapter.setData(graffitiList, -1);

        if (bGoneMenu) {
            $(R.id.btnRight).setVisibility(View.GONE);
        } else {
            $(R.id.btnRight).setVisibility(View.VISIBLE);
        }
    }

    private void commitNewGraffiti(int timelineTo) {
        // The canvas is saved to a new temporary PNG before reset() clears it. Reversing that
        // order would save an empty image.
        String netGraffitiPath = StoragePaths.newTempFilePath("temp_graffiti_", "png");
        paintView.saveToFile(netGraffitiPath);
        paintView.setCanDraw(false);
        paintView.setVisibility(View.GONE);
        paintView.reset();
        currentGraffiti.setTimelineTo(timelineTo);
        currentGraffiti.setPath(netGraffitiPath);
        // createObject builds the caption object that getLiteObject returns. It is given to the
        // listener and then drawn as a selected bar on the strip.
        currentGraffiti.createObject();
        captionListener.onCaptionAdded(currentGraffiti.getLiteObject());
        thumbNailLines.addSub(currentGraffiti.getTimelineFrom(), currentGraffiti.getTimelineTo(), "", currentGraffiti.getId());
        thumbNailLines.selectSub(currentGraffiti.getId());
        // confirmEdit calls addGraffiti right after this, which clears isEditing again and reports
        // the same object a second time. The listener therefore sees onCaptionAdded twice for one
        // new item.
        isEditing = true;
        deleteItemButton.setEnabled(true);
    }


    private EditorHost.PlayerListener playerListener = new EditorHost.PlayerListener() {
        @Override
        public void onPlayerPrepared() {
            // The duration is refreshed whenever the player finishes preparing, so the pixel
            // scaling follows the loaded media.
            duration = player.getDuration();
        }

        @Override
        public void onPlayerProgress(int time, int state) {
            syncPosition(time);
        }

        @Override
        public void onPlayerPaused() {
            if (isEditing) {
                // A pause during editing ends the new item at the full duration, not at the pause
                // position.
                addGraffiti(duration);
                tempBar.setVisibility(View.VISIBLE);
            }
            showPlayIcon();
        }
    };

    public void pausePlayer() {
        player.pause();
        onPlayerPauseUI();
    }

    private void playPlayer() {
        player.play();
        playerStateIcon.setImageResource(R.drawable.vepub_edit_music_pause);
    }

    /**
     * Requires currentGraffiti to be non-null. It appends the item, leaves edit mode, rebuilds the
     * list and re-enables the host bar. It also marks a pending change, so the next add or confirm
     * runs commitChanges.
     */
    private void addGraffiti(int timelineTo) {
        currentGraffiti.setTimelineTo(timelineTo);
        graffitiList.add(currentGraffiti);
        isEditing = false;
        resetAddButton();
        updateListState();
        if (captionListener != null) {
            captionListener.onCaptionAdded(currentGraffiti.getLiteObject());
        }
        currentGraffiti = null;
        if (mBarCallBack != null) {
            mBarCallBack.setBarEnabled(true);
        }

        hasPendingChange = true;
    }

    /**
     * Runs from onViewCreated, after onCreateView has inflated mRoot and stored the views that $
     * looks up.
     */
    private void initSubtitleViews() {
        alphaSeekBar = $(R.id.sbSubtitleColorAlpha);
        alphaSeekBar.setOnSeekBarChangeListener(alphaListener);
        strokeWidthSeekBar = $(R.id.sbStrokeWdith);
        // The stroke slider is set from the brush width before its listener is attached, and
        // initial values are applied explicitly.
        strokeWidthSeekBar.setProgress((int) (paintView.getStrokeWidth() * 100 / 26f));
        strokeWidthSeekBar.setOnSeekBarChangeListener(strokeWidthListener);
        alphaPercentText = $(R.id.tvColorAlphaPercent);
        alphaSeekBar.setProgress(10);
        applyAlpha(10);

        $(R.id.ivColorDefault).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paintView.resetColor();
            }
        });
        colorScrollView.setColorChangedListener(new ColorPicker.ColorChangeListener() {
            @Override
            public void onColorChanged(int color, int position) {
                paintView.setPaintColor(color);
            }
        });

        playerStateIcon.setOnClickListener(playClickListener);

        // The button label chooses the action. With the add label, any pending selection is
        // committed, the host bar is disabled and the editor opens. showEditor may refuse and
        // re-enable the bar. With the complete label, the new item is finalised at the playhead.
        addItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pausePlayer();
                String action = addItemButton.getText().toString();
                if (action.equals(getString(R.string.add_graffiti))) {
                    selectedId = INVALID_NUMBER;
                    if (hasPendingChange) {
                        commitChanges();
                    }
                    if (mBarCallBack != null) {
                        mBarCallBack.setBarEnabled(false);
                    }

                    showEditor();
                    addItemButton.setEnabled(false);
                    deleteItemButton.setEnabled(false);
                } else if (action.equals(getString(R.string.complete))) {
                    addGraffiti(player.getCurrentPosition());
                    tempBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // The item selected in the adapter is deleted first, and its index is valid in
        // graffitiList because the adapter is always bound to that list. With no selection, an
        // unsaved new item is discarded, or else the item under the playhead is removed. Each
        // deletion resyncs position.
        deleteItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = graffitiAdapter.getSelectedPosition();
                addItemButton.setText(R.string.add_graffiti);
                if (pos >= 0) {
                    GraffitiInfo removed = graffitiList.remove(pos);
                    if (removed != null) {
                        thumbNailLines.removeSub(removed.getId());
                        updateListState();
                        if (currentGraffiti != null) {
                            captionListener.onCaptionAdded(currentGraffiti.getLiteObject());
                        }
                        deleteItemButton.setEnabled(false);
                        if (captionListener != null) {
                            captionListener.onCaptionRemoved(removed.getLiteObject());
                        }
                        syncPosition(player.getCurrentPosition());
                    }
                } else {
                    if (isEditing) {
                        deleteCurrent();
                    } else {
                        int position = player.getCurrentPosition();
                        GraffitiInfo item = TimeUtils.getItemAt(graffitiList, position, -1);
                        if (item != null) {
                            graffitiList.remove(item);
                            thumbNailLines.removeSub(item.getId());
                            updateListState();
                            deleteItemButton.setEnabled(false);
                            if (captionListener != null) {
                                captionListener.onCaptionRemoved(item.getLiteObject());
                            }
                            syncPosition(position);
                        }
                    }
                }
            }
        });

        $(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        $(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmEdit();
            }
        });

        // These fields carry one drag from press to release. They hold the pressed bar's id, its
        // new from and to times, the from time of the previous press, and whether the whole bar is
        // being moved.
        thumbNailLines.setSubtitleThumbNailListener(new SubtitleThumbNailListener() {
            int thumbId;
            int timelineFrom;
            int timelineTo;
            int last;
            boolean needScroll;

            @Override
            public void onSubPressed(int id, int top, int bottom) {
                // Handle types 1 and 2 seek to the timeline progress. Any other type marks a
                // whole-bar move, and only type 0 also seeks.
                timeLayout.setVisibility(View.GONE);
                last = timelineFrom;
                thumbId = id;
                timelineFrom = top;
                timelineTo = bottom;
                needScroll = false;
                int timeStamp = player.getTimeline().getCorrectTimeStamp(top);
                if (player != null) {
                    int progress = subtitleTimeline.getProgress();
                    int type = thumbNailLines.getPressedThumb();
                    if (type == 1 || type == 2) {
                        isThumbDragging = true;
                        player.seekTo(progress);
                        updateTimeText(progress);
                    } else {
                        isThumbDragging = true;
                        if (type == 0) {
                            player.seekTo(progress);
                            updateTimeText(progress);
                        }
                        needScroll = true;
                    }
                }
                int index = findItemIndex(id);
                if (index >= 0) {
                    currentGraffiti = graffitiList.get(index);
                }
                if (needScroll) {
                    // During a whole-bar move, the arrows show whether the corrected new start is
                    // after or before the from time recorded at the previous press. Equal values
                    // leave the arrows as they are.
                    if (timeStamp > last) {
                        $(R.id.arrow_left).setVisibility(View.GONE);
                        $(R.id.arrow_right).setVisibility(View.VISIBLE);
                    } else if (timeStamp < last) {
                        $(R.id.arrow_left).setVisibility(View.VISIBLE);
                        $(R.id.arrow_right).setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void onSubReleased() {
                timeLayout.setVisibility(View.VISIBLE);
                if (needScroll) {
                    player.seekTo(subtitleTimeline.getProgress());
                    $(R.id.arrow_left).setVisibility(View.GONE);
                    $(R.id.arrow_right).setVisibility(View.GONE);
                }
                isThumbDragging = false;
                int position = player.getCurrentPosition();
                int index = findItemIndex(thumbId);
                if (index >= 0) {
                    GraffitiInfo item = graffitiList.get(index);
                    if (item != null && thumbId == item.getId()) {
                        player.pause();
                        syncPosition(position);
                        currentGraffiti = item;
                        currentGraffiti.updateTimeline(timelineFrom, timelineTo);
                        captionListener.onCaptionAdded(currentGraffiti.getLiteObject());
                        graffitiList.set(index, item);
                    }
                }
                Collections.sort(graffitiList);
                int selectPos = findItemIndex(thumbId);
                if (selectPos >= 0) {
                    GraffitiInfo currentItem = graffitiList.get(selectPos);
                    // The moved item stays selected only if the playhead lies inside it. For
                    // example, an item spanning 2000 to 5000 with the playhead at 6000 clears the
                    // selection.
                    if (currentItem.getStart() > position || position > currentItem.getEnd()) {
                        selectPos = -1;
                    }
                }
                graffitiAdapter.setData(graffitiList, selectPos);
                // Resetting thumbId to 0 ends the drag state, so a later release does not act on
                // this item.
                thumbId = 0;
                if (selectPos >= 0) {
                    updateSelection(position, selectPos);
                } else {
                    clearSelection();
                }
            }

            @Override
            public void onSubTouched() {
                pausePlayer();
            }
        });
        subtitleTimeline.setScrollListener(timelineScrollListener);
        subtitleTimeline.setViewTouchListener(new TimelineTouchListener() {
            @Override
            public void onTouchStart() {

                // A touch on the timeline while the temporary bar is INVISIBLE finalises the
                // in-progress item at the playhead, clamped to the range 0 to duration.
                if (tempBar.getVisibility() == View.INVISIBLE) {
                    int time = player.getCurrentPosition();
                    time = Math.max(0, time);
                    time = Math.min(player.getDuration(), time);
                    addGraffiti(time);
                    tempBar.setVisibility(View.VISIBLE);
                    refreshSelection(time);
                }
            }

            @Override
            public void onTouchMove() {
                // Move and end both clamp the timeline progress to the range 0 to duration before
                // updating the UI and selection. End first resets the timeline's scroll state.
                int time = subtitleTimeline.getProgress();
                time = Math.max(0, time);
                time = Math.min(player.getDuration(), time);
                seekToTime(time);
                refreshSelection(time);
            }

            @Override
            public void onTouchEnd() {
                subtitleTimeline.resetScroll();
                int time = subtitleTimeline.getProgress();
                time = Math.max(0, time);
                time = Math.min(player.getDuration(), time);
                seekToTime(time);
                refreshSelection(time);
            }
        });

    }

    //endregion

    private boolean isThumbDragging = false;

    /**
     * Selection is refreshed before the strip and list move to the new position.
     */
    private void syncPosition(int position) {
        refreshSelection(position);
        updatePosition(position, false);
    }

    private void clearSelection() {
        selectedId = INVALID_NUMBER;
        thumbNailLines.setShowCurrentFalse();
        graffitiAdapter.setSelectedIndex(-1);
        deleteItemButton.setEnabled(false);
    }

    private void scrollTimeline(int position) {
        subtitleTimeline.scrollToProgress(position, false);
    }

    private void seekToTime(int time) {
        updateTime(time, false);

    }

    /**
     * The list is shown only when more than one graffiti covers this time. With zero or one it is
     * hidden.
     */
    private void updateTimeText(int position) {
        addProgressText.setText(TimeFormatter.formatTime(position, true, true));
        int size = graffitiAdapter.countAt(position);
        if (size > 1) {
            graffitiRecycler.setVisibility(View.VISIBLE);
        } else {
            graffitiRecycler.setVisibility(View.GONE);
        }
    }

    //region GraffitiEditor

    private boolean isEditorVisible() {
        return colorLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * 显示涂鸦编辑器UI
     */
    private void showEditor() {
        // btnRight and tmpBar are shown before validation. If the playhead is not allowed, a toast
        // explains why, hideEditor restores list mode and the host bar is re-enabled.
        $(R.id.btnRight).setVisibility(View.VISIBLE);
        $(R.id.tmpBar).setVisibility(View.VISIBLE);
        if (!isPositionValid(player.getCurrentPosition(), true)) {
            hideEditor();
            if (mBarCallBack != null) {
                mBarCallBack.setBarEnabled(true);
            }
            return;
        }
        hasPendingChange = false;
        graffitiAdapter.setSelectedIndex(-1);
        titleText.setVisibility(View.VISIBLE);
        thumbNailLines.setShowCurrentFalse();
        colorLayout.setVisibility(View.VISIBLE);
        stickerLayout.setVisibility(View.GONE);
        // Each new drawing starts from a width of 13 and red, set on both the colour picker and
        // the brush.
        paintView.setStrokeWidth(13);
        colorScrollView.setChecked(Color.RED);
        paintView.reset();
        paintView.setVisibility(View.VISIBLE);
        paintView.setCanDraw(true);
        paintView.setPaintColor(Color.RED);
    }

    /**
     * 隐藏编辑器
     */
    private void hideEditor() {
        stickerLayout.setVisibility(View.VISIBLE);
        colorLayout.setVisibility(View.GONE);
        paintView.setCanDraw(false);
        paintView.setVisibility(View.GONE);
        if (bGoneMenu) {
            $(R.id.btnRight).setVisibility(View.GONE);
        } else {
            $(R.id.btnRight).setVisibility(View.VISIBLE);
        }
    }


    /**
     * 按屏幕宽度修正时间轴
     */
    private void fixThumbNails() {
        // Passes half the screen width along with duration to the base class's fixThumbNail.
        int timelineWidth = CoreUtils.getMetrics().widthPixels;
        fixThumbNail(timelineWidth / 2, thumbNailLines, duration, subtitleTimeline);
    }

    /**
     * Rebuilds every strip bar from each item's from time, to time and id, then rebinds the list
     * with no selection.
     */
    private void refreshSubtitleLines() {
        ArrayList<SubInfo> subItems = new ArrayList<>();
        for (int i = 0, size = graffitiList.size(); i < size; i++) {
            GraffitiInfo item = graffitiList.get(i);
            subItems.add(new SubInfo(item.getTimelineFrom(), item.getTimelineTo(), item.getId()));
        }
        thumbNailLines.setSubs(subItems);
        graffitiAdapter.setData(graffitiList, -1);
    }

    private void showPlayIcon() {
        playerStateIcon.setImageResource(R.drawable.vepub_edit_music_play);
    }

    private void confirmCancel() {
        // The cancel button's handler does nothing. The confirm button deletes every current
        // caption object from the subtitle editor, re-applies each snapshot object, restores the
        // holder to originalList (null if the start was empty), signals position 1 and notifies
        // the player.
        DialogUtils.showConfirmDialog(getActivity(), mContext.getString(R.string.dialog_tips), mContext.getString(R.string.cancel_all_changed), mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }, mContext.getString(R.string.sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                for (GraffitiInfo it : graffitiList) {
                    player.getSubtitleEditor().deleteSubtitleObject(it.getLiteObject());
                }
                if (originalList != null) {
                    for (GraffitiInfo it : originalList) {
                        player.getSubtitleEditor().updateSubtitleObject(it.getLiteObject());
                    }
                }

                graffitiListHolder.setGraffitiList(originalList);
                if (subtitleChangeListener != null) {
                    subtitleChangeListener.onPositionSelected(1);
                }
                player.notifyChanged();
            }
        }, false, null).show();
    }

    /**
     * Abandons any drawing in progress. The canvas is cleared, list mode is restored and the host
     * bar is re-enabled, but graffitiList is not touched.
     */
    private void resetEditorState() {
        currentGraffiti = null;
        isEditing = false;
        paintView.reset();
        hideEditor();
        if (mBarCallBack != null) {
            mBarCallBack.setBarEnabled(true);
        }
    }

    /**
     * Requires currentGraffiti to be non-null. The discarded item was never added to graffitiList,
     * so only the strip and the listener are updated.
     */
    private void deleteCurrent() {
        pausePlayer();
        thumbNailLines.clearCurrentSub();
        thumbNailLines.removeSub(currentGraffiti.getId());
        isEditing = false;
        captionListener.onCaptionRemoved(currentGraffiti.getLiteObject());
        currentGraffiti = null;
        resetAddButton();
        updateListState();
        if (mBarCallBack != null) {
            mBarCallBack.setBarEnabled(true);
        }
    }

    private void resetAddButton() {
        addItemButton.setText(R.string.add_graffiti);
        deleteItemButton.setEnabled(false);
    }

    //endregion

    private void enableTouch() {
        thumbNailLines.setCantouch(true);
    }

    /**
     * Drops the pending selection and rebinds the adapter while keeping its current index.
     */
    private void commitChanges() {
        resetEdit();
        deleteItemButton.setEnabled(false);
        addItemButton.setText(R.string.add_graffiti);
        graffitiAdapter.setData(graffitiList, graffitiAdapter.getCurrentIndex());
    }

    private void resetEdit() {
        hasPendingChange = false;
        enableTouch();
        thumbNailLines.setShowCurrentFalse();
        currentGraffiti = null;
    }

    //region PublicMethods

    public void setCaptionListener(CaptionChangeListener listener) {
        this.captionListener = listener;
    }

    public void setSubtitleChangeListener(PositionListener positionListener) {
        subtitleChangeListener = positionListener;
    }

    public void setPaintView(PaintView view) {
        paintView = view;
    }

    /**
     * Acts only when isPlay is true. It then calls play or pause to match the player's current
     * state, which also keeps the icon in step.
     */
    public void updatePlayState(boolean isPlay) {
        if (isPlay) {
            if (player.isPlaying()) {
                playPlayer();
            } else {
                pausePlayer();
            }
        }
    }

    /**
     * Set when an item is selected or added. commitChanges clears it before a new add and on
     * confirm, and saveGraffitiList clears it too.
     */
    private boolean hasPendingChange = false;
    private int initialPosition = 0;

    /**
     * With the editor open, an empty canvas just closes it. A drawing becomes a new item from the
     * playhead to 3000 later, capped at duration. For example, 8000 with a duration of 10000 ends
     * at 10000. Validation runs before hideEditor, so a refused position leaves the editor open.
     * With the editor closed, the list is saved to the holder.
     */
    public void confirmEdit() {
        pausePlayer();
        // 涂鸦编辑器显示中：画布为空则关闭编辑器，否则保存为新涂鸦
        if (isEditorVisible()) {
            if (paintView.isEmpty()) {
                if (hasPendingChange) {
                    commitChanges();
                }
                hideEditor();
                addItemButton.setEnabled(true);
                if (mBarCallBack != null) {
                    mBarCallBack.setBarEnabled(true);
                }
                updateSelection(player.getCurrentPosition(), -1);
                return;
            }
            int currentPos = player.getCurrentPosition();
            int endTime = currentPos + 3000;
            if (!isPositionValid(currentPos, true)) return;
            hideEditor();
            endTime = Math.min(endTime, player.getDuration());
            currentGraffiti = new GraffitiInfo(currentPos, endTime);
            commitNewGraffiti(endTime);
            addGraffiti(endTime);
            tempBar.setVisibility(View.VISIBLE);
            // Looks up the selection OFFSET past the start, so the lookup lands inside the item
            // just added.
            currentPos += OFFSET;
            refreshSelection(currentPos);
            return;
        }
        if (hasPendingChange) {
            commitChanges();
        }
        saveGraffitiList();

    }

    @Override
    public int onBackPressed() {
        // A forced exit with an unchanged list restores the original and leaves. If the editor is
        // open, it only closes. If the list changed, the discard dialog is shown. In these last
        // two cases it returns -1 instead of the base result.
        if (forceExit && TimeUtils.isSameList(originalList, graffitiList)) {
            resetEditorState();
            //取消编辑，恢复初始值
            graffitiListHolder.setGraffitiList(originalList);
            player.notifyChanged();
            return super.onBackPressed();
        }
        if (isEditorVisible()) {
            resetEditorState();
            updateListState();
            selectedId = INVALID_NUMBER;
            syncPosition(player.getCurrentPosition());
            return -1;
        }
        if (!TimeUtils.isSameList(originalList, graffitiList)) {
            confirmCancel();
            return -1;
        }
        graffitiListHolder.setGraffitiList(originalList);
        player.notifyChanged();

        return super.onBackPressed();
    }

    /**
     * Set only by markForceExit and reset in onViewCreated. It takes effect in onBackPressed only
     * when the list is unchanged.
     */
    private boolean forceExit = false;

    public void markForceExit() {
        forceExit = true;
    }


    /**
     * Hides the strip's current-position marker and rebinds the list with no selection. It does
     * nothing before the view exists.
     */
    public void hideCurrentThumb() {
        if (thumbNailLines != null) {
            thumbNailLines.setHideCurrent();
            graffitiAdapter.setData(graffitiList, -1);
        }
    }


    //endregion

    private void saveGraffitiList() {
        // Commits by handing graffitiList to the holder, then asks the player to refresh its
        // timeline.
        hasPendingChange = false;
        graffitiListHolder.setGraffitiList(graffitiList);
        player.refreshTimeline();
    }


    /**
     * Implemented by the host to mirror graffiti caption objects. onCaptionAdded also reports
     * items whose times changed.
     */
    public interface CaptionChangeListener {
        /**
         * 涂鸦字幕对象添加或更新后调用
         *
         * @param caption 字幕对象
         */
        void onCaptionAdded(CaptionLiteObject caption);

        /**
         * 涂鸦字幕对象删除后调用
         *
         * @param caption 字幕对象
         */
        void onCaptionRemoved(CaptionLiteObject caption);
    }

    private TimelineScrollListener timelineScrollListener = new TimelineScrollListener() {
        private int getCurrentPosition() {
            // Until the first onScrollEnd enables it, the position comes from the player rather
            // than from the timeline's pixel progress.
            return enableScrollListener ? subtitleTimeline.getProgress() : player.getCurrentPosition();
        }

        @Override
        public void onScrollStart(View view, int scrollX, int direction, boolean fromUser) {
            if (fromUser) {
                // User scrolls are ignored unless the strip is draggable and playback is stopped.
                // Scrolls from code are always handled.
                if (!(thumbNailLines.isDraggable() && !player.isPlaying())) {
                    return;
                }
            }
            pausePlayer();
            int position = getCurrentPosition();
            player.seekTo(position);
            updateTime(position, false);
            refreshSelection(position);
        }


        @Override
        public void onScroll(View view, int scrollX, int direction, boolean fromUser) {
            if (fromUser) {
                if (!(thumbNailLines.isDraggable() && !player.isPlaying())) {
                    return;
                }
            }
            int position = getCurrentPosition();
            // The position is clamped to the range 0 to duration before the player seeks and the
            // UI updates.
            position = Math.max(0, Math.min(player.getDuration(), position));
            player.seekTo(position);
            refreshSelection(position);
            seekToTime(position);
        }

        @Override
        public void onScrollEnd(View view, int scrollX, int direction, boolean fromUser) {
            int position = getCurrentPosition();
            position = Math.max(0, Math.min(player.getDuration(), position));
            // && binds tighter than ||, so this reads as not-from-user, or draggable and not
            // playing. The UI is updated in either case, and the first end enables reading from
            // the timeline.
            if (!fromUser || thumbNailLines.isDraggable() && !player.isPlaying()) {
                player.seekTo(position);
                refreshSelection(position);
            }
            seekToTime(position);
            if (!enableScrollListener) {
                enableScrollListener = true;
            }
        }
    };
}
