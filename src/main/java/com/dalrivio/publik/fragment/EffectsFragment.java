/*
 * Runs the special-effects editing screen of a video editor. It loads effect categories and items
 * through SortListModel, previews a picked effect over the playing video, and places confirmed
 * effects on a thumbnail strip whose horizontal scroll offset stands for the playback time. Placed
 * effects are kept in two parallel forms that must stay in step: timelineItems, with times in
 * seconds and drawn as subs on thumbNailLines, and effectInfos, which editorCallback renders;
 * rebuildEffectList regenerates effectInfos from timelineItems plus timeEffectState. Player
 * progress, strip scrolling and touches all feed seekTo, updateTimeDisplay and
 * updateSelectedEffect, which move the strip and reselect the effect under the playhead. A Handler
 * defers list refreshes, preview pauses and post-delete cleanup, and flags such as
 * isSeekingLocked, isTimelineSyncEnabled, isAdjusting and lastEffectHash decide which of these
 * paths may act at a given moment.
 */
package com.dalrivio.publik.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.EffectType;
import com.alvaza.utils.MiscUtils;
import com.dalrivio.api.manager.ChangeLanguageHelper;
import com.dalrivio.publik.R;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.adapter.EffectsAdapter;
import com.dalrivio.publik.adapter.EffectsDataAdapter;
import com.dalrivio.publik.adapter.SortAdapter;
import com.dalrivio.publik.cache.EffectRepository;
import com.dalrivio.publik.filtersort.EffectHelper;
import com.dalrivio.publik.filtersort.SortListModel;
import com.dalrivio.publik.layoutmanager.WrapContentLinearLayoutManager;
import com.dalrivio.publik.listener.EffectEditorCallback;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.model.EffectsTag;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.model.EffectTimeState;
import com.dalrivio.publik.model.EffectData;
import com.dalrivio.publik.model.TimelineEffect;
import com.dalrivio.publik.ui.ParallaxRecyclerView;
import com.dalrivio.publik.ui.SubInfo;
import com.dalrivio.publik.ui.SubtitleThumbNailListener;
import com.dalrivio.publik.ui.edit.ThumbNailLines;
import com.dalrivio.publik.utils.ScrollSyncHandler;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.EffectManager;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.widgets.TimelineHorizontalScrollView;
import com.dalrivio.publik.widgets.TimelineTouchListener;
import com.dalrivio.publik.widgets.TimelineScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * onAttach casts the context to EffectEditorCallback and the activity to SceneProvider, so the
 * host must implement both; the playback calls throughout also expect the activity to be an
 * EditorHost.
 */
public class EffectsFragment extends BaseFragment
{

    /**
     * menuLayout, which holds the edit, add and delete buttons for placed effects, and addLayout,
     * the picker for new effects, are shown one at a time; onBackPressed reads their visibility to
     * decide what back should do.
     */
    private LinearLayout menuLayout;
    private LinearLayout addLayout;
    private TimelineHorizontalScrollView timelineScroll;
    private ThumbNailLines thumbNailLines;
    private ImageView playStateButton;
    private LinearLayout timeLayout;
    private TextView addProgressText;
    private TextView totalDurationText;
    private ImageView fastStartButton;
    private ImageView fastEndButton;
    private ExtButton editItemButton;
    private ExtButton addItemButton;
    private ExtButton deleteItemButton;
    private ExtButton copyItemButton;
    private RecyclerView effectRecycler;

    /**
     * sortAdapter lists the effect categories, and effectDataAdapter lists the items of the
     * selected category, backed by effectItems.
     */
    private SortAdapter sortAdapter;
    private EffectsDataAdapter effectDataAdapter;
    /**
     * Holds at most one time-based effect (slow, repeat or reverse) as a type plus a start and end
     * in seconds; EffectType.NONE means there is none, and rebuildEffectList folds it into
     * effectInfos.
     */
    private EffectTimeState timeEffectState;
    /**
     * Lists the effects already placed; its positions are what selectedIndex and editingIndex
     * refer to.
     */
    private EffectsAdapter effectAdapter;
    private String typeUrl;
    private String paramUrl;
    private SortListModel effectLoader;
    private EditorHost player;
    private SceneProvider sceneProvider;
    /**
     * Items of the category currently shown in the picker, indexed by selectedDataIndex; each load
     * or category switch replaces the whole list.
     */
    private ArrayList<EffectData> effectItems;
    private ScrollSyncHandler effectSnapHelper;

    /**
     * Video length in milliseconds, taken from the player; timeToPixel divides by it.
     */
    private int videoDuration;

    /**
     * Placed effects other than time effects, with start and end in seconds. A TimelineEffect id
     * equals the nId of the matching EffectsTag and the sub id on thumbNailLines, and the delete,
     * edit and drag paths match the three by that id.
     */
    private ArrayList<TimelineEffect> timelineItems = new ArrayList<>();
    /**
     * The list handed to editorCallback.setEffects. It starts as the host's own list from
     * loadTimeEffects, and rebuildEffectList later replaces it with a newly built one.
     */
    private ArrayList<EffectInfo> effectInfos;

    /**
     * Playback position in milliseconds captured when the picker opens; the preview and the
     * confirm step both use it as the start of the effect.
     */
    private int currentTime;

    /**
     * The effect picked in the placed-effects list for operation. While it is non-null, play, back
     * and the right button call confirmEffectEdit to finish it.
     */
    private TimelineEffect activeEffect;

    /**
     * Copy of effectInfos taken on load; comparing against it tells whether anything changed
     * during this screen.
     */
    private ArrayList<EffectInfo> originalEffects = new ArrayList<>();

    private EffectEditorCallback editorCallback;
    /**
     * selectedIndex points into the placed effects, and selectedDataIndex into effectItems in the
     * picker; -1 means nothing is selected.
     */
    private int selectedIndex = -1;
    private int selectedDataIndex = -1;
    /**
     * When true, seekTo stretches activeEffect's sub to the playhead, and confirmEffectEdit writes
     * the playhead (or the video end) as its end time.
     */
    private boolean isAdjusting = false;

    private RecyclerView sortRecycler;
    private boolean showTimeEffects = true;

    private ArrayList<ISortApi> sortItems = new ArrayList<>();
    /**
     * When set, the next onPrepared rebuilds the strip through setupTimeline and clears the flag.
     */
    private boolean pendingPlayResume = false;

    private String defaultSortName = null;
    /**
     * Set by any picker click and cleared on confirm or discard; decides whether cancel asks
     * before it closes the picker.
     */
    private boolean hasPendingChange = false;
    private ParallaxRecyclerView dataRecycler;
    private EffectHelper effectHelper = new EffectHelper();
    /**
     * When positive, the next programmatic scroll end seeks here instead of to the scroll
     * progress, then resets to 0.
     */
    private int pendingSeekPosition = 0;
    /**
     * In seconds. Above -1, the delayed removal message moves every later effect 3 s earlier; -1
     * turns that shift off.
     */
    private float pendingStartTime = -1;
    /**
     * hashCode of the effect that updateSelectedEffect last selected, so repeated progress ticks
     * over the same effect don't reselect it; -1 forces the next lookup to reselect.
     */
    private int lastEffectHash = -1;

    /**
     * Maps milliseconds to a strip offset in proportion to thumb width over video length. With a
     * width of 3000 px, a duration of 60000 ms and a time of 15000 ms, the result is 15000 × 0.05
     * = 750 px; before the strip view is bound it gives 0.
     */
    private int timeToPixel(long timeMs)
    {
        if (thumbNailLines != null)
            return (int) (timeMs * (thumbNailLines.getThumbWidth() / videoDuration));

        return 0;
    }

    /**
     * Set by the edit button. The confirm step then removes the effect at editingIndex and places
     * its replacement at the old start time.
     */
    private boolean isEditingExisting = false;
    private int editingIndex = -1;
    /**
     * Copy of the host's effects taken when edit or add is pressed; the discard dialog restores
     * effectInfos from it.
     */
    private ArrayList<EffectInfo> savedEffects = new ArrayList<>();

    public EffectsFragment()
    {
    }

    /**
     * The two URL arguments are read back in onAttach, where a blank type URL becomes null.
     */
    public static EffectsFragment newInstance(String typeUrl, String paramUrl, boolean mGoneBottomMenu,
                                              boolean mSmallFunction)
    {
        Bundle args = new Bundle();
        args.putString("param_type_url", typeUrl);
        args.putString("param_url", paramUrl);
        args.putBoolean("param_gone_bottom_menu", mGoneBottomMenu);
        args.putBoolean("Small_function", mSmallFunction);
        EffectsFragment fragment = new EffectsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Linear search by URL that returns the first match, or null when the list is null or has no
     * match; each item's URL must be non-null because equals is called on it.
     */
    private EffectData findEffectData(List<EffectData> dataList, String assetPath)
    {
        if (dataList != null)
        {
            int len = dataList.size();
            EffectData data;
            for (int i = 0; i < len; i++)
            {
                data = dataList.get(i);
                if (data.getUrl().equals(assetPath))
                    return data;
            }
        }
        return null;
    }

    private boolean isSeeking = false;

    /**
     * Pushes the whole effectInfos list to the placed-effects adapter with index as its selection;
     * -1 selects nothing.
     */
    private void setEffectIndex(int index)
    {
        effectAdapter.setEffects(effectInfos, index);
    }

    /**
     * Runs on every position change to select the effect that covers time. While a strip item is
     * being dragged, isSeekingLocked skips all of this so the drag isn't overridden.
     */
    private void updateSelectedEffect(int time, int timelineIndex)
    {
        if (isSeekingLocked)
            return;

        // Outside the allowed range, the add button is disabled only while it reads as "add
        // effect"; isAddButtonBlocked holds that rule.
        addItemButton.setEnabled(!isAddButtonBlocked(time));
        EffectInfo effectInfo = TimeUtils.findEffect(effectAdapter.getEffects(), time, timelineIndex);
        if (effectInfo != null)
        {

            // Selection, sub highlight and move mode are only refreshed when the effect under the
            // playhead changes, which keeps playback ticks cheap.
            if (effectInfo.hashCode() != lastEffectHash)
            {
                effectAdapter.selectEffect(effectInfo);

                EffectsTag tag = (EffectsTag) effectInfo.getTag();
                selectedIndex = tag.getIndex();
                thumbNailLines.editSub(tag.getNId());
                updateTimelineType(effectInfo, tag);
            }
            lastEffectHash = effectInfo.hashCode();
            editItemButton.setEnabled(true);
            deleteItemButton.setEnabled(true);

        }
        else
        {

            // No effect covers time, so the selection is dropped and the edit and delete buttons
            // are disabled.
            lastEffectHash = -1;
            selectedIndex = -1;
            clearEffectUI();
        }
    }

    /**
     * Time effects and the two tag types checked here are locked in place on the strip; every
     * other effect may be dragged. Both branches keep the whole-strip overlay on.
     */
    private void updateTimelineType(EffectInfo effectInfo, EffectsTag tag)
    {

        if (effectInfo.getEffectType() == EffectType.SLOW
                || effectInfo.getEffectType() == EffectType.REPEAT
                || effectInfo.getEffectType() == EffectType.REVERSE
                || "定格".equals(tag.getEffectType()) || "转场".equals(tag.getEffectType()))
        {
            thumbNailLines.setMoveItem(false);
            thumbNailLines.setNeedOverall(true);
        }
        else
        {
            thumbNailLines.setMoveItem(true);
            thumbNailLines.setNeedOverall(true);
        }
    }

    private final int msgLoadEffects = 1565;
    private final int msgRefreshEffects = 1566;
    private final int msgPlayEffect = 1567;
    private final int msgRemoveEffect = 1568;
    private final int msgRefreshThumbs = 1569;
    /**
     * Main-thread handler. Senders remove a pending message of the same kind before sending, so
     * only the latest request runs.
     */
    private Handler handler = new Handler(new Handler.Callback()
    {

        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case msgLoadEffects:
                    // Loaded items are ignored until the picker adapter exists; an empty list
                    // leaves the previous effectItems shown as they were.
                    if (effectDataAdapter != null && msg.obj instanceof List)
                    {
                        effectItems = (ArrayList<EffectData>) msg.obj;
                        if (effectItems.size() > 0)
                        {
                            mergeEffectData();
                        }
                    }
                    break;

                case msgRefreshEffects:
                    // The list has changed, so both selection indices would point at the wrong
                    // items and are reset to -1.
                    effectDataAdapter.setData(effectItems, -1);
                    dataRecycler.scrollToPosition(0);
                    selectedIndex = -1;
                    selectedDataIndex = -1;
                    break;
                case msgPlayEffect:

                    // Sent with a delay by applyPendingEffect to end a timed preview.
                    pausePlayback();
                    break;
                case msgRemoveEffect:

                    // Example: with pendingStartTime 10 s, an item running 12–15 s becomes 9–12 s,
                    // while an item starting at or before 10 s stays put. effectInfos is rebuilt
                    // and sent after each shifted item.
                    if (pendingStartTime > -1)
                    {
                        for (int loop = 0; loop < timelineItems.size(); loop++)
                        {
                            TimelineEffect subItem = timelineItems.get(loop);

                            if (pendingStartTime < subItem.getStartTime())
                            {
                                subItem = timelineItems.get(loop);
                                float newStart = subItem.getStartTime() - 3;
                                float newEnd = subItem.getEndTime() - 3;
                                subItem.setStartTime(newStart);
                                subItem.setEndTime(newEnd);

                                rebuildEffectList();
                                editorCallback.setEffects(effectInfos);
                            }
                        }
                    }

                    activeEffect = null;

                    refreshAfterChange();
                    break;

                case msgRefreshThumbs:
                    // Sent one second after an effect is confirmed, so the strip can reload its
                    // scene thumbnails.
                    thumbNailLines.setSceneList(sceneProvider.getScenes());
                    if (isSmallFunction)
                    {
                        thumbNailLines.reloadThumbs();
                    }
                    thumbNailLines.postInvalidate();
                    break;
            }
            return false;
        }
    });
    /**
     * Keeps the strip and the selection in step with the player.
     */
    private EditorHost.PlayerListener playerListener = new EditorHost.PlayerListener()
    {

        @Override
        public void onCompleted()
        {
            // At the end of playback the strip jumps to its end. If the add button reads
            // "complete", playback also rewinds to 0 and the active effect is finalized.
            isSeeking = true;
            onSeekStart();

            if (addItemButton.getText().toString().equals(mContext.getString(R.string.complete)))
            {
                player.seekTo(0);
                seekAndRefresh(0);

                confirmEffectEdit();
            }
        }

        @Override
        public void onProgress(int startTime, int endTime)
        {
            // Each tick moves the strip to the new position. An effect picked from the list (not
            // being adjusted) is finalized once playback runs.
            isSeeking = false;
            seekAndRefresh(startTime);
            if (!isAdjusting && activeEffect != null && player.isPlaying())
            {
                confirmEffectEdit();
            }
        }

        @Override
        public void onPrepared()
        {
            isSeeking = false;
            if (pendingPlayResume)
            {
                setupTimeline();
                pendingPlayResume = false;
            }
        }
    };

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // mContext and the host interfaces must be set here, before onCreateView, because view
        // setup calls the player and editorCallback straight away.
        mContext = getContext();
        editorCallback = (EffectEditorCallback) context;
        sceneProvider = (SceneProvider) getActivity();
        if (getActivity() instanceof EditorHost)
            player = (EditorHost) getActivity();
        Bundle args = getArguments();
        String typeUrl = args.getString("param_type_url");
        this.typeUrl = TextUtils.isEmpty(typeUrl) ? null : typeUrl.trim();
        paramUrl = args.getString("param_url");

        // The sort name of time effects comes from resources and is later compared with item types
        // to tell time effects from filter effects.
        effectHelper.loadResources(getResources());
        defaultSortName = effectHelper.getTimeSortName();
    }

    @Override
    public int onBackPressed()
    {
        // Back inside the picker goes through confirmExitEdit, which may show the discard dialog.
        if (addLayout.getVisibility() == View.VISIBLE)
            return confirmExitEdit();

        if (menuLayout.getVisibility() == View.VISIBLE)
        {
            // With changes, back commits them (finishing an active effect first) and returns -2;
            // with no changes it returns -3. The caller gets a distinct code for each case.
            if (!isSameEffectList(effectInfos, originalEffects))
            {
                if (activeEffect != null)
                    confirmEffectEdit();
                else
                {
                    editorCallback.updateEffects(effectInfos);
                    player.seekTo(player.getCurrentPosition());
                }
                return -2;
            }
            else
                return -3;
        }
        return super.onBackPressed();
    }

    private int lastScrollIndex;
    private TimelineScrollListener scrollListener = new TimelineScrollListener()
    {
        // Until the first scroll has ended, enableScrollListener is false and the position comes
        // from the player instead of the scroll view.
        private int currentProgress()
        {
            return enableScrollListener ? timelineScroll.getProgress() : player.getCurrentPosition();
        }

        @Override
        public void onScrollBegin(View view, int oldScrollX, int scrollX, boolean userInteraction)
        {
            // Only programmatic scrolls, or user drags while the strip is draggable and playback
            // is paused, move the player; a user scroll during playback is not turned into a seek.
            if (!userInteraction || (thumbNailLines.isDraggable() && !player.isPlaying()))
            {
                int progress = currentProgress();
                pausePlayback();
                setPlaybackPosition(progress);
                player.seekTo(progress);
                updateSelection(progress);
            }
        }

        @Override
        public void onScrollProgress(View view, int oldScrollX, int scrollX, boolean userInteraction)
        {
            if (!userInteraction || (thumbNailLines.isDraggable() && !player.isPlaying()))
            {
                int progress = currentProgress();

                // The position is clamped to the video, e.g. 60400 ms in a 60000 ms video becomes
                // 60000, and -20 becomes 0.
                int safeProgress = Math.max(0, Math.min(player.getDuration(), progress));
                player.seekTo(safeProgress);
                setPlaybackPosition(safeProgress);
                updateSelection(safeProgress);
            }
        }

        @Override
        public void onScrollEnd(View view, int oldScrollX, int scrollX, boolean userInteraction)
        {
            if (!userInteraction)
            {
                int progress = currentProgress();

                int safeProgress = Math.max(0, Math.min(player.getDuration(), progress));
                // A one-shot target set elsewhere overrides the scroll progress, then resets to 0
                // so later scrolls behave normally.
                if (pendingSeekPosition > 0)
                {
                    safeProgress = pendingSeekPosition;
                    pendingSeekPosition = 0;
                }

                player.seekTo(safeProgress);
                setPlaybackPosition(safeProgress);
                updateSelection(safeProgress);
            }
            if (!enableScrollListener)
                enableScrollListener = true;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        // Stays false until the first scroll ends, so the initial pre-scroll is read from the
        // player position.
        enableScrollListener = false;

        // 0 rather than -1, so a lookup right after creation can still select an effect;
        // onViewCreated later resets it to -1.
        lastEffectHash = 0;

        mRoot = inflater.inflate(R.layout.vepub_fragment_effects, container, false);

        TAG = "EffectsFragment";

        initViews();
        initEffectPanel();
        pausePlayback();

        // The strip is pre-scrolled to where the player already is, so the screen opens on the
        // current frame.
        currentTime = player.getCurrentPosition();
        timelineScroll.setPreScrollX(timeToPixel(currentTime));
        updateTimeDisplay(currentTime, false);

        return mRoot;
    }

    /**
     * Mode 0 is the idle list, 1 has a placed effect selected, 2 opens the picker and 3 is the
     * list with edit enabled. The bar menu is only enabled in mode 0, so the host can't switch
     * tools in the middle of an edit.
     */
    private void setMenuMode(int mode)
    {

        if (mode == 0)

        {

            if (mBarCallBack != null)
            {
                mBarCallBack.setMenuEnabled(true);
            }

            editItemButton.setEnabled(false);
            addItemButton.setVisibility(View.VISIBLE);
            deleteItemButton.setEnabled(false);

            menuLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);

            addItemButton.setText(getText(R.string.add_effect));
        }
        else if (mode == 1) // 操作

        {
            if (mBarCallBack != null)

            {
                mBarCallBack.setMenuEnabled(false);
            }

            editItemButton.setEnabled(false);
            addItemButton.setVisibility(View.VISIBLE);
            deleteItemButton.setEnabled(true);

            menuLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);

        }
        else if (mode == 2) // 添加

        {

            if (mBarCallBack != null)
            {
                mBarCallBack.setMenuEnabled(false);
            }

            // Mode 2 opens the picker only at a position where an effect may start; otherwise a
            // toast explains why and the panels stay as they were.
            if (!isValidEffectPosition(currentTime, true))
            {
                return;
            }

            editItemButton.setEnabled(true);
            addItemButton.setVisibility(View.VISIBLE);
            deleteItemButton.setEnabled(false);

            menuLayout.setVisibility(View.GONE);
            addLayout.setVisibility(View.VISIBLE);
        }
        else if (mode == 3)

        {
            if (mBarCallBack != null)
            {
                mBarCallBack.setMenuEnabled(false);
            }

            editItemButton.setEnabled(true);
            addItemButton.setVisibility(View.VISIBLE);
            deleteItemButton.setEnabled(false);

            menuLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
        }
    }

    /**
     * While an effect is being adjusted, its sub on the strip is stretched from its start to time;
     * time 0 is skipped so a rewind doesn't collapse it.
     */
    private void seekTo(int time, boolean fromUser)
    {
        if (activeEffect != null && isAdjusting && time != 0)
        {
            thumbNailLines.applySubTime(activeEffect.getFilterId(),

                TimeUtils.toMs(activeEffect.getStartTime()), time);
        }

        scrollTimeline(timeToPixel(time));
        updateTimeDisplay(time, fromUser);
    }

    private void initViews()
    {
        // These lookups must finish before initEffectPanel and the listeners below use any of
        // these views.
        menuLayout = $(R.id.ll_menu);
        addLayout = $(R.id.ll_add);
        effectRecycler = $(R.id.recyclerView);

        timeLayout = $(R.id.llTime);
        addProgressText = $(R.id.tvAddProgress);
        totalDurationText = $(R.id.tv_total_duration);
        fastStartButton = $(R.id.btn_fast_start);
        fastEndButton = $(R.id.btn_fast_end);
        timelineScroll = $(R.id.priview_subtitle_line);
        thumbNailLines = $(R.id.subline_view);
        playStateButton = $(R.id.ivPlayerState);

        editItemButton = $(R.id.btn_edit_item);
        addItemButton = $(R.id.btn_add_item);

        Drawable draw = ContextCompat.getDrawable(mContext, R.drawable.vepub_ic_effect);
        draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight()); //必须设置图片大小，否则不显示
        addItemButton.setCompoundDrawables(null, draw, null, null);

        deleteItemButton = $(R.id.btn_del_item);
        copyItemButton = $(R.id.btn_copy_item);
        copyItemButton.setEnabled(false);
        sortRecycler = $(R.id.rv_sort);
        dataRecycler = $(R.id.rv_data);

        timelineScroll.addScrollListener(scrollListener);
        timelineScroll.setViewTouchListener(touchListener);
        thumbNailLines.setScrollView(timelineScroll);
        thumbNailLines.setCantouch(true);
        thumbNailLines.setMoveItem(true);
        thumbNailLines.setEnableRepeat(true);
        thumbNailLines.setNeedOverall(true);
        // The strip reports item drags here. startMs and endMs hold the latest range of the
        // dragged sub in milliseconds, and lastStart its previous start, which gives the drag
        // direction.
        thumbNailLines.setSubtitleThumbNailListener(new SubtitleThumbNailListener()
        {
            int subIndex, startMs, endMs, lastStart;
            boolean scrolling, pending = false;

            @Override
            public void onTouchEnd()
            {
                timeLayout.setVisibility(View.VISIBLE);
                // Releasing the item unlocks selection updates that onSubChanging had locked.
                isSeekingLocked = false;

                if (scrolling)
                {
                    // After a whole-item drag the player follows the strip position and the
                    // direction arrows are hidden.
                    player.seekTo(timelineScroll.getProgress());
                    $(R.id.arrow_left).setVisibility(View.GONE);
                    $(R.id.arrow_right).setVisibility(View.GONE);
                }
                isSeekingLocked = false;
                // The strip's sub id is turned into an index into timelineItems; a negative result
                // means the item was not found and nothing is written back.
                int newIndex = effectHelper.indexOf(timelineItems, subIndex);

                int currentTime = player.getCurrentPosition();
                if (newIndex >= 0 && timelineItems.size() > newIndex)
                {
                    TimelineEffect info = timelineItems.get(newIndex);
                    if (info != null)
                    {
                        // The strip works in milliseconds but timelineItems in seconds, so the
                        // dragged range is converted back before the renderer list is rebuilt and
                        // sent.
                        info.setStartTime(TimeUtils.toSeconds(startMs));
                        info.setEndTime(TimeUtils.toSeconds(endMs));
                        timelineItems.set(newIndex, info);

                        rebuildEffectList();

                        editorCallback.setEffects(effectInfos);

                        float time = MiscUtils.ms2s(currentTime);
                        // If the moved effect no longer covers the playhead, it is deselected
                        // instead of staying selected.
                        if (info.getStartTime() > time || time > info.getEndTime())
                            newIndex = -1;
                    }
                }

                setEffectIndex(newIndex);
                subIndex = 0;
                pending = false;
                if (newIndex >= 0)
                    updateSelectedEffect(currentTime, newIndex);
                else
                    clearEffectUI();
            }

            @Override
            public void onSubChanging(int subIndex, int startMs1, int endMs1)
            {
                timeLayout.setVisibility(View.GONE);
                // The previous start is kept before it is overwritten, so the arrows can show
                // whether the item moved later or earlier.
                lastStart = startMs;
                startMs = startMs1;
                endMs = endMs1;
                scrolling = false;
                this.subIndex = subIndex;

                if (player != null)
                {
                    // Locking stops updateSelectedEffect from reselecting while the player follows
                    // the drag.
                    isSeekingLocked = true;

                    // neither edge thumb is pressed: the whole item is being dragged
                    if (thumbNailLines.getPressedThumb() != 2 && thumbNailLines.getPressedThumb() != 1)
                    {
                        scrolling = true;
                    }
                    int currentProgress = timelineScroll.getProgress();

                    player.seekTo(currentProgress);
                    setPlaybackPosition(currentProgress);

                }
                // Example: with a start going from 4000 to 4200 ms, the right arrow shows; going
                // down to 3800 ms shows the left arrow; an unchanged start leaves them as they
                // are.
                if (scrolling)
                {
                    if (startMs1 > lastStart)
                    {

                        $(R.id.arrow_left).setVisibility(View.GONE);
                        $(R.id.arrow_right).setVisibility(View.VISIBLE);
                    }
                    else
                        if (startMs1 < lastStart)
                        {

                            $(R.id.arrow_left).setVisibility(View.VISIBLE);
                            $(R.id.arrow_right).setVisibility(View.GONE);
                        }
                }
            }

            @Override
            public void onTouchStart()
            {
                pausePlayback();
            }
        });
        playStateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                togglePlayback();
            }
        });
        editItemButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // The host's effects are copied before editing so the discard dialog can restore
                // them.
                saveEffectSnapshot();

                // The selected effect is remembered so the confirm step can remove it and put the
                // replacement at its old start.
                editingIndex = selectedIndex;

                isEditingExisting = true;

                // Forces the next position lookup to reselect, since the picker is about to open
                // over the same effect.
                lastEffectHash = -1;
                pausePlayback();
                currentTime = player.getCurrentPosition();
                setMenuMode(2);
            }
        });
        addItemButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                saveEffectSnapshot();
                onAddButtonClick();
            }
        });
        deleteItemButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removes the time effect if one is set, otherwise the selected placed effect.
                onDeleteButtonClick();
            }
        });

        if (bGoneMenu)
        {
            $(R.id.btnLeft).setVisibility(View.GONE);
            $(R.id.btnRight).setVisibility(View.GONE);
        }

        $(R.id.btnLeft).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The left button behaves like system back, so onBackPressed's rules apply.
                getActivity().onBackPressed();
            }
        });
        $(R.id.ivEffectCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pausePlayback();
                // After a picker click the preview has changed the host's effects, so closing asks
                // whether to throw the change away; without one the picker simply closes.
                if (hasPendingChange)
                {
                    showDiscardDialog();
                }
                else
                {
                    addLayout.setVisibility(View.GONE);
                    menuLayout.setVisibility(View.VISIBLE);

                    if (mBarCallBack != null)
                    {
                        mBarCallBack.setMenuEnabled(true);
                    }
                }
            }
        });

        $(R.id.ivEffectSure).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing picked: a toast asks the user to choose an effect and nothing else
                // happens.
                if (selectedDataIndex < 0)
                {
                    onToast(getString(R.string.toast_effects));
                    return;
                }

                else
                {
                    pausePlayback();

                    player.seekTo(currentTime);
                    int time = currentTime;

                    // Repeats isValidEffectPosition's checks. Example: in point 2000, out point
                    // 1000 and duration 60000 give totalTime 56990, so times below 2000 or above
                    // 56990 are rejected.
                    int inpoint = Timeline.getInstance().getTimelineStart();
                    if (time < inpoint)
                    {
                        onToast(R.string.addeffects_video_head_failed);
                        return;
                    }
                    int outpoint = Timeline.getInstance().getTimelineEnd();
                    int totalTime = player.getDuration() - 10 - outpoint - inpoint;
                    if (time > totalTime)
                    {
                        onToast(R.string.addeffects_video_end_failed);
                        return;
                    }
                    if (time > totalTime - Math.min((totalTime / 20), 500) + inpoint)
                    {
                        onToast(R.string.addeffects_video_between_failed);
                        return;
                    }

                }

                // Clamped because effectItems may have been replaced by a shorter list since the
                // pick; an empty list gives -1 and stops here.
                int effectIndex = Math.min(selectedDataIndex, effectItems.size() - 1);
                if (effectIndex < 0)
                {
                    onToast(getString(R.string.toast_effects));
                    return;
                }
                EffectData effectData = effectItems.get(effectIndex);

                if (handler != null)
                {
                    // Clears any pending preview pause, list refresh or removal, so none of them
                    // runs after the effect is placed.
                    handler.removeCallbacksAndMessages(null);
                }

                // Items of the time-effect sort become timeEffectState; other items need a filter
                // id registered for their URL, and without one (e.g. still downloading) a toast is
                // shown instead.
                if (defaultSortName.equals(effectData.getType()))
                {

                    addEffectAtCurrent(effectData);
                }
                else
                    if (EffectManager.getInstance().getFilterId(effectData.getUrl()) != 0)

                    {

                        TimelineEffect removedEffect = null;
                        EffectInfo templateEffect = null;

                        if (isEditingExisting)
                        {

                            // When replacing, the old effect is found by the nId in its tag, taken
                            // off both the timeline list and the strip, and passed as a template
                            // so the new effect keeps its start.
                            templateEffect = effectAdapter.getEffect(editingIndex);

                            if (templateEffect != null)
                            {
                                int editId = ((EffectsTag) templateEffect.getTag()).getNId();

                                for (int i = 0; i < timelineItems.size(); i++)
                                {
                                    TimelineEffect timelineEffect = timelineItems.get(i);
                                    if (editId == timelineEffect.getId())
                                    {
                                        removedEffect = timelineItems.remove(i);
                                        pendingStartTime = -1;
                                        rebuildEffectList();
                                        break;
                                    }
                                }
                                if (removedEffect != null)
                                {
                                    thumbNailLines.removeSub(removedEffect.getId());
                                    refreshAfterChange();
                                }
                            }
                            pendingStartTime = -1;
                        }

                        addEffectToTimeline(effectData, templateEffect);

                        editingIndex = -1;
                        isEditingExisting = false;

                        // The strip's thumbnails are refreshed a second later through the handler.
                        handler.removeMessages(msgRefreshThumbs);
                        handler.sendEmptyMessageDelayed(msgRefreshThumbs, 1000);
                    }
                    else
                    {
                        onToast(getString(R.string.dialog_download_ing));
                    }

                // The player returns to the position the picker opened at, and the edit flags are
                // reset whichever branch ran.
                player.seekTo(currentTime);
                isEditingExisting = false;
                hasPendingChange = false;
            }
        });

        $(R.id.btnRight).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // The right button commits the edits: it finishes an active effect, or else sends
                // effectInfos to the host and re-seeks so the new list shows at the current frame.
                if (activeEffect != null)
                    confirmEffectEdit();
                else
                {
                    editorCallback.updateEffects(effectInfos);
                    player.seekTo(player.getCurrentPosition());
                }
            }
        });

        // The total duration label is set once, from the player's duration at view creation.
        totalDurationText.setText(TimeFormatter.format(player.getDuration(), true, true));

        fastStartButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (player.isPlaying())
                {
                    player.pause();
                    playStateButton.setImageResource(R.drawable.vepub_btn_edit_play);
                }
                // Jumps near the start: the display shows 50 ms rather than 0.
                scrollTimeline(timeToPixel(50));
                updateTimeDisplay(50, false);
            }
        });
        fastEndButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (player.isPlaying())
                {
                    player.pause();
                    playStateButton.setImageResource(R.drawable.vepub_btn_edit_play);
                }
                // Scrolls to the full strip width but shows 50 ms before the end in the time label
                // and the effect lookup.
                scrollTimeline(timeToPixel(videoDuration));
                updateTimeDisplay(videoDuration - 50, false);
            }
        });

    }

    /**
     * The list reference from the host is copied element by element, so later changes to that list
     * don't reach savedEffects.
     */
    private void saveEffectSnapshot()
    {

        ArrayList<EffectInfo> src = editorCallback.getEffects();

        savedEffects.clear();

        savedEffects.addAll(src);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Strip bitmaps are released and the field nulled; timeToPixel and syncSubtitleLines check
        // for null and fall back to 0 or skip.
        handler.removeMessages(msgRefreshThumbs);
        if (thumbNailLines != null)
        {
            thumbNailLines.releaseBitmaps(true);
            thumbNailLines = null;
        }
    }

    @Override
    public void onDestroyView()
    {
        handler.removeMessages(msgRefreshThumbs);
        // Listeners that reach into views are detached and every pending message is dropped, so no
        // callback touches a view that is gone.
        player.removePlayerListener(playerListener);
        if (effectSnapHelper != null)
        {
            effectSnapHelper.detach();
        }
        super.onDestroyView();
        timelineScroll.removeScrollListener(scrollListener);
        timelineScroll.setViewTouchListener(null);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The placed-effects list starts with nothing selected.
        clearSelection();
        // Posted so the strip subs and menu mode are set up after the current message, once the
        // new views are attached.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                syncSubtitleLines();
                lastEffectHash = -1;
                setMenuMode(0);
            }
        });
    }

    /**
     * Refreshes the time label, the strip cursor and the placed-effects list for timeMs; negative
     * times are shown as 0.
     */
    private void updateTimeDisplay(int timeMs, boolean fromScroll)
    {

        if (timeMs < 0)
            timeMs = 0;

        addProgressText.setText(TimeFormatter.format(timeMs, true, true));

        thumbNailLines.setDuration(timeMs);

        int index = effectAdapter.updateTime(timeMs);
        if (index != lastScrollIndex)
        {

            // When the change came from the placed-effects list itself (fromScroll), it isn't
            // scrolled back, which would fight the user's scroll.
            if (!fromScroll)
                scrollToPosition(index, effectRecycler);

            lastScrollIndex = index;
        }

        // The placed-effects list is only shown when more than one effect covers this time, e.g.
        // two overlapping effects at 5 s, and is hidden otherwise.
        int count = effectAdapter.countEffectsAt(timeMs);
        if (count > 1)
        {
            effectRecycler.setVisibility(View.VISIBLE);
        }
        else
            effectRecycler.setVisibility(View.GONE);
    }

    /**
     * True only while the button reads "add effect" and time is outside the allowed range; other
     * button texts never block it.
     */
    private boolean isAddButtonBlocked(int time)
    {

        return getString(R.string.add_effect).equals(addItemButton.getText()
            .toString()
            .trim())
            && !isValidEffectPosition(time, false);

    }

    private void initEffectPanel()
    {
        // Without a player nothing can be edited, so the host is only asked to refresh its
        // preview.
        if (player == null)
        {

            editorCallback.refreshPreview();
            return;
        }

        // setupTimeline needs videoDuration, and loadTimelineItems uses it to stretch zero-length
        // effects, so this order matters.
        player.addPlayerListener(playerListener);
        videoDuration = player.getDuration();

        setupTimeline();

        loadTimeEffects();
        loadTimelineItems();

        thumbNailLines.setEnableAnim(false);
        showTimeEffects = editorCallback != null && editorCallback.getMediaObject() != null;
        showTimeEffects = false;
        // Callbacks may arrive off the main thread, so loaded items reach the UI through
        // msgLoadEffects.
        effectLoader = new SortListModel(new SortListModel.SortListCallback()
        {
            @Override
            public void onItemsLoaded(List list, String effectType)
            {

                DialogUtils.dismissLoading();

                if (handler != null)
                {
                    handler.removeMessages(msgLoadEffects);
                    handler.obtainMessage(msgLoadEffects, list).sendToTarget();
                }
            }

            @Override
            public void onSuccess(List list)
            {
            }

            @Override
            public void onFailed()
            {
                DialogUtils.dismissLoading();
            }

            @Override
            public void onSortsLoaded(ArrayList<ISortApi> sortList)
            {
                // Hidden categories are dropped, and the time-effect category is added last when
                // showTimeEffects is set.
                sortItems.clear();

                if (sortList != null && sortList.size() > 0)
                {
                    ISortApi sort;
                    for (int i = 0; i < sortList.size(); i++)
                    {
                        sort = sortList.get(i);
                        if (!EffectsDataAdapter.isHiddenSort(sort.getName()))
                            sortItems.add(sort);
                    }
                }

                if (showTimeEffects)
                {
                    ISortApi timeSort = createDefaultSortItem();
                    sortItems.add(timeSort);
                }

                // The first category is loaded and shown; the others are only preloaded, so later
                // switches are quick.
                sortAdapter.setItems(sortItems, 0);
                if (sortItems.size() > 0)
                {
                    ISortApi item = sortItems.get(0);
                    effectLoader.loadSpecialEffects(item.getId(), item.getName());
                    int len = sortItems.size();
                    for (int i = 1; i < len; i++)
                    {

                        item = sortItems.get(i);
                        effectLoader.preloadSpecialEffects(item.getId(), item.getName());
                    }
                }
            }
        }, typeUrl, paramUrl, "specialeffects");

        sortAdapter = new SortAdapter();
        sortRecycler.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,
            false));
        sortRecycler.setAdapter(sortAdapter);

        sortAdapter.setListener(new ValueListener()
        {
            @Override
            public void onValueChanged(int position, Object value)
            {

                // The last category, when it is the time-effect one, is built locally from two
                // fixed items (slow and repeat) instead of being loaded; reselecting is turned off
                // for it.
                if (showTimeEffects && position == sortAdapter.getItemCount() - 1)
                {

                    effectItems = new ArrayList<>();

                    EffectData slowEffect = new EffectData(getString(R.string.effect_time_slow), null,
                        String.valueOf(R.drawable.vepub_effect_time_slow), 0L, defaultSortName);
                    EffectData effectData = new EffectData(getString(R.string.effect_time_repeat), null,
                        String.valueOf(R.drawable.vepub_effect_time_repeat), 0L, defaultSortName);
                    effectItems.add(slowEffect);
                    effectItems.add(effectData);

                    effectDataAdapter.setAllowReselect(false);
                    handler.removeMessages(msgRefreshEffects);
                    handler.sendEmptyMessage(msgRefreshEffects);
                }
                else
                {
                    String type = sortAdapter.getItem(position).getName().trim();

                    // In English, two display names are mapped back to the type strings that the
                    // rest of the code compares against.
                    if (ChangeLanguageHelper.isEn(getContext()))
                    {
                        if ("Freeze-Frame".equals(type))
                            type = "定格";
                        else
                            if ("Transition".equals(type))
                                type = "转场";
                    }

                    effectLoader.loadSpecialEffects((String) value, type);
                }
            }
        });

        effectDataAdapter = new EffectsDataAdapter(getContext());
        dataRecycler.setLayoutManager(
            new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        dataRecycler.setAdapter(effectDataAdapter);
        // Scrolling past either end of the item list switches to the previous or next category.
        dataRecycler.setListener(new ParallaxRecyclerView.ParallaxScrollListener()
        {
            @Override
            public void onScroll(int orientation)
            {

            }

            @Override
            public void onScrollToStart()
            {

                sortAdapter.selectPrevious();
            }

            @Override
            public void onScrollToEnd()
            {

                sortAdapter.selectNext();
            }
        });
        effectDataAdapter.setAllowReselect(true);
        effectDataAdapter.setCallback(new EffectsDataAdapter.Callback()
        {
            @Override
            public VirtualVideoView getPlayerView()
            {

                return editorCallback.getVideoView();
            }

            @Override
            public VirtualVideo getVirtualVideo()
            {

                return editorCallback.getVideo();
            }

            // Each click marks a pending change. Clicking the same item at the same position twice
            // clears the preview: the selection is dropped, the host gets an empty effect list and
            // playback resumes.
            @Override
            public void onItemClick(int index, String assetPath)
            {

                hasPendingChange = true;

                // The key joins URL and position, so the same asset at another position counts as
                // a new pick.
                String key = assetPath + index;

                if (TextUtils.equals(key, lastSelectedKey))
                {
                    lastSelectedKey = "";
                    effectDataAdapter.clearSelection();

                    editorCallback.setEffects(new ArrayList<EffectInfo>());

                    player.start();
                    selectedDataIndex = -1;
                }
                else
                {
                    selectedDataIndex = index;
                    lastSelectedKey = key;
                    applyPendingEffect();
                }
            }

        });

        // Without both URLs nothing can be loaded, and a toast reports the bad URL.
        if (TextUtils.isEmpty(typeUrl) || TextUtils.isEmpty(paramUrl))
        {
            DialogUtils.dismissLoading();
            onToast(R.string.net_url_error);
        }
        else
            effectLoader.loadSorts();

        effectAdapter = new EffectsAdapter();
        LinearLayoutManager effectInnerLayout = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        effectRecycler.setLayoutManager(effectInnerLayout);
        effectRecycler.setAdapter(effectAdapter);

        // Snapping the placed-effects list seeks to the effect's position, but only while
        // isTimelineSyncEnabled, which is off during playback and while the strip is being
        // touched.
        effectSnapHelper = new ScrollSyncHandler(effectRecycler, effectInnerLayout,
            effectAdapter, new ScrollSyncHandler.PositionListener()
        {

            @Override
            public void onPosition(int position)
            {
                if (isTimelineSyncEnabled)
                {

                    if (player != null)
                        player.seekTo(position);

                    seekTo(position, true);
                }
            }
        });
        effectSnapHelper.attach();
        effectAdapter.setListener(new ValueListener<EffectInfo>()
        {
            // Picking a placed effect enters operate mode and pauses. If the playhead lies outside
            // the effect, it moves just inside: an effect at 4000–7000 ms with the playhead at
            // 2000 seeks to 4010, and with it at 9000 seeks to 6990.
            @Override
            public void onValueChanged(int position, EffectInfo value)
            {
                selectedIndex = position;
                isAdjusting = false;

                setMenuMode(1);
                pausePlayback();

                lastEffectHash = value.hashCode();

                int currentTime = player.getCurrentPosition();

                if (TimeUtils.toMs(value.getStartTime()) > currentTime)
                {
                    int adjustedTime = TimeUtils.toMs(value.getStartTime()) + 10;
                    player.seekTo(adjustedTime);
                    seekAndRefresh(adjustedTime);
                }
                else
                    if (TimeUtils.toMs(value.getEndTime()) < currentTime)
                    {
                        int adjustedTime = TimeUtils.toMs(value.getEndTime()) - 10;
                        player.seekTo(adjustedTime);
                        seekAndRefresh(adjustedTime);
                    }

                EffectsTag effectsTag = (EffectsTag) value.getTag();
                int nId = effectsTag.getNId();

                // activeEffect copies the picked range and tag id; the color 0 is not used by the
                // paths that read it.
                activeEffect = new TimelineEffect(value.getFilterId(), value.getStartTime(), value.getEndTime(),
                    0, nId);
                updateTimelineType(value, effectsTag);

                if ("转场".equals(effectsTag.getEffectType()))
                    thumbNailLines.setNeedOverall(true);

                // The sub is both selected and put into edit mode on the strip; the move mode is
                // set again after the overall flag changes.
                thumbNailLines.selectSub(nId);
                thumbNailLines.editSub(effectsTag.getNId());
                updateTimelineType(value, effectsTag);
            }

        });

    }

    /**
     * Moves the strip and label to timeMs and then reselects the effect there, in that order.
     */
    private void seekAndRefresh(int timeMs)
    {
        seekTo(timeMs, false);
        updateSelection(timeMs);

    }

    /**
     * The time-effect category is built locally with a fixed id and the name read in onAttach.
     */
    private ISortApi createDefaultSortItem()
    {
        ISortApi sortItem = new ISortApi();
        sortItem.setId("555");
        sortItem.setName(defaultSortName);
        return sortItem;
    }

    /**
     * -1 lets the lookup consider every placed effect rather than one at a fixed index.
     */
    private void updateSelection(int timeMs)
    {
        updateSelectedEffect(timeMs, -1);
    }

    /**
     * Previews effectItems[selectedDataIndex] from currentTime and schedules a pause when the
     * preview should end.
     */
    private void applyPendingEffect()
    {
        EffectData data = effectItems.get(selectedDataIndex);
        // A currentTime of 0 means none was captured, so the live player position is used;
        // otherwise the player goes back to the captured time.
        if (currentTime == 0)
        {
            currentTime = player.getCurrentPosition();
        }
        else
        {
            player.seekTo(currentTime);
        }

        int filterId = EffectManager.getInstance().getFilterId(data.getUrl());
        // Time-effect items go through applyEffectType and play for the state's length; filter
        // items need a registered id, and without one nothing is previewed.
        if (defaultSortName.equals(data.getType()))
        {
            applyEffectType(data, currentTime, true);
            handler.removeMessages(msgPlayEffect);
            handler.sendEmptyMessageDelayed(msgPlayEffect, TimeUtils.toMs(timeEffectState.getDuration()));
        }
        else
            if (filterId != 0)
            {
                float currentSeconds = TimeUtils.toSeconds(currentTime);
                float videoDuration = TimeUtils.toSeconds(player.getDuration());

                // A start at or past the end wraps to 0, so the preview still has room to play.
                if (currentSeconds >= videoDuration)
                    currentSeconds = 0;

                if ("定格".equals(data.getType()) && data.getDuration() == 0)
                    data.setDuration(3);

                // Example at 5 s in a 60 s video: duration 2 previews 5–7 s; an item of the type
                // that defaults to 3 previews 5–8 s; duration -1 gives 5 − 1 + 3 = 7 s. The end is
                // capped at the video length.
                float idleDuration = data.getDuration();
                float fCurrentTime = currentSeconds + idleDuration;
                if (data.getDuration() <= 0)
                {
                    fCurrentTime += 3.0F;
                }
                if (fCurrentTime > videoDuration)
                    fCurrentTime = videoDuration;

                ArrayList<EffectInfo> effectList = new ArrayList<>();

                // Snapping the placed-effects list must not seek while the preview plays.
                isTimelineSyncEnabled = false;
                if (data.getDuration() > 0)
                {
                    EffectInfo item = new EffectInfo(filterId);
                    item.setTimelineRange(currentSeconds, fCurrentTime);
                    effectList.add(item);
                    // The host gets a list with only the preview effect, so placed effects are not
                    // shown during the preview.
                    editorCallback.setEffects(effectList);
                    player.start();

                    handler.removeMessages(msgPlayEffect);

                    // The pause follows the preview's length (3 s gives 3000 ms); other typed
                    // items get one second extra, and items without a positive duration pause
                    // after 1000 ms.
                    if ("定格".equals(data.getType()))
                    {
                        handler.sendEmptyMessageDelayed(msgPlayEffect,
                            TimeUtils.toMs(data.getDuration()));
                    }
                    else
                    {
                        handler.sendEmptyMessageDelayed(msgPlayEffect,
                            TimeUtils.toMs(data.getDuration() + 1));
                    }

                }
                else
                {

                    EffectInfo item = new EffectInfo(filterId);
                    item.setTimelineRange(currentSeconds, fCurrentTime);
                    effectList.add(item);
                    editorCallback.setEffects(effectList);
                    player.start();

                    handler.removeMessages(msgPlayEffect);
                    handler.sendEmptyMessageDelayed(msgPlayEffect, 1000L);
                }
            }
    }

    private String lastSelectedKey;

    /**
     * Compares size and then equals pair by pair, so the same effects in another order count as
     * different.
     */
    private boolean isSameEffectList(ArrayList<EffectInfo> value, ArrayList<EffectInfo> oldValue)
    {

        if (value.size() != oldValue.size())
            return false;

        for (int i = 0; i < value.size(); i++)
        {
            if (!value.get(i).equals(oldValue.get(i)))
                return false;
        }
        return true;
    }

    private void scrollTimeline(int position)
    {
        timelineScroll.appScrollTo(position, false);
    }

    /**
     * Finishes activeEffect, leaves operate mode and reselects from the strip position. With
     * isAdjusting set, the effect's end becomes the playhead before the sub is updated.
     */
    private void confirmEffectEdit()
    {

        if (activeEffect == null)
            return;

        if (isAdjusting)
        {

            pausePlayback();

            float endTime;

            // At the end of playback (isSeeking set by onCompleted) the end is the video length;
            // otherwise it is the current position.
            if (isSeeking)
                endTime = TimeUtils.toSeconds(player.getDuration());
            else
                endTime = TimeUtils.toSeconds(player.getCurrentPosition());

            // Relies on the last entry of effectInfos matching the last timeline item; both are
            // updated with the same range.
            int lastIndex = timelineItems.size() - 1;
            if (lastIndex >= 0)
            {
                // An end before the start, e.g. a start at 8 s with the playhead at 5 s, is
                // replaced by the video length.
                if (activeEffect.getStartTime() > endTime)
                    endTime = TimeUtils.toSeconds(player.getDuration());

                effectInfos.get(lastIndex).setTimelineRange(activeEffect.getStartTime(), endTime);

                editorCallback.setEffects(effectInfos);

            }

            if (lastIndex >= 0)
            {
                TimelineEffect updatedEffect = timelineItems.get(lastIndex);
                updatedEffect.setStartTime(activeEffect.getStartTime());

                updatedEffect.setEndTime(endTime);

                thumbNailLines.applySubTime(updatedEffect.getId(), MiscUtils.s2ms(updatedEffect.getStartTime()),
                    MiscUtils.s2ms(updatedEffect.getEndTime()));
            }

            thumbNailLines.setShowCurrentFalse();
            lastEffectHash = -1;
        }

        // Runs whether or not an adjustment happened, so picking an effect and then playing or
        // going back always returns to the idle list.
        activeEffect = null;
        setMenuMode(0);
        refreshSelection();
    }

    private void setPlaybackPosition(int timeMs)
    {
        updateTimeDisplay(timeMs, false);
    }

    /**
     * Takes the host's effects as the working list, snapshots them for change detection and
     * records the time effect; with several time effects, the last one wins.
     */
    private void loadTimeEffects()
    {
        timelineItems.clear();
        effectInfos = editorCallback.getEffects();

        originalEffects.clear();
        originalEffects.addAll(effectInfos);

        timeEffectState = new EffectTimeState(getContext());
        for (EffectInfo item : effectInfos)
        {
            float start = item.getStartTime();
            float end = item.getEndTime();
            EffectType type = item.getEffectType();

            if (type != EffectType.REPEAT && type != EffectType.REVERSE && type != EffectType.SLOW)
            {
                continue;
            }
            timeEffectState.setType(type);
            timeEffectState.setStartTime(start);
            timeEffectState.setEndTime(end);
        }
    }

    /**
     * Builds timelineItems from effectInfos, skipping entries with filter id -1 or without an
     * EffectsTag.
     */
    private void loadTimelineItems()
    {
        for (EffectInfo info : effectInfos)
        {
            float start = info.getStartTime();
            float end = info.getEndTime();

            if (info.getFilterId() == -1)
            {
                continue;
            }
            EffectData effectData = EffectManager.getInstance().getEffectData(info.getFilterId());

            // Effects unknown to EffectManager are drawn in red.
            int color = effectData != null ? effectData.getColor() : Color.RED;

            Object tagObj = info.getTag();
            if (tagObj instanceof EffectsTag)
            {
                EffectsTag tag = (EffectsTag) tagObj;

                TimelineEffect effectItem;
                // A 0–0 range is shown as covering the whole video, from 0 to videoDuration in
                // seconds.
                if (start == end && start == 0)
                {
                    effectItem = new TimelineEffect(info.getFilterId(),
                        start, TimeUtils.toSeconds(videoDuration), color, tag.getNId());
                }
                else
                {
                    effectItem = new TimelineEffect(info.getFilterId(),
                        start, end, color, tag.getNId());
                }

                effectItem.setName(tag.getName());
                effectItem.setTypeName(tag.getEffectType());
                effectItem.setEffectType(info.getEffectType());

                timelineItems.add(effectItem);
            }
        }
    }

    private void clearSelection()
    {
        setEffectIndex(-1);
    }

    /**
     * Rebuilds the strip subs from effectInfos in milliseconds and drops entries without an
     * EffectsTag from effectInfos itself.
     */
    private void syncSubtitleLines()
    {
        ArrayList<SubInfo> subLines = new ArrayList<>();
        for (int i = 0; i < effectInfos.size(); i++)
        {
            EffectInfo info = effectInfos.get(i);
            Object obj = info.getTag();
            if (obj instanceof EffectsTag)
            {
                EffectsTag tag = (EffectsTag) obj;
                subLines.add(new SubInfo(TimeUtils.toMs(info.getStartTime()), TimeUtils.toMs(info.getEndTime()),
                    tag.getNId()));
            }
            else
            {
                // Stepping i back after the removal keeps the element that moved into this slot
                // from being skipped.
                effectInfos.remove(info);
                i--;
            }
        }
        if (thumbNailLines != null)
            thumbNailLines.setSubs(subLines);
    }

    /**
     * The button's text is its state: "right" finishes the active effect and "add effect" opens
     * the picker; any other text does nothing here.
     */
    private void onAddButtonClick()
    {
        String buttonText = addItemButton.getText().toString();

        if (buttonText.equals(getString(R.string.right)))

        {

            confirmEffectEdit();
        }
        else
            if (buttonText.equals(getString(R.string.add_effect)))

            {
                lastEffectHash = -1;
                pausePlayback();
                currentTime = player.getCurrentPosition();
                setMenuMode(2);
                // The picker opens with nothing selected, so a stale pick can't be confirmed.
                effectDataAdapter.clearSelection();
            }
    }

    private void onDeleteButtonClick()
    {

        // A time effect is removed first, before any placed effect, and the host gets the rebuilt
        // list at the current position.
        if (timeEffectState.getType() != EffectType.NONE)

        {
            timeEffectState.setType(EffectType.NONE);
            rebuildEffectList();
            editorCallback.insertEffects(effectInfos, player.getCurrentPosition());
            refreshAfterChange();
        }

        else
        {
            TimelineEffect removedEffect = null;
            int index = -1;
            // The index comes from selectedIndex when it points into timelineItems, otherwise from
            // the adapter's selection.
            if (selectedIndex >= 0 && selectedIndex < timelineItems.size())
                index = selectedIndex;
            else
                index = effectAdapter.getSelectedPosition();

            if (index >= 0 && index < timelineItems.size())
            {
                // The effect is found by nId, not by position, because the adapter's order need
                // not match timelineItems.
                int nId = ((EffectsTag) effectAdapter.getEffect(index).getTag()).getNId();
                for (int i = 0; i < timelineItems.size(); i++)
                {
                    if (nId == timelineItems.get(i).getId())
                    {
                        removedEffect = timelineItems.remove(i);
                        pendingStartTime = -1;
                        rebuildEffectList();

                        editorCallback.setEffects(effectInfos);

                        if (removedEffect != null)
                        {

                            thumbNailLines.removeSub(removedEffect.getId());
                            activeEffect = null;
                            refreshAfterChange();
                        }
                        return;
                    }
                }

                // No matching id: cleanup runs through msgRemoveEffect 100 ms later, with the 3 s
                // shift turned off.
                pendingStartTime = -1;

                handler.removeMessages(msgRemoveEffect);

                handler.sendEmptyMessageDelayed(msgRemoveEffect, 100);
            }

        }
    }

    /**
     * Reselects from the strip's scroll position instead of the player; with no effect there,
     * selection is cleared.
     */
    private void refreshSelection()
    {
        int progress = timelineScroll.getProgress();
        List<EffectInfo> targetList = effectAdapter.getEffects();
        int selectedIndex = -1;
        EffectInfo selectedEffect = TimeUtils.findEffect(targetList, progress, -1);
        if (selectedEffect != null)
        {

            EffectsTag tag = (EffectsTag) selectedEffect.getTag();
            selectedIndex = tag.getIndex();
        }

        setEffectIndex(selectedIndex);
        updateSelectedEffect(progress, selectedIndex);
    }

    /**
     * Replaces the reference, so holders of the old effectInfos list keep the old contents.
     */
    private void rebuildEffectList()
    {
        effectInfos = effectHelper.toEffectInfos(timelineItems, timeEffectState);
    }

    /**
     * Merges loaded items with the local cache by URL. An item no newer than its cached copy takes
     * the local path and, if its filter is registered, its id, color and duration; otherwise it is
     * registered now. Newer items are kept as loaded.
     */
    private void mergeEffectData()
    {
        List<EffectData> assetData = EffectRepository.getInstance().getCachedList();
        List<EffectData> finalData = new ArrayList<>();

        int index;
        EffectData localData;
        List<EffectData> assetDataList;

        assetDataList = assetData;

        for (int j = 0; j < effectItems.size(); j++)
        {

            EffectData remoteData = effectItems.get(j);
            localData = findEffectData(assetDataList, remoteData.getUrl());
            if (localData != null)
            {

                if (remoteData.getUpdateTime() <= localData.getUpdateTime())
                {
                    remoteData.setLocalPath(localData.getLocalPath());
                    index = EffectManager.getInstance().getFilterId(remoteData.getUrl());
                    if (index != 0)
                    {

                        remoteData.setFilterId(index);
                        EffectData effectData = EffectManager.getInstance().getEffectData(index);
                        if (effectData != null)
                        {
                            remoteData.setColor(effectData.getColor());
                            remoteData.setDuration(effectData.getDuration());
                        }
                    }
                    else
                        if (EffectManager.getInstance().registerEffect(getContext(), remoteData,
                            editorCallback.getVideoView(), null))
                            EffectManager.getInstance().putFilterId(remoteData.getUrl(), remoteData.getFilterId());
                }
            }

            // Every loaded item is kept, in load order, whether or not a cached copy matched.
            finalData.add(remoteData);
        }
        EffectManager.getInstance().setEffectList(finalData);

        handler.removeMessages(msgRefreshEffects);
        handler.sendEmptyMessage(msgRefreshEffects);
    }

    /**
     * Direct touches on the strip: pressing finishes an adjustment or seeks, and moving seeks
     * along, clamped to the video.
     */
    private TimelineTouchListener touchListener = new TimelineTouchListener()
    {
        @Override
        public void onActionDown()
        {
            pausePlayback();

            if (activeEffect != null && isAdjusting)
                confirmEffectEdit();
            else
            {
                int progress = timelineScroll.getProgress();
                player.seekTo(progress);
                setPlaybackPosition(progress);
                updateSelection(progress);
            }
            // Snapping the placed-effects list can't seek while the finger is down.
            isTimelineSyncEnabled = false;
        }

        @Override
        public void onActionMove()
        {
            int progress = timelineScroll.getProgress();

            int safeProgress = Math.max(0, Math.min(player.getDuration(), progress));
            player.seekTo(safeProgress);
            setPlaybackPosition(safeProgress);
            updateSelection(safeProgress);
        }

        @Override
        public void onActionUp()
        {
            timelineScroll.resetTouch();
            int progress = timelineScroll.getProgress();

            int safeProgress = Math.max(0, Math.min(player.getDuration(), progress));
            setPlaybackPosition(safeProgress);
            updateSelection(safeProgress);

            // Sync comes back 100 ms after release, so the list's settle scroll doesn't seek back.
            timelineScroll.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    isTimelineSyncEnabled = true;
                }
            }, 100);
        }
    };
    private boolean isTimelineSyncEnabled = true;
    private boolean isSeekingLocked = false;

    private void togglePlayback()
    {
        if (player.isPlaying())
            pausePlayback();
        else
            startPlayback();
    }

    private void startPlayback()
    {

        // An effect picked from the list is finished before playing, so playback starts in the
        // idle list.
        if (activeEffect != null && !isAdjusting)
            confirmEffectEdit();

        // Snapping the placed-effects list must not seek while the player drives the position.
        isTimelineSyncEnabled = false;
        player.start();
        playStateButton.setImageResource(R.drawable.vepub_btn_edit_pause);
    }

    private void pausePlayback()
    {
        // While paused, snapping the placed-effects list is allowed to seek again.
        isTimelineSyncEnabled = true;
        player.pause();
        onPlayerPauseUI();
    }

    /**
     * With true, the UI follows the player's real state; with false nothing happens.
     */
    public void setPlaybackState(boolean playing)
    {
        if (playing)
        {

            if (player.isPlaying())
                startPlayback();
            else
                pausePlayback();
        }
    }

    public boolean isMenuLayoutVisible()
    {
        return menuLayout.getVisibility() == View.VISIBLE;
    }

    private void setupTimeline()
    {
        // A player duration of 0, e.g. before it is prepared, keeps the length already known.
        videoDuration = player.getDuration() == 0 ? videoDuration : player.getDuration();
        fixThumbNail(CoreUtils.getMetrics().widthPixels / 2, thumbNailLines, videoDuration, timelineScroll);
        thumbNailLines.setSceneList(sceneProvider.getScenes());
        if (isSmallFunction)
        {
            thumbNailLines.reloadThumbs();
            playStateButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the selection highlight on the strip and in the list and disables edit and delete.
     */
    private void clearEffectUI()
    {
        thumbNailLines.setShowCurrentFalse();
        effectAdapter.selectPosition(-1);
        deleteItemButton.setEnabled(false);
        editItemButton.setEnabled(false);
    }

    /**
     * Example with in point 0, out point 0 and a 60000 ms video: totalTime is 59990, the margin is
     * min(2999, 500) = 500, so starts from 0 up to 59490 ms pass. Negative times count as 0.
     */
    private boolean isValidEffectPosition(int currentTime, boolean showToast)
    {
        int effectStartTime = Math.max(0, currentTime);

        int inpoint = Timeline.getInstance().getTimelineStart();
        if (effectStartTime < inpoint)
        {
            if (showToast)
                onToast(R.string.addeffects_video_head_failed);
            return false;
        }

        int outpoint = Timeline.getInstance().getTimelineEnd();
        int totalTime = player.getDuration() - 10 - outpoint - inpoint;
        if (effectStartTime > totalTime)
        {
            if (showToast)
                onToast(R.string.addeffects_video_end_failed);
            return false;
        }

        if (effectStartTime > totalTime - Math.min((totalTime / 20), 500) + inpoint)
        {
            if (showToast)
                onToast(R.string.addeffects_video_between_failed);
            return false;
        }

        return true;
    }

    /**
     * Used when playback completes: the strip goes to its end, the time reads the full length and
     * the play icon is shown.
     */
    private void onSeekStart()
    {

        scrollTimeline((int) thumbNailLines.getThumbWidth());

        setPlaybackPosition(videoDuration);

        playStateButton.setImageResource(R.drawable.vepub_edit_music_play);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The play icon must show when the fragment pauses, since playback stops with it.
        onPlayerPauseUI();
    }

    @Override
    public void onPlayerPauseUI()
    {

        if (playStateButton != null)
            playStateButton.setImageResource(R.drawable.vepub_btn_edit_play);
    }

    /**
     * Called for back while the picker is shown. Finishing an active effect or finding no change
     * with the picker hidden returns 1; a change shows the discard dialog and returns -2; no
     * change restores the originals and returns -2.
     */
    private int confirmExitEdit()
    {
        if (activeEffect != null)
            confirmEffectEdit();
        else
        {
            if (!isSameEffectList(effectInfos, originalEffects))
            {
                showDiscardDialog();
                return -2;
            }
            else
                if (addLayout.getVisibility() == View.VISIBLE)
                {
                    effectInfos.clear();
                    effectInfos.addAll(originalEffects);
                    editorCallback.setEffects(effectInfos);
                    if (activeEffect != null)
                    {
                        thumbNailLines.removeSub(activeEffect.getId());
                        activeEffect = null;
                    }
                    editorCallback.refreshPreview();
                    setMenuMode(0);
                    refreshSelection();
                    return -2;
                }
        }
        return 1;
    }

    /**
     * Cancel just closes. Sure restores effectInfos from savedEffects, sends them to the host,
     * closes the picker and clears the edit flags.
     */
    private void showDiscardDialog()
    {
        DialogUtils.createAlertDialog(getActivity(), mContext.getString(R.string.dialog_tips),
            mContext.getString(R.string.cancel_all_changed), mContext.getString(R.string.cancel),
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        }, mContext.getString(R.string.sure), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (mBarCallBack != null)
                {
                    mBarCallBack.setMenuEnabled(true);
                }
                dialog.dismiss();

                effectInfos.clear();
                effectInfos.addAll(savedEffects);

                editorCallback.setEffects(effectInfos);

                addLayout.setVisibility(View.GONE);
                menuLayout.setVisibility(View.VISIBLE);

                isEditingExisting = false;
                hasPendingChange = false;
            }
        }, false, null).show();
    }

    /**
     * Order matters: the strip subs are rebuilt first, then the selection is cleared, then the
     * idle mode is set, then the effect is reselected from the new subs.
     */
    private void refreshAfterChange()
    {
        syncSubtitleLines();
        clearSelection();
        setMenuMode(0);
        refreshSelection();
    }

    /**
     * Places effectData on the timeline: starts at the template's start when replacing, else at
     * the playhead, and lasts its duration, capped at the video end.
     */
    private void addEffectToTimeline(EffectData effectData, EffectInfo replaceTemplate)
    {

        float start;
        if (isEditingExisting && replaceTemplate != null)
            start = replaceTemplate.getStartTime();
        else
            start = TimeUtils.toSeconds(player.getCurrentPosition());

        float end = TimeUtils.toSeconds(player.getDuration());
        // A start at or past the end moves to 0, so the effect has room.
        if (start >= end)
            start = 0;

        // A zero duration is set to 3 s on the item itself, so later uses see 3 too.
        if (effectData.getDuration() == 0)
            effectData.setDuration(3);

        // Example: start 58 s, duration 3 and a 60 s video give 58–61 s, capped to 58–60 s.
        float target = effectData.getDuration() + start;
        if (target > end)
            target = end;

        int nId = TimeUtils.nextId();

        TimelineEffect timelineEffect = new TimelineEffect(effectData.getFilterId(),
            start, target, effectData.getColor(), nId);
        timelineEffect.setName(effectData.getName());
        timelineEffect.setTypeName(effectData.getType());
        timelineItems.add(timelineEffect);

        // The same fresh nId goes to the timeline item, the strip sub and the tag, which keeps the
        // three matchable.
        thumbNailLines.addSub(TimeUtils.toMs(start), TimeUtils.toMs(target),
            "", nId);

        EffectInfo newEffect = new EffectInfo(effectData.getFilterId());
        newEffect.setTimelineRange(start, target);
        newEffect.setTag(new EffectsTag(effectData.getUrl(), effectData.getName(), effectData.getType(), nId));

        // With a time effect set, the new entry goes before the last element (size 3 inserts at 2;
        // size 0 at 0), keeping the final slot in place.
        if (timeEffectState.getType() != EffectType.NONE)

            effectInfos.add(Math.max(0, effectInfos.size() - 1), newEffect);
        else
            effectInfos.add(newEffect);

        editorCallback.setEffects(effectInfos);
        clearSelection();
        setMenuMode(0);

        // The selection refresh uses the scene provider's position, not currentTime.
        int currentTime = sceneProvider.getCurrentPosition();
        updateSelectedEffect(currentTime, -1);
        seekAndRefresh(currentTime);

    }

    /**
     * Applies a time effect at currentTime without previewing, then resets strip subs, selection
     * and mode.
     */
    private void addEffectAtCurrent(EffectData effectData)
    {
        applyEffectType(effectData, currentTime, false);
        syncSubtitleLines();
        clearSelection();
        setMenuMode(0);
    }

    /**
     * Sets timeEffectState from the item's name: slow and repeat names map to those types, and any
     * other name gives NONE.
     */
    private void applyEffectType(EffectData data, int time, boolean startPlayback)
    {
        EffectType type = EffectType.NONE;

        if (data.getName().equals(getString(R.string.effect_time_slow)))
            type = EffectType.SLOW;
        else
            if (data.getName().equals(getString(R.string.effect_time_repeat)))
                type = EffectType.REPEAT;

        timeEffectState.setType(type);

        // Example: at 58500 ms in a 60 s video the state runs from 58.5 s, and the end becomes
        // min(61.5, 60) = 60 s.
        timeEffectState.setStartTime(TimeUtils.toSeconds(time));

        float total = TimeUtils.toSeconds(player.getDuration());
        // The end lies 3 s after the new start, capped at the video length in seconds.
        timeEffectState.setEndTime(Math.min(timeEffectState.getStartTime() + 3, total));

        rebuildEffectList();

        // The host is given the rebuilt list together with the effect's end in milliseconds;
        // playback starts only when previewing.
        editorCallback.insertEffects(effectInfos, TimeUtils.toMs(timeEffectState.getEndTime()));
        if (startPlayback)
        {
            startPlayback();
        }

    }

}
