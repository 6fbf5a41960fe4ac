/*
 * Lets the user add, place, restyle, retime and delete up to four blur, pixel or third-style
 * regions over the video preview. The live list infos is loaded from the Timeline cursor.
 * backupInfos holds copies for cancelling the whole tool, and editSnapshot holds copies for
 * cancelling one menu edit. Touches on the crop overlay, handle drags on the thumbnail lines,
 * timeline scrolls and list clicks all resolve to selectedId and currentInfo. They then write back
 * through upsertInfo, refreshSelection and the adapter. onConfirm stores infos into the Timeline,
 * while the cancel dialog puts backupInfos there instead.
 */
package com.dalrivio.lite.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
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

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.DewatermarkObject;
import com.dalrivio.lite.R;
import com.dalrivio.lite.adapter.OSDMOAdapter;
import com.dalrivio.lite.crop.OSDCropView;
import com.dalrivio.lite.demo.RemovewatermarkActivity;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.filtersort.WatermarkStyles;
import com.dalrivio.publik.fragment.RBaseFragment;
import com.dalrivio.publik.fragment.callback.UpdateListener;
import com.dalrivio.publik.listener.PositionListener;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.MOInfo;
import com.dalrivio.publik.ui.SubInfo;
import com.dalrivio.publik.ui.SubtitleThumbNailListener;
import com.dalrivio.publik.ui.edit.OSDThumbNailLines;
import com.dalrivio.publik.utils.CommonStyleUtils;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.EmojiUtils;
import com.dalrivio.publik.utils.ScrollSyncHandler;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.widgets.TimelineHorizontalScrollView;
import com.dalrivio.publik.widgets.TimelineScrollListener;
import com.dalrivio.publik.widgets.TimelineTouchListener;

import java.util.ArrayList;
import java.util.List;

public class OSDToolFragment extends RBaseFragment {
    /**
     * Receives onUpdate after the tool exits, confirms or is cancelled from the dialog; it is
     * dereferenced without a null check, so setSceneManager must run before those paths.
     */
    private UpdateListener sceneManager;
    /**
     * Cast from the host activity in onAttach; only its scene list is read, to feed the thumbnail
     * lines.
     */
    protected SceneProvider toolHost;
    private OSDThumbNailLines thumbNailLines;
    private VirtualVideoView videoView;
    private VirtualVideo virtualVideo;
    /**
     * Crop captured by startEditing; syncCropState writes the overlay rect back only when it
     * differs from this value, then clears it.
     */
    private RectF lastCrop;
    public OSDCropView cropView;
    /**
     * Id of the selected entry, or -1 for none; always resolved against infos through indexOfId.
     */
    private int selectedId = -1;
    /**
     * Replaced by the player duration in initCrop; used as the divisor in timeToPixel, so it must
     * not be zero.
     */
    private int totalDuration = 1000;

    /**
     * The activity must implement SceneProvider and the context EditorHost; otherwise these casts
     * throw ClassCastException while attaching.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        toolHost = (SceneProvider) getActivity();
        playerControl = ((EditorHost) context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TAG is the log tag used by the style-count guards in the add and edit paths.
        TAG = "OSDToolFragment";
        mPageName = "";
    }

    /**
     * The order matters here: the seek bar listener needs currentInfo, initViews binds the widgets
     * that initCrop uses, and the timeline can only be positioned after both have run.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // While false, the scroll listener's currentPosition reads the player instead of the
        // timeline; the first onScrollEnd switches it on.
        enableScrollListener = false;
        mRoot = inflater.inflate(R.layout.veliteuisdk_fragment_osd_layout_tool, container, false);
        strengthSeekBar = $(R.id.sbarStrength);
        strengthText = $(R.id.sbarText);
        barLayout = $(R.id.osdBarLayout);
        playerContainer = playerControl.getContainer();
        // Styles are sized to the player container; code below indexes them as 0 for blur, 1 for
        // pixel and 2 for the third style, and the add and edit paths refuse to run when fewer
        // than three exist.
        styles = new WatermarkStyles(playerContainer.getWidth(), playerContainer.getHeight()).getStyles(getContext());
        strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembered so that onStopTrackingTouch applies the final value only for a user drag.
            private boolean fromUser = false;
            private int lastProgress = -1;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                fromUser = b;
                if (fromUser) {
                    if (null != currentInfo) {
                        // Throttles live updates to jumps of more than 5 from the last applied
                        // progress; lastProgress starts at -1, so a first move to 4 (difference 5)
                        // changes only the label, while a move to 46 applies 46/max, which is 0.46
                        // when max is 100.
                        if (Math.abs(lastProgress - progress) > 5) {
                            lastProgress = progress;
                            currentInfo.setValue(progress / (strengthSeekBar.getMax() + 0.f));
                        }
                    }
                    strengthText.setText(progress + "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applies the resting progress so that values skipped by the throttle still reach
                // the entry.
                if (fromUser && currentInfo != null) {
                    currentInfo.setValue(seekBar.getProgress() / (strengthSeekBar.getMax() + 0.f));
                }
            }
        });

        initViews();
        initCrop();
        timelineScrollView.setCaller("osdtool");
        // Positions the timeline and labels at the player's current time, converted to pixels for
        // the scroll view.
        int position = playerControl.getCurrentPosition();
        timelineScrollView.setPreScrollX(timeToPixel(position));
        updateProgress(position, false);
        return mRoot;
    }


    /**
     * Builds the crop overlay and loads the entries; it reads views bound in initViews, so it must
     * run after that method.
     */
    private void initCrop() {
        virtualVideo = playerControl.getVirtualVideo();
        videoView = playerControl.getPlayer();
        totalDuration = playerControl.getDuration();

        isAdding = false;
        viewWidth = playerContainer.getWidth();
        viewHeight = playerContainer.getHeight();
        cropView = new OSDCropView(mContext);
        // The overlay draws no shade or frame of its own and stays hidden until applyStyleToInfo
        // gives it a rect.
        cropView.setOverlayShadowColor(Color.TRANSPARENT);
        cropView.setEnableDrawSelectionFrame(false);
        cropView.setVisibility(View.GONE);
        cropView.setTouchListener(new OSDCropView.TouchListener() {

            @Override
            public void onDown() {
                if (playerControl != null && playerControl.isPlaying()) {
                    pausePlayback();
                }
                if (null != activity) {
                    activity.osdTips.dismissTips();
                }
            }

            @Override
            public void onMove() {
                // Move and up both copy the overlay rect into currentInfo through onCropChanged,
                // so the preview follows the drag.
                onCropChanged();
            }

            @Override
            public void onUp() {
                onCropChanged();
            }
        });
        cropView.setEdgeListener(new OSDCropView.EdgeListener() {
            // Deletes the entry being edited from infos, the thumbnail lines and the preview, then
            // clears the selection. If the edit menu was open, it also returns to the add layout
            // and rolls back other unsaved menu changes.
            @Override
            public void onDelete() {

                pausePlayback();
                if (currentInfo != null) {
                    MOInfo prevInfo = infos.get(indexOfId(selectedId));
                    // removeInfo returns the list entry with that id; when it is not the same
                    // object as currentInfo, the effect of currentInfo is removed as well so it
                    // disappears from the preview.
                    if (removeInfo(currentInfo.getId()) != currentInfo) {
                        currentInfo.getObject().remove();
                        videoView.refresh();
                    }
                    currentInfo = null;
                }
                videoView.refresh();
                osdAdapter.addAll(infos, -1);

                thumbNailLines.setShowCurrentFalse();
                inEditMode = false;
                if (menuLayoutTool.getVisibility() == View.VISIBLE) {
                    menuLayoutTool.setVisibility(View.GONE);
                    addLayoutTool.setVisibility(View.VISIBLE);
                    cropView.edgeIcons.get(1).setAlpha(255);

                    // Keeps only the snapshot copies whose ids survive, in infos order, so that
                    // restoreSnapshot can compare by index; for example live ids [7, 9] and
                    // snapshot ids [5, 7, 9] give [7, 9].
                    ArrayList<MOInfo> tmpInfoList = new ArrayList<>();
                    for (int i = 0; i < infos.size(); i++) {
                        for (int j = 0; j < editSnapshot.size(); j++) {
                            if (infos.get(i).getId() == editSnapshot.get(j).getId()) {
                                tmpInfoList.add(editSnapshot.get(j));
                            }
                        }
                    }
                    snapshotInfos(tmpInfoList);
                    // Passing true skips reselecting lastId, since that entry may be the one just
                    // deleted.
                    restoreSnapshot(true);
                }
            }

            // Opens the style menu for the selected entry. infos is copied first so that the
            // cancel button can roll back anything changed inside the menu.
            @Override
            public void onEdit() {
                if (styles.size() < 3) {
                    Log.e(TAG, "onAddListener: recovering sub data ...");
                    return;
                }
                if (playerControl != null && playerControl.isPlaying()) {
                    pausePlayback();
                }
                snapshotInfos(infos);
                editExisting();
            }
        });
        cropView.setisOSDListener(new OSDCropView.OSDListener() {
            @Override
            public void onTouch(float x, float y) {
                onTouchAt(x, y);
            }

            @Override
            public void onRelease(float x, float y) {
                // A release farther than 50 pixels from every region visible at the current time
                // drops the selection.
                if (!touchInRange) {
                    resetEditState();
                }
            }
        });
        // The overlay lives in the player's container, not in this fragment's layout;
        // onDestroyView removes it again.
        playerContainer.addView(cropView);
        menuLayoutTool.setVisibility(View.GONE);
        addLayoutTool.setVisibility(View.VISIBLE);
        // Passing true also refills backupInfos with copies, which the cancel dialog restores.
        reloadInfos(true);
        fixThumbNailPosition();
        setPlayIcon(R.drawable.veliteuisdk_tool_edit_music_play);
        playerControl.registerPlayerListener(playerListener);

        // Thumbnail data is loaded 100 ms later on handler; onDestroy removes the pending task.
        if (!thumbsLoaded) {
            handler.postDelayed(loadThumbsTask, 100);
        }
        thumbNailLines.setCantouch(true);
        thumbNailLines.setMoveItem(true);
        int curtime = playerControl.getCurrentPosition();
        boolean containsItem = containsItem(infos, curtime);
        // The menu stays hidden unless the tool started empty with no entry at the current time;
        // in that case the flag is left set.
        if (!startedFromEmpty || containsItem) {
            menuLayoutTool.setVisibility(View.GONE);
            startedFromEmpty = false;
        }
    }

    /**
     * Reset in onDestroy and in exitTool so that a later view creation reloads the thumbnails.
     */
    private boolean thumbsLoaded = false;
    /**
     * Wraps each entry in a SubInfo and hands the list to the thumbnail lines, which draw one bar
     * per entry.
     */
    private Runnable loadThumbsTask = new Runnable() {
        @Override
        public void run() {
            ArrayList<SubInfo> datas = new ArrayList<>();
            for (int i = 0, size = infos.size(); i < size; i++) {
                MOInfo info = infos.get(i);
                datas.add(new SubInfo(info));
            }
            thumbNailLines.setSubs(datas);
            thumbsLoaded = true;
        }
    };

    private TimelineTouchListener timelineTouchListener = new TimelineTouchListener() {
        // Pauses playback; while an add is in progress the position is not changed by a touch
        // down.
        @Override
        public void onActionDown() {
            pausePlayback();
            if (!isAdding) {
                int currentProgress = timelineScrollView.getProgress();
                playerControl.seekTo(currentProgress);
                updateProgressLabel(currentProgress);
                refreshSelection(currentProgress);
            }
        }

        @Override
        public void onActionMove() {
            int pos = timelineScrollView.getProgress();
            // Clamps the scroll progress to [0, duration] before seeking.
            pos = Math.max(0, Math.min(playerControl.getDuration(), pos));
            playerControl.seekTo(pos);
            updateProgressLabel(pos);
            refreshSelection(pos);
            // Looks up the entry covering pos, using TimeUtils.getItemAt with -1 as its last
            // argument; when none is found, currentInfo is cleared.
            MOInfo info = (MOInfo) TimeUtils.getItemAt(infos, pos, -1);
            if (info != null) {
                if (cropView.getVisibility() == View.GONE) {
                    currentInfo = info;
                    int curtime = playerControl.getCurrentPosition();
                    // While the overlay is hidden, keeps the player at least MIN_DURATION inside
                    // the found entry; an entry spanning 1000–5000 ms allows 1030–4970, so a time
                    // of 5000 is moved to 4970.
                    int maxTime = (int) (currentInfo.getEnd() - MIN_DURATION);
                    int minTime = (int) (currentInfo.getStart() + MIN_DURATION);
                    if (curtime > maxTime) {
                        playerControl.seekTo(maxTime);
                    } else if (curtime < minTime) {
                        playerControl.seekTo(minTime);
                    }

                }
            } else {
                currentInfo = null;
            }
        }

        // Finishes the fling and refreshes the label and crop visibility without seeking, since
        // the move events already did that.
        @Override
        public void onActionUp() {
            timelineScrollView.finishScroll();
            int pos = timelineScrollView.getProgress();
            pos = Math.max(0, Math.min(playerControl.getDuration(), pos));
            updateProgressLabel(pos);
            refreshSelection(pos);
        }
    };


    /**
     * Converts milliseconds to a scroll offset using the ratio of thumb width to totalDuration.
     */
    private int timeToPixel(long time) {
        return (int) (time * (thumbNailLines.getThumbWidth() / totalDuration));
    }

    /**
     * Packs the two flags into the fragment arguments under fixed keys.
     */
    public static OSDToolFragment newInstance(boolean gone_bottom_menu, boolean smallFunction) {
        OSDToolFragment fragment = new OSDToolFragment();
        Bundle args = new Bundle();

        args.putBoolean("Small_function", smallFunction);
        args.putBoolean("param_gone_bottom_menu", gone_bottom_menu);
        fragment.setArguments(args);
        return fragment;
    }

    private LinearLayout addOsdButton;
    private OSDMOAdapter osdAdapter;
    private RecyclerView recyclerView;
    /**
     * 添加的按钮
     */
    private ImageView addButton;
    private TextView addProgressText;
    private TextView totalDurationText;
    private View addLayoutTool;
    private View menuLayoutTool;

    /**
     * 播放按钮
     */
    private ImageView playerStateIcon;
    private Button cancelButton;
    private Button sureButton;
    private RelativeLayout barLayout;
    private TimelineHorizontalScrollView timelineScrollView;
    private SeekBar strengthSeekBar;
    private TextView strengthText;
    private ImageView blurButton;
    private ImageView pixelButton;
    private ImageView osdButton;
    private ScrollSyncHandler scrollHelper;
    /**
     * Filled in onCreateView and cleared in onDestroy; index order decides which style each button
     * applies.
     */
    private List<WatermarkStyles.Style> styles = new ArrayList<>();
    /**
     * Margin in ms that onActionMove keeps between the playhead and an entry's ends.
     */
    private final int MIN_DURATION = 30;
    /**
     * Live entries shown by the list and thumbnails; upsertInfo inserts new ones at index 0, and
     * addClickListener refuses a fifth one.
     */
    public ArrayList<MOInfo> infos = new ArrayList<>();
    /**
     * Copies taken in reloadInfos(true); restored by the cancel dialog and copied back by index in
     * exitTool(false).
     */
    public ArrayList<MOInfo> backupInfos = new ArrayList<>();
    /**
     * Copies taken before a menu edit; restoreSnapshot compares against them index by index.
     */
    public ArrayList<MOInfo> editSnapshot = new ArrayList<>();
    /**
     * Together with an unchanged single entry, this makes onBackPressed discard that entry instead
     * of asking.
     */
    private boolean startedFromEmpty;
    /**
     * Set by handle drags and confirmations; onBackPressed reads it to decide whether anything
     * needs discarding.
     */
    private boolean hasChanges = false;
    /**
     * 当前编辑的特效，在这个变量的属性里，编辑完成后，需要更新到该集合里
     */
    private MOInfo currentInfo;
    /**
     * Last time shown in the label; onTouchAt hit-tests only entries active at this time.
     */
    private int currentTime;
    /**
     * 视频播放区域的 宽
     * @mark 为了将播放区域比例的crop的值转换为特效中绝对位置
     */
    public int viewWidth = 1024;
    /**
     * 视频播放区域的 高
     */
    public int viewHeight = 1024;
    private EditorHost playerControl;
    private FrameLayout playerContainer;
    /**
     * 默认使用马赛克 true
     * 默认不使用马赛克 false
     */
    private boolean useDefaultStyle = true;

    /**
     * Binds the views, wires the list, scroll sync, buttons and timeline listeners, and fills the
     * total-duration label.
     */
    private void initViews() {
        timeBar = $(R.id.tvTitles);
        recyclerView = $(R.id.recyclerView);
        addOsdButton = $(R.id.add_osd_btn);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        osdAdapter = new OSDMOAdapter(getContext());
        osdAdapter.setOnItemClickListener(new ValueListener<MOInfo>() {
            // Selects the clicked entry, seeks into its range when getFixBeginTime returns a
            // different time, and opens it for editing.
            @Override
            public void onValueChanged(int index, MOInfo moInfo) {
                //编辑界面单击，取消半透明crop图片
                if (menuLayoutTool.getVisibility() == View.GONE) {
                    cropView.edgeIcons.get(1).setAlpha(255);
                }
                if (playerControl.isPlaying()) {
                    pausePlayback();
                }
                selectedId = moInfo.getId();
                int time = playerControl.getCurrentPosition();
                int targetTime = getFixBeginTime(time, moInfo);
                if (time != targetTime) {
                    playerControl.seekTo(targetTime);
                }
                seekAndRefresh(targetTime);
                startEditing(moInfo);
                // Remembered so that the cancel and sure buttons can reselect this entry
                // afterwards.
                lastStyleId = currentInfo.getStyleId();
                lastId = currentInfo.getId();
            }
        });
        // The helper reports a list-driven position, which is used as a time for both the player
        // and the timeline.
        scrollHelper = new ScrollSyncHandler(recyclerView, linearLayoutManager, osdAdapter, new ScrollSyncHandler.PositionListener() {
            @Override
            public void onPosition(int position) {
                if (null != playerControl) {
                    playerControl.seekTo(position);
                }
                seekToTime(position, true);

            }
        });
        scrollHelper.attach();
        osdAdapter.setIconProvider(new OSDMOAdapter.IconProvider() {
            @Override
            public int getIcon(int value) {
                return iconForStyle(value);
            }
        });
        recyclerView.setAdapter(osdAdapter);
        // Stays hidden until finishEdit shows it, at which point the add button shrinks to make
        // room.
        recyclerView.setVisibility(View.GONE);

        addButton = $(R.id.btn_add_item);
        addProgressText = $(R.id.tvAddProgress);
        totalDurationText = $(R.id.tv_total_duration);
        addLayoutTool = $(R.id.add_layout_tool);
        menuLayoutTool = $(R.id.osd_menu_layout_tool);
        playerStateIcon = $(R.id.ivPlayerState);
        cancelButton = $(R.id.btnCancel);
        cancelButton.setOnClickListener(cancelClickListener);
        sureButton = $(R.id.btnSure);
        sureButton.setOnClickListener(sureClickListener);
        addButton.setOnClickListener(addClickListener);
        timelineScrollView = $(R.id.priview_subtitle_line);
        timelineScrollView.enableUserScroll(true);
        thumbNailLines = $(R.id.subline_view);
        thumbNailLines.setEnableRepeat(true);
        thumbNailLines.setEnableAnim(false);
        thumbNailLines.setScrollView(timelineScrollView);
        //标示底部是否有整段预览
        thumbNailLines.setNeedOverall(true);

        thumbNailLines.setSceneList(toolHost.getScenes());

        // For the reduced tool, the scenes are reloaded and the play button is shown.
        if (isSmallFunction) {
            thumbNailLines.reloadScenes();
            playerStateIcon.setVisibility(View.VISIBLE);
        }

        thumbNailLines.setSubtitleThumbNailListener(thumbNailListener);

        blurButton = $(R.id.rb_blur);
        pixelButton = $(R.id.rb_pixl);
        osdButton = $(R.id.rb_osd);

        blurButton.setOnClickListener(typeClickListener);
        pixelButton.setOnClickListener(typeClickListener);
        osdButton.setOnClickListener(typeClickListener);

        playerStateIcon.setOnClickListener(playClickListener);
        timelineScrollView.addScrollListener(scrollListener);
        timelineScrollView.setViewTouchListener(timelineTouchListener);
        totalDurationText.setText(TimeFormatter.format(playerControl.getDuration(), true, true));

        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.veliteuisdk_ic_watermark_delete);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

    }

    /**
     * All three style buttons share this listener and are told apart by view id in switchStyle.
     */
    private View.OnClickListener typeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switchStyle(view.getId());
        }
    };

    /**
     * Also records the time in currentTime for the overlay hit test.
     */
    private void showCurrentTime(int time) {
        currentTime = time;
        addProgressText.setText(TimeFormatter.format(time, true, true));
    }

    private TimelineScrollListener scrollListener = new TimelineScrollListener() {
        @Override
        public void onScrollBegin(View view, int l, int t, boolean fromUser) {
            int pos = currentPosition();
            pos = Math.max(0, Math.min(playerControl.getDuration(), pos));
            // User scrolls are ignored while a handle is pressed or the player is running, because
            // those drive the position themselves.
            if (fromUser && (thumbNailLines.getPressedThumb() != 0 || playerControl.isPlaying())) {
                return;
            }
            pausePlayback();
            playerControl.seekTo(pos);
            updateProgress(pos, false);
            refreshSelection(pos);
            // Scrolling away during an add ends it; finishEdit converts its argument from seconds.
            if (isAdding && currentInfo != null) {
                finishEdit(videoView.getCurrentPosition());
            }
        }

        @Override
        public void onScrollProgress(View view, int l, int t, boolean fromUser) {
            // During a user scroll, nothing is done while the thumbnail lines are not in a valid
            // state or the player is running.
            if (fromUser && (!thumbNailLines.isValidState() || playerControl.isPlaying())) {
                return;
            }
            int pos = currentPosition();
            playerControl.seekTo(pos);
            updateProgress(pos, false);
            refreshSelection(pos);
        }

        @Override
        public void onScrollEnd(View view, int l, int t, boolean fromUser) {
            int pos = currentPosition();
            pos = Math.max(0, Math.min(playerControl.getDuration(), pos));
            // Seeks only for programmatic scrolls, or for user scrolls with no handle pressed
            // while paused; the label is updated in every case.
            if (!fromUser || (thumbNailLines.getPressedThumb() == 0 && !playerControl.isPlaying())) {
                playerControl.seekTo(pos);
                refreshSelection(pos);
            }
            updateProgressLabel(pos);
            // From the first scroll end onward, positions come from the timeline instead of the
            // player.
            if (!enableScrollListener) {
                enableScrollListener = true;
            }
        }

        // Returns the player position until the first scroll end, and the timeline progress after
        // it.
        private int currentPosition() {
            int pos;
            if (enableScrollListener) {
                pos = timelineScrollView.getProgress();
            } else {
                pos = playerControl.getCurrentPosition();
            }
            return pos;
        }
    };

    private boolean isAdding = false;
    /**
     * 触摸点是否在当前时间可见的水印附近
     */
    private boolean touchInRange;
    /**
     * 是否处于编辑虫子的状态
     */
    private boolean inEditMode = false;
    /**
     * 上次面朝的虫子的类型
     */
    private int lastStyleId;
    /**
     * 上次面朝的虫子的id
     */
    private int lastId;
    /**
     * 是否在 操作mosaic || graffiti || 离开操作界面去除水印
     */
    private boolean inSubMenu = false;
    private PositionListener changeListener;
    /**
     * Guards the add: at least three styles must exist and at most four entries.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (styles.size() < 3) {
                Log.e(TAG, "onAddListener: recovering sub data ...");
                return;
            }
            if (infos.size() >= 4) {
                onToast(R.string.veliteuisdk_maxadd_4);
                return;
            }
            if (playerControl != null && playerControl.isPlaying()) {
                pausePlayback();
            }
            // Makes applyStyleToInfo check the new entry's own row instead of row 0.
            scrollToStart = false;
            startAdd();
        }
    };

    /**
     * Makes info the current entry in edit mode and shows its overlay if the current time is
     * inside it; info must not be null, because currentInfo is read afterwards.
     */
    public void selectInfo(MOInfo info) {
        //编辑界面单击，取消半透明crop图片
        if (menuLayoutTool.getVisibility() == View.GONE) {
            // Restores full opacity on the overlay's second edge icon, which is only changed while
            // the menu is hidden.
            cropView.edgeIcons.get(1).setAlpha(255);
        }
        if (playerControl.isPlaying()) {
            pausePlayback();
        }
        selectedId = info.getId();
        startEditing(info);

        refreshSelection(playerControl.getCurrentPosition());
        lastStyleId = currentInfo.getStyleId();
        lastId = currentInfo.getId();
    }

    /**
     * Resolves selectedId to an entry, or null when it is -1 or missing, and updates the overlay
     * for pos.
     */
    private void refreshSelection(int pos) {
        MOInfo sInfo = null;
        int index = indexOfId(selectedId);
        if (index != -1) {
            sInfo = infos.get(index);
        }
        updateCropVisibility(pos, sInfo);
    }

    /**
     * 根据当前时间控制选中水印的crop显隐
     */
    private void updateCropVisibility(int pos, MOInfo info) {
        // Does nothing while a handle is dragged or an add is running. In edit mode it shows the
        // overlay only when paused, and it hides it outside [start, end]; for example, with an
        // entry at 2000–4000 ms, pos 4500 hides it.
        if (!dragging && !isAdding) {
            if (info != null) {
                if (inEditMode) {
                    thumbNailLines.showCurrent = true;
                    currentInfo = info;
                    if (videoView.isPlaying()) {
                        cropView.setVisibility(View.GONE);
                    } else {
                        cropView.setVisibility(View.VISIBLE);
                    }
                }
                if (info.getStart() > pos || pos > info.getEnd()) {
                    cropView.setVisibility(View.GONE);
                }
            } else {
                cropView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rolls the menu edits back to editSnapshot and reselects lastId.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            restoreSnapshot(false);
        }
    };



    /**
     * Commits the edit, then reselects lastId; that id must still be in infos.
     */
    private View.OnClickListener sureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            confirmAdd();
            MOInfo selected = infos.get(indexOfId(lastId));
            selectInfo(selected);

        }
    };
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (playerControl.isPlaying()) {
                pausePlayback();
            } else {
                // Within 300 ms of the end, playback restarts from 0; for example, 9800 of 10000
                // seeks to 0 first.
                int position = playerControl.getCurrentPosition();
                int duration = playerControl.getDuration();
                if (Math.abs(position - duration) < 300) {
                    playerControl.seekTo(0);
                }
                if (null != activity) {
                    activity.osdTips.dismissTips();
                }
                playPreview();
            }
        }
    };
    /**
     * Rewinds to 10 ms after playback completes and shows the play icon.
     */
    private void restartPlayback() {
        playerControl.seekTo(10);
        scrollTimeline(10);
        updateProgressLabel(10);
        playerStateIcon.setImageResource(R.drawable.veliteuisdk_tool_edit_music_play);
        osdAdapter.getIndexByTime(10);
    }

    private void updateProgressLabel(int pos) {
        Log.d("aaa", "setProgressText: " + pos);
        updateProgress(pos, false);
    }

    /**
     * Scrolls the timeline to the pixel for time; smoothScroll doubles as the scrolling flag, so
     * the list is not jumped during a list-driven scroll.
     */
    private void seekToTime(int time, boolean smoothScroll) {
        scrollTimeline(timeToPixel(time));
        updateProgress(time, smoothScroll);
    }


    /**
     * dragPosition is the last time a handle drag sought to; dragThreshold is the 50 ms step
     * between such seeks.
     */
    private int dragPosition, dragThreshold = 50;
    /**
     * 标识左右的缩略图有拖动
     */
    private boolean dragging = false;


    private SubtitleThumbNailListener thumbNailListener = new SubtitleThumbNailListener() {
        private int startTime;
        private int endTime;
        private int subId;
        boolean handled = false;

        // On release, seeks 25 ms inside the dragged edge: a start handle at 2000 goes to 2025,
        // and an end handle at 6000 goes to 5975.
        @Override
        public void onTouchUp() {
            int type = thumbNailLines.getPressedThumb();
            if (type == 1) {
                playerControl.seekTo(startTime + dragThreshold / 2);
            } else if (type == 2) {
                playerControl.seekTo(endTime - dragThreshold / 2);
            }
            dragging = false;
            int position = playerControl.getCurrentPosition();

            int index = indexOfId(subId);
            if (index >= 0) {
                MOInfo info = infos.get(index);
                currentInfo = info;
                if (info != null && subId == info.getId()) {
                    if (playerControl != null && playerControl.isPlaying()) {
                        pausePlayback();
                    }
                    seekAndRefresh(position);
                    // The entry is attached to the video again before its timeline range is set in
                    // seconds.
                    try {
                        info.getObject().setVirtualVideo(virtualVideo, videoView);
                    } catch (InvalidArgumentException e) {
                        e.printStackTrace();
                    }
                    info.getObject().setTimelineRange(TimeUtils.ms2s(startTime), TimeUtils.ms2s(endTime));
                    videoView.refresh();
                    infos.set(index, info);

                }
            }
            int index1 = indexOfId(subId);
            if (index1 >= 0) {
                MOInfo info = infos.get(index1);
                // The overlay is shown only when the playhead ends up inside the new range.
                if (info.getStart() <= position && position <= info.getEnd()) {
                    cropView.setVisibility(View.VISIBLE);
                } else {
                    cropView.setVisibility(View.GONE);
                }
            }
            // Cleared so that a later release without a move does not touch any entry.
            subId = 0;
        }

        // Records the dragged range and the id passed as type, and seeks the preview to follow a
        // start or end handle.
        @Override
        public void onMove(int type, int start, int end) {

            subId = type;
            handled = false;
            hasChanges = true;
            startTime = start;
            endTime = end;
            int dragStart = playerControl.getPlayer().getCorrectTimeStamp(start);
            if (playerControl == null) {
                return;
            }
            int curtime = timelineScrollView.getProgress();
            int clickIndex = thumbNailLines.getPressedThumb();
            if (clickIndex == 1 || clickIndex == 2) {
                dragging = true;
                showCurrentTime(curtime);
                // The start handle seeks only after moving at least 50 ms from dragPosition; for
                // example, dragPosition 1000 and start 1040 give no seek, while 1060 seeks to 50
                // ms after the corrected start.
                if (Math.abs(dragPosition - startTime) >= dragThreshold) {
                    if (clickIndex == 1) { // start
                        dragPosition = dragStart;
                        playerControl.seekTo(dragPosition + dragThreshold);
                    }
                }

                // The end handle works the same way but seeks 50 ms before the end.
                if (Math.abs(dragPosition - endTime) >= dragThreshold) {
                    if (clickIndex == 2) { // end
                        dragPosition = end;
                        playerControl.seekTo(dragPosition - dragThreshold);
                    }
                }
            } else {
                // Any other drag follows the timeline: with no handle (0) it seeks to the scroll
                // progress.
                dragging = true;
                if (clickIndex == 0) {
                    playerControl.seekTo(curtime);
                    showCurrentTime(curtime);
                }
                handled = true;
            }

        }

        @Override
        public void onTouchDown() {
            pausePlayback();
            if(null!=activity){
                activity.osdTips.dismissTips();
            }
        }
    };
    /**
     * 两种编辑模式，1：添加后编辑，2：直接编辑，
     * 当处于编辑状态时候，触摸到哪个虫子，就要改变当前的 infos，currentInfo,selectInfo等
     */
    public boolean onTouchAt(float x, float y) {
        // Hit-tests the overlay touch against entries active at currentTime and selects the best
        // match; returns whether the touch came within 50 pixels of any of them.
        RectF tempRect = new RectF(0, 0, 0, 0);
        touchInRange = false;
        ArrayList<MOInfo> tempInfo = infos;
        int index = -1;

        if (!(tempInfo.size() > 0)) {
            return touchInRange;
        }
        // Upper bound for the smallest-area search; show rects are fractions, so any real area is
        // far below it.
        float area = 1024 * 960;
        int numIn = 0;
        // The first pass only counts how many active regions contain the point, which decides how
        // the second pass picks.
        for (int i = 0; i < tempInfo.size(); i++) {
            RectF rectF = tempInfo.get(i).getShowRectF();

            // Show rects are stored as fractions of the view; multiplying gives pixels comparable
            // with the touch.
            float left = rectF.left * viewWidth;
            float top = rectF.top * viewHeight;
            float right = rectF.right * viewWidth;
            float bottom = rectF.bottom * viewHeight;
            if (left <= x && x <= right && top <= y && bottom >= y
                    && tempInfo.get(i).getStart() <= currentTime
                    && currentTime <= tempInfo.get(i).getEnd()
                    ) {
                numIn++;
            }
        }
        for (int i = 0; i < tempInfo.size(); i++) {
            RectF rectF = tempInfo.get(i).getShowRectF();

            float left = rectF.left * viewWidth;
            float top = rectF.top * viewHeight;
            float right = rectF.right * viewWidth;
            float bottom = rectF.bottom * viewHeight;
            if (left <= x && x <= right && top <= y && bottom >= y
                    && tempInfo.get(i).getStart() <= currentTime
                    && currentTime <= tempInfo.get(i).getEnd()) {
                // With overlapping hits, the smallest region wins: areas of 0.04 and 0.25 pick the
                // 0.04 one; with a single hit, that one is taken.
                if (numIn >= 2) {
                    float width = tempInfo.get(i).getShowRectF().width() * tempInfo.get(i).getShowRectF().height();
                    if (width < area) {
                        index = i;
                        area = width;
                    }

                } else {
                    index = i;
                }

            }
            // A 50 pixel margin counts as near, so that onRelease does not drop the selection for
            // a slight miss.
            if (left - 50 <= x && x <= right + 50 && top - 50 <= y && bottom + 50 >= y
                    && tempInfo.get(i).getStart() <= currentTime
                    && currentTime <= tempInfo.get(i).getEnd()
                    ) {
                touchInRange = true;
            }
        }
        if (index != -1) {
            selectInfo(tempInfo.get(index));

            // 选中后跟随改变当前统一的虫子类型
            syncStyleRadio();
        }

        return touchInRange;
    }
    /**
     * 设置当前的虫子类型与选中的虫子类型对应
     */
    private void syncStyleRadio() {
        // Maps style id 0, 1 and 2 to the blur, pixel and third-style buttons; any other id passes
        // 0, which highlights none. switchStyle needs currentInfo to be set.
        int value = currentInfo.getStyleId();
        switchStyle(value == 0x0 ? R.id.rb_blur : value == 0x1 ? R.id.rb_pixl : value == 0x2 ? R.id.rb_osd : 0);
    }

    /**
     * Only refreshes the play icon; the player itself is left to the host.
     */
    @Override
    public void onPause() {
        super.onPause();
        onPlayerPauseUI();
    }

    /**
     * Undoes what onCreateView attached: the player listener, the overlay in the container, and
     * the timeline listeners.
     */
    @Override
    public void onDestroyView() {
        playerControl.unregisterPlayerListener(playerListener);
        playerContainer.removeView(cropView);
        thumbNailLines.setSubtitleThumbNailListener(null);
        timelineScrollView.removeScrollListener(scrollListener);
        timelineScrollView.setViewTouchListener(null);
        super.onDestroyView();
    }

    /**
     * Cancels the pending thumbnail load and releases the thumbnail lines.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        thumbsLoaded = false;
        handler.removeCallbacks(loadThumbsTask);
        if (null != thumbNailLines) {
            thumbNailLines.release(true);
        }
        styles.clear();
    }


    /**
     * Scales a fractional rect to pixels in place; for example, left 0.25 with a width of 1024
     * becomes 256.
     */
    public void scaleCrop(RectF crop) {
        crop.left *= viewWidth;
        crop.top *= viewHeight;
        crop.right *= viewWidth;
        crop.bottom *= viewHeight;
    }



    private RemovewatermarkActivity activity;

    /**
     * Used only to dismiss the tips overlay; every use checks for null.
     */
    public void setActivity(RemovewatermarkActivity activity) {
        this.activity = activity;
    }


    public void setSceneManager(UpdateListener sceneManager) {
        this.sceneManager = sceneManager;
    }

    /**
     * 播放
     */
    private void playPreview() {
        // Starts the player and switches the button to the pause icon.
        playerControl.start();
        setPlayIcon(R.drawable.veliteuisdk_tool_edit_music_pause);
    }

    private void pausePlayback() {
        playerControl.pause();
        onPlayerPauseUI();
    }

    /**
     * 是否选中列表的第一项
     */
    private boolean scrollToStart = true;

    /**
     * With end equal to -1, the range is taken from the thumbnail lines; other negative values use
     * the player position; otherwise the value is the end. The thumbnail bar ends at the real end
     * when noChange is true, else 10 ms after the start.
     */
    private void updateTimeRange(int end, final boolean noChange) {
        if (currentInfo == null) {
            return;
        }
        pausePlayback();
        if (-1 == end) {
            int[] range = thumbNailLines.getSubTimeRange(currentInfo.getId());
            if (range != null) {
                currentInfo.setTimelineRange(range[0], range[1], false);
            }
        } else {
            if (end < 0) {
                end = playerControl.getCurrentPosition();
            }
            currentInfo.setEnd(end, false);
        }
        finishCurrent(false);
        int start = (int) currentInfo.getStart();
        int endLine = noChange ? (int) currentInfo.getEnd() : start + 10;
        thumbNailLines.setSubRange(currentInfo.getId(), start, endLine);
        if (containsId(currentInfo.getId())) {
            thumbNailLines.setSubText(currentInfo.getId(), "");
        } else {
            thumbNailLines.removeSub(currentInfo.getId());
        }
    }

    /**
     * Hides the overlay and stores currentInfo; with noAdd true it also clears the thumbnail
     * selection.
     */
    private void finishCurrent(boolean noAdd) {
        hideCrop();
        saveCurrent(noAdd);
        if (noAdd) {
            thumbNailLines.resetSelection();
        }
    }

    /**
     * Leaves edit mode on the entry and stores it by id; with editing true, playback resumes.
     */
    private void saveCurrent(boolean editing) {
        if (currentInfo != null) {
            currentInfo.getObject().quitEditCaptionMode(true);
            hideCrop();
            if (editing && playerControl != null) {
                playerControl.start();
            }
            upsertInfo(currentInfo);
        }
    }

    /**
     * Replaces the entry with the same id or inserts it at the front, which is why startAdd reads
     * infos.get(0).
     */
    private void upsertInfo(MOInfo info) {
        int index = indexOfId(info.getId());
        if (index > -1) {
            infos.set(index, info);
        } else {
            infos.add(0, info);
        }
    }

    private boolean containsId(int id) {
        boolean add = false;
        for (int i = 0; i < infos.size(); i++) {
            if (infos.get(i).getId() == id) {
                add = true;
                break;
            }
        }
        return add;
    }

    private int indexOfId(int id) {
        return TimeUtils.indexOfId(infos, id);
    }

    /**
     * Removes the first entry with this id from the list, the thumbnails and the preview, and
     * returns it, or null when absent. When the list becomes empty, the list is hidden and the add
     * button is stretched to full width.
     */
    private MOInfo removeInfo(int id) {
        int size = infos.size();
        MOInfo info = null;

        for (int i = 0; i < size; i++) {
            MOInfo it = infos.get(i);
            if (it.getId() == id) {
                info = infos.remove(i);
                try {
                    // Attaches the entry to the video before its effect is removed.
                    info.getObject().setVirtualVideo(virtualVideo, videoView);
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        if (info != null) {
            thumbNailLines.removeSub(info.getId());
            info.getObject().remove();
            videoView.refresh();
        }

        updateMenuVisibility();
        hideCrop();
        if (infos.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = addOsdButton.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            addOsdButton.setLayoutParams(params);
        }

        return info;
    }

    private void hideCrop() {
        cropView.setVisibility(View.GONE);
    }



    /**
     * Commits currentInfo, which must not be null, with the overlay rect. When adding, it also
     * sets its range and seeks to its start; in both cases it returns to the add layout and closes
     * the loading dialog opened by runWithLoading.
     */
    private void initCurrent(int end, boolean noAdd) {
        currentInfo.setShowRectF(cropView.getCropF());

        if (isAdding) {
            hideCrop();
            int position = (int) currentInfo.getStart();
            updateTimeRange(end, noAdd);
            videoView.refresh();
            playerControl.seekTo(position);
        } else {
            thumbNailLines.setShowCurrentFalse();
            finishCurrent(false);
            videoView.refresh();
        }
        showAddLayout();
        inSubMenu = false;

        DialogUtils.dismissLoading();
    }


    /**
     * Clamps negative times to 0, updates the label and thumbnail cursor, and scrolls the list
     * only when the row covering pos changes and the list is not already scrolling.
     */
    private void updateProgress(int pos, boolean scrolling) {
        pos = Math.max(0, pos);
        showCurrentTime(pos);
        thumbNailLines.setDuration(pos);
        int item = osdAdapter.getIndexByTime(pos);
        if (item != lastItemIndex) { // scroll
            if (!scrolling) {
                scrollToPosition(item, recyclerView);
            }
            lastItemIndex = item;
        }
    }

    private int lastItemIndex;




    /**
     * 虫子信息发生变化，更新集合
     */
    private void onCropChanged() {
        // Copies the overlay rect into the current entry and refreshes the list, keeping the
        // checked row.
        if (null != currentInfo) {
            if (null != playerControl && playerControl.isPlaying()) {
                pausePlayback();
            }

            currentInfo.setShowRectF(cropView.getCropF());
            currentInfo.getObject().quitEditCaptionMode(true);
            upsertInfo(currentInfo);
            osdAdapter.addAll(infos, osdAdapter.getChecked());

        }
    }

    /**
     * Shows a loading dialog that initCurrent dismisses at its end.
     */
    private void runWithLoading(int end, boolean noAdd) {
        DialogUtils.showLoading(mContext, R.string.veliteuisdk_isloading);
        initCurrent(end, noAdd);
    }

    /**
     * 刷新右侧移动进度
     */
    private void scrollTimeline(int position) {
        // Takes a pixel offset, not a time; callers convert with timeToPixel.
        timelineScrollView.appScrollTo(position, false);
    }

    /**
     * 通过水印类型，获取水印相关信息
     */
    public WatermarkStyles.Style styleById(int type) {
        // Finds the style whose type ordinal equals type, falling back to the first style; styles
        // must not be empty.
        WatermarkStyles.Style style = null;
        int size = styles.size();
        for (int i = 0; i < size; i++) {
            WatermarkStyles.Style s = styles.get(i);
            if (s.getType().ordinal() == type) {
                style = s;
                break;
            }
        }
        if (style == null) {
            style = styles.get(0);
        }
        return style;
    }

    /**
     * Removes the current preview effect, highlights only the button matching resId and applies
     * its style; currentInfo must be set. The strength shown is floor(value × 100), so 0.456 shows
     * 45; the third style hides the bar but keeps its space.
     */
    private void switchStyle(int resId) {
        //先去掉预览的视频
        currentInfo.getObject().remove();

        int value = (int) Math.floor(currentInfo.getValue() * 100);
        if (resId == R.id.rb_blur) {
            blurButton.setImageResource(R.drawable.veliteuisdk_qsy_bg_select);
            applyStyle(styles.get(0));
            barLayout.setVisibility(View.VISIBLE);
            strengthSeekBar.setEnabled(true);
            strengthSeekBar.setProgress(value);
            strengthText.setText(value+"");
        } else
            blurButton.setImageDrawable(null);

        if (resId == R.id.rb_pixl) {
            pixelButton.setImageResource(R.drawable.veliteuisdk_qsy_bg_select);
            applyStyle(styles.get(1));
            barLayout.setVisibility(View.VISIBLE);
            strengthSeekBar.setEnabled(true);
            strengthSeekBar.setProgress(value);
            strengthText.setText(value+"");
        } else
            pixelButton.setImageDrawable(null);

        if (resId == R.id.rb_osd) {
            osdButton.setImageResource(R.drawable.veliteuisdk_qsy_bg_select);
            applyStyle(styles.get(2));
            barLayout.setVisibility(View.INVISIBLE);
        } else
            osdButton.setImageDrawable(null);
        if(currentInfo!=null){
            currentInfo.getObject().quitEditCaptionMode(true);

        }

    }

    @Override
    public void onToolExit() {
        if (menuLayoutTool.getVisibility() == View.VISIBLE) {
            inSubMenu = false;
        }
        int re = this.onBackPressed();
        if (re == 1) {
            videoView.refresh();
            cropView.setVisibility(View.GONE);
            sceneManager.onUpdate();
        }

    }

    @Override
    public int onBackPressed() {
        if (startedFromEmpty && infos.size() == 1 && !hasChanges) {
            infos.get(0).getObject().remove();
            return 1;
        } else if (inSubMenu) {
            deleteCurrent();
            inSubMenu = false;
            osdAdapter.addAll(infos, -1);
            setBarVisible();
            updateMenuVisibility();
            isAdding = false;
            selectedId = -1;
            seekAndRefresh(playerControl.getCurrentPosition());
            return -1;
        }

        boolean noChange = CommonStyleUtils.isSame(infos, Timeline.getInstance().getMoInfosAtCursor());
        if (noChange && !hasChanges) {
            confirmCancelAll();
            return -1;
        } else {
            pausePlayback();
            confirmCancelAll();
        }
        return 0;
    }

    /**
     * Selection is refreshed before scrolling, so the overlay matches the new time.
     */
    private void seekAndRefresh(int targetTime) {
        refreshSelection(targetTime);
        seekToTime(targetTime, false);
    }

    /**
     * 编辑状态下有人误操作，需要重置选择效果
     */
    public void resetEditState() {
        // Does nothing while the edit menu is open; otherwise it leaves edit mode on the current
        // entry and clears every selection state and flag.
        if (menuLayoutTool.getVisibility() == View.VISIBLE) {
            return;
        }
        if (currentInfo != null) {
            currentInfo.getObject().quitEditCaptionMode(true);
            if (menuLayoutTool.getVisibility() == View.VISIBLE) {
                isAdding = false;
                menuLayoutTool.setVisibility(View.GONE);
                addLayoutTool.setVisibility(View.VISIBLE);
                applyStyle(styles.get(lastStyleId));
                currentInfo.getObject().quitEditCaptionMode(true);
            }
            currentInfo = null;

        }
        selectedId = -1;
        thumbNailLines.setShowCurrentFalse();
        osdAdapter.setChecked(-1);
        cropView.setVisibility(View.GONE);
        inEditMode = false;
        inSubMenu = false;
        setPlayIcon(R.drawable.veliteuisdk_tool_edit_music_play);
    }

    /**
     * 添加车子入口
     */
    private void confirmAdd() {
        // The end passed is the full video duration, converted from seconds to ms.
        runWithLoading(TimeUtils.s2ms(videoView.getDuration()), false);
        currentInfo = null;
        setBarVisible();
        updateMenuVisibility();
        osdAdapter.addAll(infos, -1);
        hasChanges = true;

        selectedId = -1;
    }

    /**
     * 新加一条水印信息 直接进入编辑模式
     */
    private void startAdd() {
        // Creates a new entry at the playhead and opens it for editing. Any entry still in
        // progress has its crop synced first, and canAddAt can refuse with a message.
        if (currentInfo != null) {
            syncCropState();
        }
        int start = playerControl.getCurrentPosition();
        boolean enabled = canAddAt(start, true);

        if (!enabled) {
            return;
        }
        isAdding = true;
        currentInfo = new MOInfo();
        try {
            currentInfo.getObject().setVirtualVideo(virtualVideo, videoView);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }

        currentInfo.setId(TimeUtils.newId());
        int minTime = 10;
        // The entry starts 10 ms before the playhead unless that would be 0 or less: a playhead at
        // 2000 gives 1990, while 5 gives 5.
        int startPos = start - minTime;
        if (startPos <= 0) {
            startPos = start;
            minTime = 10;
        }
        // Stored with an end at the full video duration, while the thumbnail bar initially spans
        // only 10 ms.
        currentInfo.setTimelineRange(startPos, TimeUtils.s2ms(videoView.getDuration()), false);
        thumbNailLines.addSub(startPos, startPos + minTime, "", currentInfo
                .getId());
        WatermarkStyles.Style style;
        if (useDefaultStyle) {
            style = styles.get(1);
            strengthSeekBar.setEnabled(false);
        } else {
            style = styles.get(2);
        }

        currentInfo.setStyleId(style.getType().ordinal());
        showEditingState();

        currentInfo.getObject().quitEditCaptionMode(true);
        videoView.refresh();

        upsertInfo(currentInfo);
        // inSubMenu is true here because showEditingState set it, so onConfirm commits the new
        // entry.
        onConfirm();

        selectInfo(infos.get(0));
        cropView.edgeIcons.get(1).setAlpha(255);
    }

    /**
     * Marks the menu as open, pauses, and puts the overlay on the current entry.
     */
    private void showEditingState() {
        inSubMenu = true;
        if (null != playerControl && playerControl.isPlaying()) {
            pausePlayback();
        }
        applyStyleToInfo(currentInfo);
    }

    /**
     * Opens the style menu for selectedId, which must be in infos; a pending entry is synced
     * first.
     */
    private void editExisting() {
        if (currentInfo != null) {
            syncCropState();
        }
        MOInfo info = infos.get(indexOfId(selectedId));
        currentInfo = info;
        showOsdMenu();
        currentInfo.getObject().quitEditCaptionMode(true);
        videoView.refresh();
        upsertInfo(currentInfo);
    }

    /**
     * 编辑已有水印
     */
    private void startEditing(MOInfo info) {
        // Makes info current, selects it in the thumbnails, attaches it to the video and shows its
        // overlay; null is ignored.
        if (info != null) {
            isAdding = false;
            currentInfo = info;
            thumbNailLines.selectSub(currentInfo.getId());
            try {
                currentInfo.getObject().setVirtualVideo(virtualVideo, videoView);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
            // Saved so that syncCropState can tell later whether the crop was moved.
            lastCrop = currentInfo.getShowRectF();
            applyStyleToInfo(currentInfo);
            updateMenuVisibility();
            currentInfo.getObject().quitEditCaptionMode(true);
            addButton.setEnabled(true);
            inEditMode = true;
        }
    }

    /**
     * Swaps the add layout for the style menu and highlights the button of the entry's style.
     */
    private void showOsdMenu() {
        inSubMenu = true;
        addLayoutTool.setVisibility(View.GONE);
        setBarVisible();
        menuLayoutTool.setVisibility(View.VISIBLE);
        applyStyleToInfo(currentInfo);

        updateMenuVisibility();
        syncStyleRadio();
    }

    private void setBarVisible() {
        if (null != mBarCallBack) {
            mBarCallBack.showBar(true);
        }
    }

    /**
     * 删除当前正在编辑的MOInfo
     */
    private void deleteCurrent() {
        // Removes the current entry from the thumbnails, the preview and infos, then refreshes the
        // selection at the timeline position.
        if (currentInfo != null) {
            thumbNailLines.removeSub(currentInfo.getId());
            currentInfo.getObject().remove();
            int index = indexOfId(currentInfo.getId());
            if (index >= 0) {
                MOInfo info = infos.remove(index);
                if (info != currentInfo) {
                    info.getObject().remove();
                }
            }
            currentInfo = null;
            videoView.refresh();
        }

        showAddLayout();

        timelineTouchListener.onActionUp();
        hideCrop();
    }


    private void showAddLayout() {
        if (menuLayoutTool.getVisibility() == View.VISIBLE) {
            menuLayoutTool.setVisibility(View.GONE);
        }
        if (addLayoutTool.getVisibility() != View.VISIBLE) {
            addLayoutTool.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The callback handles no messages; the handler is only used to post loadThumbsTask.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return false;
        }
    });

    private void confirmCancelAll() {
        // Cancel does nothing; confirm discards the session and restores backupInfos.
        DialogUtils.createAlertDialog(mContext, mContext.getString(R.string.veliteuisdk_dialog_tips), mContext.getString(R.string
                .veliteuisdk_cancel_all_changed), mContext.getString(R.string
                .veliteuisdk_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }, mContext.getString(R.string.veliteuisdk_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Removes every live effect, attaches the backup copies to the video and writes
                // them to the Timeline.
                currentInfo = null;
                for (MOInfo info : infos) {
                    info.getObject().remove();
                }

                for (MOInfo info : backupInfos) {
                    try {
                        info.getObject().setVirtualVideo(virtualVideo, videoView);
                        info.getObject().quitEditCaptionMode(true);
                    } catch (InvalidArgumentException e) {
                        e.printStackTrace();
                    }
                }
                Timeline.getInstance().setMoInfos(backupInfos);

                if (null != changeListener) {
                    changeListener.onPositionSelected(1);
                }
                exitTool(false);
                dialogInterface.dismiss();
                sceneManager.onUpdate();

            }
        }, false, null).show();
    }

    /**
     * 更新标题，控制编辑View显隐
     */
    private void updateMenuVisibility() {
        // Hides the title when entries exist and the menu is closed; otherwise it is shown when
        // the menu is open or the bottom menu is not gone.
        if (infos.size() > 0 && !inSubMenu) {
            timeBar.setVisibility(View.GONE);
        } else {
            timeBar.setVisibility(inSubMenu || !bGoneMenu ? View.VISIBLE :
                    View.GONE);
            if (!bGoneMenu) {
                setViewVisibility(R.id.tmpBar, true);
            }
        }
    }

    /**
     * With applyEdit true, it commits the current entry and calls onSure. With false, it copies
     * the backups back into the live entries by index and calls onCancel; only positions present
     * in both lists are copied.
     */
    private void exitTool(boolean applyEdit) {
        if (null != changeListener) {
            if (applyEdit) {
                finishCurrent(true);
                if (null != currentInfo) {
                    currentInfo.getObject().quitEditCaptionMode(true);
                }
                playerControl.onSure();
            } else {
                playerControl.onCancel();
            }
        } else {
            hasChanges = false;
            if (applyEdit) {
                finishCurrent(true);
                if (null != currentInfo) {
                    currentInfo.getObject().quitEditCaptionMode(true);
                }
                playerControl.onSure();
            } else {
                hideCrop();
                if (null != currentInfo) {
                    currentInfo.getObject().quitEditCaptionMode(false);
                }
                //历史数据还原
                int size = infos.size();
                for (int i = 0; i < size; i++) {
                    if (i < backupInfos.size()) {
                        MOInfo info = infos.get(i);
                        info.set(backupInfos.get(i));
                    }
                }
                playerControl.onCancel();
            }

            if (null != thumbNailLines) {
                thumbNailLines.recycleBitmaps();
            }
            thumbsLoaded = false;

            resetEditState();
        }
    }


    @Override
    public void onConfirm() {
        if (inSubMenu) {
            runWithLoading(TimeUtils.s2ms(videoView.getDuration()), false);
            if (isAdding) {
                thumbNailLines.selectSub(currentInfo.getId());
                long start = currentInfo.getStart();
                long end = currentInfo.getEnd();
                thumbNailLines.updateSubRange(currentInfo.getId(), start, end);
                addButton.setEnabled(true);
                // The end is converted from ms to seconds, because finishEdit converts back; 8000
                // becomes 8.0.
                finishEdit(end / 1000.0f);
            } else {
                currentInfo = null;
                setBarVisible();
                updateMenuVisibility();
                osdAdapter.addAll(infos, -1);

            }

            hasChanges = true;
        } else {
            if (currentInfo != null) {
                syncCropState();
                currentInfo = null;
            }
            cropView.setVisibility(View.GONE);
            exitTool(true);
            Timeline.getInstance().setMoInfos(infos);
            sceneManager.onUpdate();
        }
        selectedId = -1;
    }

    public void setPlayIcon(int res) {
        if (null != playerStateIcon) {
            playerStateIcon.setImageResource(res);
        }
    }

    @Override
    public void onPlayerPauseUI() {
        setPlayIcon(R.drawable.veliteuisdk_tool_edit_music_play);
    }

    /**
     * 底部预览线开始或结束时间更新，需要对标题栏以及编辑状态进行后续有改动
     */
    private void finishEdit(float time) {
        // Ends an add or edit. The end is set only while adding, and an entry whose start is not
        // before its end is removed from the thumbnails. The list is then shown and the add button
        // shrunk, reversing what removeInfo does when the list empties.
        if (currentInfo != null) {
            pausePlayback();
            if (isAdding) {
                currentInfo.setEnd(TimeUtils.s2ms(time));
            }
            if (currentInfo.getStart() < currentInfo.getEnd()) {
                thumbNailLines.updateSubRange(currentInfo.getId(), currentInfo.getStart(), currentInfo.getEnd());
                upsertInfo(currentInfo);
            } else {
                thumbNailLines.removeSub(currentInfo.getId());
            }
            updateMenuVisibility();
            osdAdapter.addAll(infos, -1);
            currentInfo = null;
        }
        isAdding = false;
        cropView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = addOsdButton.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        addOsdButton.setLayoutParams(params);
        setBarVisible();
    }

    /**
     * Applies the style of the entry's style id. A positive-size show rect is kept and only the
     * type changes; otherwise the style's default rect is set on the object. A copy of the rect is
     * scaled to pixels for the overlay, so neither source rect changes.
     */
    public void applyStyleToInfo(MOInfo info) {
        WatermarkStyles.Style style = styleById(info.getStyleId());
        RectF crop = info.getShowRectF();
        boolean hasCrop = crop.width() > 0 && crop.height() > 0;
        crop = hasCrop ? new RectF(crop) : new RectF(style.getRect());
        if (hasCrop) {
            try {
                info.getObject().setMOType(style.getType());
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        } else {
            try {
                info.getObject().setMORectF(style.getType(), style.getRect());
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }

        scaleCrop(crop);
        cropView.setCropRect(crop, new RectF(0, 0, viewWidth, viewHeight), 0);
        cropView.setVisibility(View.VISIBLE);

        // Row 0 is checked while scrollToStart is true; otherwise the entry's own row is checked.
        if (scrollToStart) {
            osdAdapter.setChecked(0);
        } else {
            osdAdapter.setChecked(indexOfId(info.getId()));
        }
    }

    /**
     * When set is true, calls playPreview if the player reports playing and pausePlayback
     * otherwise; false does nothing.
     */
    public void togglePlayback(boolean set) {
        if (set) {
            if (playerControl.isPlaying()) {
                playPreview();
            } else {
                pausePlayback();
            }
        }
    }

    private EditorHost.PlayerListener playerListener = new EditorHost.PlayerListener() {
        @Override
        public void onPrepared() {
            if (null != playerControl) {
                playerControl.onPlayerPrepared();
            }
        }

        @Override
        public void onPositionChanged(int currentPosition, int duration) {
            // Every player tick moves the overlay and timeline; while adding, the new bar
            // stretches to the playhead once the playhead passes the start.
            seekAndRefresh(currentPosition);
            if (isAdding && currentInfo != null && currentInfo.getStart() <
                    currentPosition) {
                thumbNailLines.updateSubRange(currentInfo.getId(), currentInfo.getStart(),
                        currentPosition);
            }
        }

        @Override
        public void onCompleted() {
            // Playback is rewound only while isRunning is true.
            if (isRunning) {
                restartPlayback();
            }
        }
    };

    /**
     * 保存当前的集合状态 编辑前
     */
    private void snapshotInfos(ArrayList<MOInfo> values) {
        // Replaces the snapshot with copies made by copy(), so later edits to the live entries
        // leave it intact.
        editSnapshot.clear();
        for (int i = 0; i < values.size(); i++) {
            MOInfo info = values.get(i);
            MOInfo temp = info.copy();
            editSnapshot.add(temp);
        }
    }

    /**
     * 编辑取消操作，还原到集合编辑前
     */
    private void restoreSnapshot(boolean isAdd) {

        // Compares each live entry with the snapshot entry at the same index by signature. A
        // differing one has its effect removed and is replaced by the snapshot copy, whose style
        // and crop are then reapplied; editSnapshot must be at least as long as infos.
        for (int i = 0; i < infos.size(); i++) {
            String liveSignature = infoSignature(infos.get(i));
            String snapshotSignature = infoSignature(editSnapshot.get(i));
            if (!liveSignature.equals(snapshotSignature)) {
                MOInfo temp = infos.get(i);
                temp.getObject().remove();
                infos.set(i, editSnapshot.get(i));
                MOInfo currentInfo = editSnapshot.get(i);
                RectF crop = editSnapshot.get(i).getShowRectF();
                // The style is taken by list index equal to the stored style id.
                restoreStyle(styles.get(currentInfo.getStyleId()), crop, currentInfo);
            }
        }
        cropView.edgeIcons.get(1).setAlpha(255);
        isAdding = false;
        cropView.setVisibility(View.GONE);
        menuLayoutTool.setVisibility(View.GONE);
        addLayoutTool.setVisibility(View.VISIBLE);
        videoView.refresh();

        if (!isAdd) {
            // Reselects lastId, which must still be in infos.
            MOInfo info = infos.get(indexOfId(lastId));
            selectInfo(info);
        }
    }

    /**
     * 将mosaic数据生成键值对
     */
    private String infoSignature(MOInfo info) {
        // Two entries count as equal when the text between the mType and isApplyEd keys matches:
        // the hash code before it and the applied flag after it are left out.
        String json = info.getObject().toString();
        return EmojiUtils.substringBetween(json, "mType", "isApplyEd");
    }

    /**
     * 取消编辑 还原里面的数据
     */
    private void restoreStyle(WatermarkStyles.Style style, RectF crop, MOInfo info) {
        // Writes the style ordinal and crop back onto the entry and refreshes the list; a null
        // style or entry is ignored.
        if (info == null || style == null) {
            return;
        }
        info.setStyleId(style.getType().ordinal());
        info.setShowRectF(crop);
        info.getObject().quitEditCaptionMode(true);
        osdAdapter.addAll(infos, osdAdapter.getChecked());
    }

    /**
     * 同步 虫子面板保留数据
     */
    private void syncCropState() {
        // If the thumbnails still hold a range for the entry, the overlay rect is stored only when
        // it moved since startEditing. Without a range, the add state is dropped and currentInfo
        // cleared.
        int[] range = thumbNailLines.getSubTimeRange(currentInfo.getId());
        if (range != null) {
            RectF cropF1 = cropView.getCropF();
            if (null != cropF1 && null != lastCrop && !cropF1.equals(lastCrop)) {
                currentInfo.setShowRectF(new RectF(cropF1));
            }
            lastCrop = null;
        } else {
            isAdding = false;
            setBarVisible();
            thumbNailLines.setShowCurrentFalse();
            currentInfo = null;
        }

    }

    public void setUseDefaultStyle(boolean defaultStyle) {
        this.useDefaultStyle = defaultStyle;
    }

    /**
     * 虫子是否可以加入
     */
    private boolean canAddAt(int pos, boolean showToast) {
        // With a duration of 60000 and zero offsets, maxTime is 59990 and the margin is min(2999,
        // 500) = 500. A playhead after 59490 gets the between message, and one after 59990 gets
        // the end message; negative positions are treated as 0.
        boolean enabled = true;
        pos = Math.max(pos, 0);
        int startOffset = Timeline.getInstance().getTimelineStart();
        if (pos < startOffset) {
            if (showToast) {
                onToast(R.string.veliteuisdk_addeosd_video_head_failed);
            }
            enabled = false;
        } else {
            int endOffset = Timeline.getInstance().getTimelineEnd();
            int maxTime = playerControl.getDuration() - 10 - endOffset - startOffset;

            if (pos > maxTime) {
                if (showToast) {
                    onToast(R.string.veliteuisdk_addosd_video_end_failed);
                }
                enabled = false;
            } else {
                int min = Math.min(maxTime / 20, 500);
                if (pos > maxTime + startOffset - min) {
                    if (showToast) {
                        onToast(R.string.veliteuisdk_addosd_video_between_failed);
                    }
                    enabled = false;
                }
            }
        }

        return enabled;
    }

    /**
     * Sets the style on currentInfo, keeps the overlay rect unless it is empty, and re-applies it.
     */
    private void applyStyle(WatermarkStyles.Style style) {
        if (currentInfo == null || style == null) {
            return;
        }

        currentInfo.setStyleId(style.getType().ordinal());
        RectF crop = cropView.getCropF();
        if (!crop.isEmpty()) {
            currentInfo.setShowRectF(crop);
        }
        applyStyleToInfo(currentInfo);
    }

    /**
     * The live list holds the Timeline's own objects with their change flags reset; with
     * resetChange true, backupInfos gets independent copies of them.
     */
    private void reloadInfos(boolean resetChange) {
        if (resetChange) {
            backupInfos.clear();
        }
        ArrayList<MOInfo> cursorInfos = Timeline.getInstance().getMoInfosAtCursor();
        infos.clear();
        for (int i = 0, size = cursorInfos.size(); i < size; i++) {
            MOInfo info = cursorInfos.get(i);
            info.resetChanged();
            infos.add(info);
            if (resetChange) {
                backupInfos.add(info.copy());
            }
        }
    }

    private int iconForStyle(int value) {
        // Mosaic maps to the mask icon, blur to its icon, and any other type to the third icon; a
        // null style also gets the mask icon.
        WatermarkStyles.Style style = styleById(value);
        int resId;
        if (style != null) {
            if (style.getType() == DewatermarkObject.Type.mosaic) {
                resId = R.drawable.veliteuisdk_icon_mask;
            } else if (style.getType() == DewatermarkObject.Type.blur) {
                resId = R.drawable.veliteuisdk_icon_ls;
            } else {
                resId = R.drawable.veliteuisdk_icon_qushuiyin;
            }
        } else {
            resId = R.drawable.veliteuisdk_icon_mask;
        }
        return resId;
    }

    /**
     * 重新定位TimeLine缩略图位置(溢出屏幕的情况)
     */
    private void fixThumbNailPosition() {
        // Offsets the thumbnails by half the screen width minus a 73 dp margin, so that time 0
        // lines up with the playhead.
        int mHalfScreen = CoreUtils.getMetrics().widthPixels / 2 - (int) getResources
                ().getDimension(R.dimen.dp_73);
        OSDfixThumbNail(mHalfScreen, thumbNailLines, totalDuration,
                timelineScrollView);
    }

    /**
     * Refreshes the title and list, then starts an add at once, so the tool opens with a new entry
     * in edit mode.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        updateMenuVisibility();
        osdAdapter.addAll(infos, -1);
        startAdd();
    }

}
