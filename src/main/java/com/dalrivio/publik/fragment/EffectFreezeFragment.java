/*
 * Drives a timeline editor for freeze-type video effects. The user scrubs a thumbnail strip kept
 * in step with an EditorHost player, picks an effect from a downloaded catalogue, previews it, and
 * then inserts, resizes or removes it. Effects are held in parallel lists: currentEffects feeds
 * the effect list and the bars drawn by thumbNailLines, appliedEffects (rebuilt from
 * timelineEffects) is pushed to the editor host, and savedEffects is the snapshot that back
 * handling compares against. Scroll, touch and player callbacks all lead into
 * seekTo/updateTimeline and selectEffectAt, which keep the playhead, time label, list item and
 * highlighted bar consistent. Call order matters: onAttach reads arguments and host interfaces,
 * onCreateView runs initViews and then setupEditor (which creates the handler and lists), and
 * onViewCreated posts the first refresh through that handler.
 */
package com.dalrivio.publik.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.EffectType;
import com.alvaza.utils.MiscUtils;
import com.dalrivio.publik.EditorHost;
import com.dalrivio.publik.R;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.adapter.EffectsAdapter;
import com.dalrivio.publik.adapter.EffectsDataAdapter;
import com.dalrivio.publik.cache.EffectRepository;
import com.dalrivio.publik.filtersort.SortListModel;
import com.dalrivio.publik.listener.EffectEditorCallback;
import com.dalrivio.publik.listener.EffectSelectionListener;
import com.dalrivio.publik.listener.IndexProvider;
import com.dalrivio.publik.listener.OnItemClickListener;
import com.dalrivio.publik.listener.SceneProvider;
import com.dalrivio.publik.model.EffectData;
import com.dalrivio.publik.model.EffectsTag;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.model.TimelineEffect;
import com.dalrivio.publik.ui.ParallaxRecyclerView;
import com.dalrivio.publik.ui.SubInfo;
import com.dalrivio.publik.ui.SubtitleThumbNailListener;
import com.dalrivio.publik.ui.edit.ThumbNailLines;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.EffectManager;
import com.dalrivio.publik.utils.ScrollSyncHandler;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.widgets.TimelineHorizontalScrollView;
import com.dalrivio.publik.widgets.TimelineScrollListener;
import com.dalrivio.publik.widgets.TimelineTouchListener;

import java.util.ArrayList;
import java.util.List;

public class EffectFreezeFragment extends BaseFragment {
    /**
     * Host-supplied gate for inserts. canApplyEffect vets a model before applyEffectModel adds it;
     * its second argument is the type stored from the last catalogue tap. onTimeChanged receives
     * the midpoint, in seconds, of an effect that removeEffect just deleted.
     */
    public interface EffectChecker {
        boolean canApplyEffect(EffectData model, String pathKey);

        void onTimeChanged(float currentTime);
    }
    /**
     * Argument keys written by newInstance; onAttach reads back only the two URL values.
     */
    private static final String PARAM_TYPE_URL = "param_type_url";
    private static final String PARAM_URL = "param_url";
    private static final String PARAM_GONE_MENU_BAR = "param_gone_bottom_menu";
    private static final String PARAM_SMALL_FUNCTION = "Small_function";
    /**
     * Message codes for the single Handler. Each code is removed before it is sent again, so at
     * most one of each kind is pending.
     */
    private static final int MSG_LOADED_EFFECT_DATA = 1565;
    private static final int MSG_REFRESH_DATA = 1566;
    private static final int MSG_STOP = 1567;
    private static final int MSG_UPDATE_SUBINFO = 1568;
    private static final int MSG_UPDATE_SELECTED_THUMB = 1569;
    private Handler handler;
    private String paramTypeUrl;
    private String paramUrl;
    /**
     * List handed to editorHost.setEffects. It is rebuilt from timelineEffects by position, so
     * both lists must keep the same length and order for indexOfNId results to apply to either.
     */
    @Deprecated
    private ArrayList<EffectInfo> appliedEffects;
    private SortListModel sortModel;
    private EffectsAdapter effectsAdapter;
    private EffectsDataAdapter dataAdapter;

    private ParallaxRecyclerView dataRecyclerView;
    private RecyclerView effectRecyclerView;
    private ImageView playerStateView;
    private ExtButton editItemButton;
    private ExtButton addItemButton;
    private ExtButton delItemButton;
    private LinearLayout menuLayout;
    private LinearLayout addLayout;
    private RelativeLayout tmpBarLayout;
    private TextView titleView;
    private TextView addProgressView;
    private LinearLayout timeLayout;
    private TextView totalDurationView;
    private ImageView fastStartButton;
    private ImageView fastEndButton;
    private ThumbNailLines thumbNailLines;
    private TimelineHorizontalScrollView timelineScrollView;
    /**
     * Tag index of the highlighted effect, or -1. The delete button removes the adapter item at
     * this position.
     */
    private int selectedIndex = -1;
    /**
     * Position in effectModels of the checked catalogue item. -1 means nothing is picked, and the
     * confirm button rejects that.
     */
    private int selectedDataIndex = -1;
    /**
     * hashCode of the effect last selected, used to skip reselecting the same item on every
     * playhead tick. -1 forces the next lookup to reselect.
     */
    private int selectedHash = -1;
    /**
     * When true, seekTo stretches editingEffect's bar to the playhead, and finishEditing writes
     * the final range back to the last timeline entry.
     */
    private boolean isEditingExisting;
    private TimelineEffect editingEffect;
    private ScrollSyncHandler timelineScroller;
    /**
     * Set when a change alters the video length. The next onPrepared rebuilds the thumbnail track
     * once and then clears the flag.
     */
    private boolean hasUnsavedChange;
    /**
     * Type string from the last catalogue tap. switchTo(0) nulls it, and applyEffectModel refuses
     * to insert while it is empty.
     */
    private String currentEffectType;
    /**
     * Type plus position of the checked catalogue item, compared on the next tap to detect a
     * repeat tap.
     */
    private String selectedKey;
    private String timeEffectName;
    /**
     * When true, refreshTask opens the picker (mode 2). It is set only on first entry with no
     * effects, and it is cleared whenever checkEffectPosition rejects the playhead.
     */
    private boolean showAddOnStart;
    /**
     * A positive value replaces the computed time at the end of the next programmatic scroll, then
     * resets to 0.
     */
    private int pendingSeekPosition;
    /**
     * Playhead in ms recorded when the picker opens; preview and confirm seek back to it. 0 means
     * not yet recorded.
     */
    private int playPosition;
    private boolean firstEntry = true;
    /**
     * True from onCompletion until the next onPrepared or position callback. While it is set,
     * finishEditing uses the full duration as the end time instead of the reported position.
     */
    private boolean isPlayerBusy;
    /**
     * True while a bar is dragged. It blocks selectEffectAt so the selection does not jump
     * mid-drag.
     */
    private boolean isDragging;
    /**
     * List position last scrolled to, so that updateTimeline scrolls only when the position
     * changes.
     */
    private int lastScrollPosition;
    private EditorHost player;
    /**
     * Video length in ms as tracked here. It grows by each inserted effect's length and shrinks on
     * removal, and it feeds timeToPixel and the fast-end button.
     */
    private int totalDuration;
    protected SceneProvider sceneProvider;
    private EditorHost.PlayerListener playerListener = new EditorHost.PlayerListener() {


        // At the end of playback the strip jumps to the end and shows the play icon. If the add
        // button carries the completion label, the player also rewinds to 0 and any open edit is
        // committed.
        @Override
        public void onCompletion() {
            isPlayerBusy = true;
            onPlayerStarted();
            if (addItemButton.getText().toString().equals(mContext.getString(R.string.complete))) {
                player.seekTo(0);
                seekToAndRefresh(0);
                finishEditing();
            }
        }

        // Rebuilds the thumbnail track only after a change flagged by applyEffectModel or
        // removeEffect, because the track width depends on the new duration.
        @Override
        public void onPrepared() {
            isPlayerBusy = false;
            if (hasUnsavedChange) {
                setupThumbnails();
                hasUnsavedChange = false;
            }
        }

        // Each position tick moves the strip and the selection. Once playback runs, a new (not
        // existing) edit is committed.
        @Override
        public void onPositionChanged(int position, int msg) {
            isPlayerBusy = false;
            seekToAndRefresh(position);
            if (!isEditingExisting && editingEffect != null && player.isPlaying()) {
                finishEditing();
            }
        }
    };
    private TimelineScrollListener timelineListener = new TimelineScrollListener() {
        // Until the first scroll end sets enableScrollListener, the strip's progress is not used;
        // the player position is used instead.
        private int currentProgress() {
            return enableScrollListener ? timelineScrollView.getProgress() : player.getCurrentPosition();
        }

        @Override
        public void onScrollBegin(View v, int x, int y, boolean bHand) {
            if (bHand && (!thumbNailLines.isDraggable() || player.isPlaying())
            ) {
                return;
            }
            int time = currentProgress();
            pausePlayback();
            setCurrentTime(time);

            player.seekTo(time);
            updateSelection(time);
        }

        @Override
        public void onScrollProgress(View v, int x, int y, boolean bHand) {
            if (bHand && (!thumbNailLines.isDraggable() || player.isPlaying())) {
                return;
            }
            int time = currentProgress();

            // Clamped to the video: progress 10 250 on a 10 000 ms video seeks to 10 000.
            time = Math.max(0, Math.min(player.getDuration(), time));
            player.seekTo(time);
            setCurrentTime(time);
            updateSelection(time);
        }

        @Override
        public void onScrollEnd(View v, int x, int y, boolean bHand) {
            // Only programmatic scrolls seek here, because a user scroll has already sought in
            // onScrollProgress. A positive pendingSeekPosition wins once and is then reset, so
            // later scrolls compute their own time.
            if (!bHand) {
                int time = currentProgress();

                time = Math.max(0, Math.min(player.getDuration(), time));
                if (pendingSeekPosition > 0) {
                    time = pendingSeekPosition;
                    pendingSeekPosition = 0;
                }
                player.seekTo(time);
                setCurrentTime(time);
                updateSelection(time);
            }
            // The first scroll end switches currentProgress over to the strip's own progress for
            // the rest of the view's life.
            if (!enableScrollListener) {
                enableScrollListener = true;
            }
        }
    };
    /**
     * A touch on the strip pauses playback and sets allowScroll to false for the gesture, which
     * stops ScrollSyncHandler position callbacks from seeking.
     */
    private TimelineTouchListener viewTouchListener = new TimelineTouchListener() {
        @Override
        public void onActionDown() {
            pausePlayback();
            // A touch during an existing-effect edit commits that edit instead of seeking.
            if (editingEffect != null && isEditingExisting) {
                finishEditing();
            } else {
                int time = timelineScrollView.getProgress();
                player.seekTo(time);
                setCurrentTime(time);
                updateSelection(time);
            }
            allowScroll = false;
        }
        @Override
        public void onActionMove() {
            int time = timelineScrollView.getProgress();
            time = Math.max(0, Math.min(player.getDuration(), time));
            player.seekTo(time);
            setCurrentTime(time);
            updateSelection(time);
        }

        @Override
        public void onActionUp() {
            timelineScrollView.stopFling();
            int time = timelineScrollView.getProgress();
            time = Math.max(0, Math.min(player.getDuration(), time));
            setCurrentTime(time);
            updateSelection(time);

            // allowScroll is turned back on 100 ms after lift rather than at once, so list
            // position callbacks that arrive right after the gesture are still ignored.
            timelineScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    allowScroll = true;
                }
            }, 100);
        }

    };
    /**
     * Posted from onViewCreated. It draws the bars and records the playhead into playPosition. It
     * resets selectedHash so the item under the playhead is reselected, then opens the picker on
     * first entry with no effects, or the main menu otherwise.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {

            updateSubInfo();
            playPosition = player.getCurrentPosition();
            selectedHash = -1;
            seekToAndRefresh(playPosition);
            if (showAddOnStart) {
                switchTo(2);
            } else {
                switchTo(0);
            }
        }
    };
    /**
     * Scales ms to strip pixels by the ratio of thumb width to totalDuration, so totalDuration
     * maps to the track end, the same offset onPlayerStarted scrolls to.
     */
    private int timeToPixel(long time) {
        return (int) (time * (thumbNailLines.getThumbWidth() / totalDuration));
    }
    /**
     * Gate for ScrollSyncHandler position callbacks. It is false during playback, previews and
     * touches, so list scrolling does not seek the player then.
     */
    private boolean allowScroll = true;

    /**
     * Stores the values in the argument Bundle. The two URLs later feed the catalogue request in
     * setupEditor.
     */
    public static EffectFreezeFragment newInstance(String typeUrl, String url, boolean bGoneMenu, boolean bSmallFunction) {
        Bundle args = new Bundle();
        args.putString(PARAM_TYPE_URL, typeUrl);
        args.putString(PARAM_URL, url);
        args.putBoolean(PARAM_GONE_MENU_BAR, bGoneMenu);
        args.putBoolean(PARAM_SMALL_FUNCTION, bSmallFunction);

        EffectFreezeFragment fragment = new EffectFreezeFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Linear search for the first model with the given key. A null list or no match returns null,
     * which loadEffectData treats as not cached.
     */
    private EffectData findEffectModel(List<EffectData> dataList, String id) {
        if (dataList != null) {
            for (int i = 0, size = dataList.size(); i < size; i++) {
                EffectData model = dataList.get(i);
                if (model.getKey().equals(id)) {
                    return model;
                }
            }
        }
        return null;
    }
    /**
     * Timeline-side record of each effect, with color and name. The bar drag handler and
     * finishEditing edit entries here and then regenerate appliedEffects from this list.
     */
    @Deprecated
    private ArrayList<TimelineEffect> timelineEffects = new ArrayList<>();

    /**
     * Regenerates appliedEffects from timelineEffects in the same order, with an empty key in each
     * tag. Callers then push the result to editorHost.setEffects.
     */
    private void rebuildAppliedEffects(boolean keepTimeline) {
        appliedEffects.clear();
        for (TimelineEffect te : timelineEffects) {
            EffectInfo info = new EffectInfo();
            info.setEffectType(te.getType());
            info.setFilterId(te.getFilterId());
            info.setTag(new EffectsTag("", te.getName(), te.getEffectType(), te.getNId()));
            info.setTimelineRange(te.getStartTime(), te.getEndTime());
            appliedEffects.add(info);
        }
    }

    /**
     * Order-sensitive: sizes must match and equals() must hold pair by pair, so the same effects
     * in a different order count as a change.
     */
    private boolean isSameEffects(ArrayList<EffectInfo> list, ArrayList<EffectInfo> other) {
        if (list.size() != other.size()) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).equals(other.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Back handling while the picker is open. An open edit is committed and nothing else happens.
     * Otherwise, effects that differ from savedEffects bring up the discard dialog and return -2.
     * With no difference, the panel closes: savedEffects is restored and pushed to the host, the
     * selection listener is reset and mode 0 returns. Every path except the dialog returns 1.
     */
    private int resolveBackPress() {
        if (editingEffect != null) {
            finishEditing();
        } else {
            if (!isSameEffects(appliedEffects, savedEffects)) {
                showDiscardDialog();
                return -2;
            } else if (addLayout.getVisibility() == View.VISIBLE) {
                appliedEffects.clear();
                appliedEffects.addAll(savedEffects);
                editorHost.setEffects(appliedEffects);
                if (editingEffect != null) {
                    thumbNailLines.removeSub(editingEffect.getNId());
                    editingEffect = null;
                }
                effectCallback.onReset();
                switchTo(0);
                syncSelectionWithProgress();
            }
        }
        return 1;
    }

    /**
     * The negative button does nothing; the positive one reruns the activity's back press.
     */
    private void showDiscardDialog() {
        DialogUtils.showAlertDialog(mContext,
                mContext.getString(R.string.dialog_tips),
                mContext.getString(R.string.cancel_all_changed),
                mContext.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, mContext.getString(R.string.sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().onBackPressed();
                    }
                }, false, null).show();
    }

    /**
     * Host contracts are taken by cast, so the context must implement EffectEditorCallback and the
     * activity SceneProvider, or a ClassCastException follows. player is set only when the
     * activity is also an EditorHost. A blank type URL is stored as null; any other is trimmed.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = getContext();
        editorHost = (EffectEditorCallback) context;
        sceneProvider = (SceneProvider) getActivity();
        if (getActivity() instanceof EditorHost) {
            player = (EditorHost) getActivity();
        }
        Bundle args = getArguments();
        String typeUrl = args.getString(PARAM_TYPE_URL);
        this.paramTypeUrl = TextUtils.isEmpty(typeUrl) ? null : typeUrl.trim();
        paramUrl = args.getString(PARAM_URL);
        timeEffectName = getString(R.string.effcet_time);
    }

    @Override
    public int onBackPressed() {
        if (addLayout.getVisibility() == View.VISIBLE) {
            return resolveBackPress();
        } else if (menuLayout.getVisibility() == View.VISIBLE) {
            if (!isSameEffects(appliedEffects, savedEffects)) {
                showDiscardDialog();
                return -2;
            }
            return -3;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Tests whether an effect may start at this ms, toasting the reason when bHint is set and
     * clearing showAddOnStart on failure. It fails before the timeline start, past end = duration
     * - 10 - out - in, and within min(end/20, 500) ms before end + in. Example: duration 10 010,
     * in 0, out 0 gives end 10 000 and a 500 margin, so 9 700 fails with the between message and 9
     * 400 passes.
     */
    private boolean checkEffectPosition(int time, boolean bHint) {
        time = Math.max(0, time);
        int in = Timeline.getInstance().getTimelineStart();
        boolean sub = true;
        if (time < in) {
            if (bHint)
                onToast(R.string.addeffects_video_head_failed);
            sub = false;
            showAddOnStart = false;
        } else {
            int out = Timeline.getInstance().getTimelineEnd();
            int end = (player.getDuration() - 10) - out - in;
            if (time > end) {
                if (bHint)
                    onToast(R.string.addeffects_video_end_failed);
                sub = false;
                showAddOnStart = false;
            } else {

                end -= Math.min(end / 20, 500);
                end += in;
                if (time > end) {
                    if (bHint)
                        onToast(R.string.addeffects_video_between_failed);
                    sub = false;
                    showAddOnStart = false;
                }
            }
        }
        return sub;
    }
    /**
     * The adapter gets a new list holding the same items, so adding to or removing from
     * currentEffects does not change what it shows until the next refresh. -1 highlights nothing.
     */
    private void refreshEffectList(int selectionIndex) {
        ArrayList<EffectInfo> effects = new ArrayList<>();
        effects.addAll(currentEffects);
        effectsAdapter.setEffects(effects, selectionIndex);
    }

    /**
     * Finds the effect at this time via TimeUtils.getEffect. The add button is disabled where
     * checkEffectPosition would reject an insert. The adapter selection, bar edit mode and move
     * rules are updated only when the found effect's hash differs from selectedHash. When no
     * effect is found, the selection and both stored indexes are cleared.
     */
    private void selectEffectAt(int position, int min) {
        if (isDragging) return;
        addItemButton.setEnabled(!isAddBlocked(position));
        EffectInfo item = TimeUtils.getEffect(effectsAdapter.getEffects(),
                position, min);
        if (item != null) {
            if (item.hashCode() != selectedHash) {
                effectsAdapter.selectEffect(item);
                EffectsTag tag = (EffectsTag) item.getTag();
                selectedIndex = tag.getIndex();
                thumbNailLines.editSub(tag.getNId());
                updateToolsForEffect(item, tag);
                selectedHash = item.hashCode();
            }
            delItemButton.setEnabled(true);
        } else {
            selectedHash = -1;
            selectedIndex = -1;
            clearSelection();
        }
    }

    /**
     * Bars of SLOW, REPEAT or REVERSE effects, or of effects whose tag type matches either fixed
     * string, cannot be moved; all others can. Both cases enable the overall handle.
     */
    private void updateToolsForEffect(EffectInfo item, EffectsTag tag) {
        if (item.getEffectType() == EffectType.SLOW || item.getEffectType() == EffectType.REPEAT
                || item.getEffectType() == EffectType.REVERSE || "\u5b9a\u683c".equals(tag.getEffectType())
                || "\u8f6c\u573a".equals(tag.getEffectType())) {
            thumbNailLines.setMoveItem(false);
            thumbNailLines.setNeedOverall(true);
        } else {
            thumbNailLines.setMoveItem(true);
            thumbNailLines.setNeedOverall(true);
        }
    }
    /**
     * Inserts an effect that lengthens the video. The start is the playhead in seconds, or 0 at
     * the end, and a zero duration becomes 3 s. Insertion is refused with a toast when the start
     * lies inside an existing effect, no catalogue type is picked, or the checker is missing or
     * says no.
     */
    private void applyEffectModel(EffectData dataModel) {
        float time = TimeUtils.msToS(player.getCurrentPosition());
        time = time < TimeUtils.msToS(player.getDuration()) ? time : 0;
        float duration = dataModel.getDuration();
        if (duration == 0) {
            dataModel.setDuration(3);
            duration = 3;
        }
        float effectEndTime = duration + time;

        if (EffectsDataAdapter.isSupportedType(dataModel.getType())) {
            boolean isBetween = false;
            // Bounds are strict: with effects at [2,4] and [6,8] s, a start of 3 is rejected,
            // while 4 or 5 is allowed.
            for (int i = 0, size = currentEffects.size(); i < size; i++) {
                EffectInfo info = currentEffects.get(i);

                if (info.getStartTime() < time
                        && info.getEndTime() > time) {
                    isBetween = true;
                    break;
                }
            }
            hasUnsavedChange = true;

            if (!isBetween && !TextUtils.isEmpty(currentEffectType) && effectChecker != null
                    && effectChecker.canApplyEffect(dataModel, currentEffectType)) {
                // On success totalDuration grows by the duration in ms. Example: inserting 3 s at
                // 5 s creates [5,8], moves [6,8] to [9,11] and leaves [2,4] alone.
                totalDuration += TimeUtils.sToMs(dataModel.getDuration());
                EffectInfo effectInfo = new EffectInfo(dataModel.getFilterId());
                effectInfo.setTimelineRange(time, effectEndTime);
                effectInfo.setTag(new EffectsTag(dataModel.getKey(), dataModel.getName(),
                        dataModel.getType(), TimeUtils.createId()));
                // Effects starting after the new one are pushed back by its length, once, here.
                for (EffectInfo e : currentEffects) {
                    if (e.getStartTime() > time) {
                        e.offset(duration);
                    }
                }
                // Added after the shift loop so that the new effect itself is not offset.
                currentEffects.add(effectInfo);
                updateSubInfo();
                refreshTimeline();
                totalDurationView.setText(TimeFormatter.format(player.getDuration(), true, true));

            } else {
                // A refusal clears the change flag, so onPrepared does not rebuild the track.
                hasUnsavedChange = false;
                onToast(getString(R.string.effect_dingge_error));
            }
        }

        // Every path ends back in mode 0, including an unsupported type that skips all of the
        // above.
        switchTo(0);
    }

    /**
     * Reads player.getDuration for the total label, so player must already be set by onAttach.
     */
    private void initViews() {
        menuLayout = $(R.id.ll_menu);
        addLayout = $(R.id.ll_add);
        tmpBarLayout = $(R.id.tmpBar);
        effectRecyclerView = $(R.id.recyclerView);
        titleView = $(R.id.tvTitle);
        titleView.setText(R.string.dingge);
        TextView tmp = $(R.id.tvEffectTitle);
        tmp.setText(R.string.dingge);
        addProgressView = $(R.id.tvAddProgress);
        timeLayout = $(R.id.llTime);
        totalDurationView = $(R.id.tv_total_duration);
        fastStartButton = $(R.id.btn_fast_start);
        fastEndButton = $(R.id.btn_fast_end);
        timelineScrollView = $(R.id.priview_subtitle_line);
        thumbNailLines = $(R.id.subline_view);
        thumbNailLines.setIsMoved(false);
        playerStateView = $(R.id.ivPlayerState);
        editItemButton = $(R.id.btn_edit_item);
        addItemButton = $(R.id.btn_add_item);
        delItemButton = $(R.id.btn_del_item);
        $(R.id.rv_sort).setVisibility(View.GONE);
        dataRecyclerView = $(R.id.rv_data);

        // The strip forwards scroll and touch events to the listeners defined above.
        timelineScrollView.addScrollListener(timelineListener);
        timelineScrollView.setViewTouchListener(viewTouchListener);
        thumbNailLines.setScrollView(timelineScrollView);
        thumbNailLines.setCantouch(true);
        thumbNailLines.setMoveItem(true);
        thumbNailLines.setEnableRepeat(true);
        thumbNailLines.setNeedOverall(true);
        // Bar drag callbacks: the dragged bar's id and its new ms range are collected while moving
        // and written back on release.
        thumbNailLines.setSubtitleThumbNailListener(new SubtitleThumbNailListener() {
            boolean scrolling;
            boolean ignoreFlag = false;
            int subIndex;
            int startValue;
            int endValue;
            int previousStart;

            @Override
            public void onTouchDown() {
                pausePlayback();
            }

            @Override
            public void onTouchMove(int index, int start, int end) {
                timeLayout.setVisibility(View.GONE);
                previousStart = startValue;
                startValue = start;
                endValue = end;
                scrolling = false;
                subIndex = index;
                if (player != null) {
                    isDragging = true;
                    // Pressed thumb 1 or 2 means a handle is being dragged. Any other value counts
                    // as scrolling, which shows a direction arrow based on whether start grew or
                    // shrank since the last move.
                    if (thumbNailLines.getPressedThumb() != 2 && thumbNailLines.getPressedThumb() != 1) {
                        scrolling = true;
                    }

                    int time = timelineScrollView.getProgress();
                    player.seekTo(time);
                    setCurrentTime(time);
                }
                if (scrolling) {
                    if (start > previousStart) {
                        $(R.id.arrow_left).setVisibility(View.GONE);
                        $(R.id.arrow_right).setVisibility(View.VISIBLE);
                    } else if (start < previousStart) {
                        $(R.id.arrow_left).setVisibility(View.VISIBLE);
                        $(R.id.arrow_right).setVisibility(View.GONE);
                    }
                }
            }


            @Override
            public void onTouchUp() {
                timeLayout.setVisibility(View.VISIBLE);
                isDragging = false;
                if (scrolling) {
                    player.seekTo(timelineScrollView.getProgress());
                    $(R.id.arrow_left).setVisibility(View.GONE);
                    $(R.id.arrow_right).setVisibility(View.GONE);
                }
                isDragging = false;
                // subIndex holds a bar id, so indexOfNId turns it into a list index. That index
                // also works for timelineEffects because appliedEffects is rebuilt from it in
                // order.
                int index = indexOfNId(subIndex);
                int time = player.getCurrentPosition();
                if (index >= 0) {
                    TimelineEffect te = timelineEffects.get(index);
                    if (te != null) {
                        // Bar values are in ms and are stored as seconds. After the host receives
                        // the new list, the selection is dropped if the playhead now lies outside
                        // the moved range.
                        te.setStartTime(TimeUtils.msToS(startValue));
                        te.setEndTime(TimeUtils.msToS(endValue));
                        timelineEffects.set(index, te);
                        rebuildAppliedEffects(false);
                        editorHost.setEffects(appliedEffects);

                        float current = MiscUtils.ms2s(time);
                        if (te.getStartTime() > current || current > te.getEndTime()) {
                            index = -1;
                        }
                    }
                }
                refreshEffectList(index);
                subIndex = 0;
                ignoreFlag = false;
                if (index >= 0) {
                    selectEffectAt(time, index);
                } else {
                    clearSelection();
                }
            }
        });

        playerStateView.setOnClickListener(  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        // Runs deleteSelectedEffect, which acts only during an existing-effect edit.
        editItemButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedEffect();
            }
        });
        addItemButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClicked();
            }
        });
        delItemButton.setOnClickListener(  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the adapter item at selectedIndex, as recorded by selectEffectAt or a
                // list tap.
                removeEffect(selectedIndex);
            }
        });

        if (bGoneMenu) {
            $(R.id.btnLeft).setVisibility(View.GONE);
            $(R.id.btnRight).setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        }
        $(R.id.btnLeft).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        $(R.id.ivEffectCancel).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiscardDialog();
            }
        });
        // Confirms the pick. It needs a checked catalogue item, rewinds to playPosition and
        // repeats checkEffectPosition's three tests with toasts. Pending handler messages, such as
        // a preview stop, are dropped first. Time-type models are skipped. Filter id 0 means the
        // effect is not registered yet and only toasts. A positive duration goes through
        // applyEffectModel with a strip refresh one second later; otherwise addEffectModel places
        // it without shifting.
        $(R.id.ivEffectSure).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedDataIndex < 0) {
                    onToast(getString(R.string.toast_effects));
                    return;
                }
                pausePlayback();
                player.seekTo(playPosition);
                int time = playPosition;
                int in = Timeline.getInstance().getTimelineStart();
                if (time < in) {
                    onToast(R.string.addeffects_video_head_failed);
                    return;
                }
                int out = Timeline.getInstance().getTimelineEnd();
                int end = (player.getDuration() - 10) - out - in;
                if (time > end) {
                    onToast(R.string.addeffects_video_end_failed);
                    return;
                }
                end -= Math.min(end / 20, 500);
                end += in;
                if (time > end) {
                    onToast(R.string.addeffects_video_between_failed);
                    return;
                }
                EffectData model = effectModels.get(selectedDataIndex);

                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                if (!timeEffectName.equals(model.getType())) {
                    int data = EffectManager.getInstance().getFilterId(model.getKey());
                    if (data != 0) {
                        if (model.getDuration() > 0) {
                            applyEffectModel(model);
                            handler.removeMessages(MSG_UPDATE_SELECTED_THUMB);
                            handler.sendEmptyMessageDelayed(MSG_UPDATE_SELECTED_THUMB, 1000);
                        } else {
                            addEffectModel(model);
                        }

                    } else {
                        onToast(getString(R.string.dialog_download_ing));
                    }
                }
                player.seekTo(playPosition);
            }
        });

        // Commits an open edit, or otherwise reports confirmation and seeks to the current
        // position.
        $(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editingEffect != null) {
                    finishEditing();
                } else {
                    effectCallback.onConfirm();
                    player.seekTo(player.getCurrentPosition());
                }
            }
        });
        totalDurationView.setText(TimeFormatter.format(player.getDuration(), true, true));

        // Jumps to 50 ms; the end button does the same at totalDuration - 50 ms. Both pause first
        // so playback does not move the strip again.
        fastStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                }
                int duration = 50;
                scrollTimelineTo(timeToPixel(duration));
                updateTimeline(duration, false);

            }
        });
        fastEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                }
                int duration = 50;
                scrollTimelineTo(timeToPixel(totalDuration - duration));
                updateTimeline(totalDuration - duration, false);

            }
        });
    }

    /**
     * Without a player it only calls onReset. Otherwise it registers the player listener, sizes
     * the strip, creates the handler and lists, starts the catalogue load and wires both recycler
     * views. resetEffects must precede rebuildTimelineEffects because appliedEffects starts out
     * null.
     */
    private void setupEditor() {
        if (player != null) {
            player.addPlayerListener(playerListener);
            totalDuration = player.getDuration();
            setupThumbnails();
            initHandler();
            resetEffects();
            rebuildTimelineEffects();
            thumbNailLines.setEnableAnim(false);
            // Catalogue loading has two steps: loadSorts reports categories, and the first
            // supported one has its items requested. onItemsLoaded forwards the items to the
            // handler. A failure only dismisses the progress dialog.
            sortModel = new SortListModel(new SortListModel.SortListCallback() {
                @Override
                public void onFailed() {
                    DialogUtils.dismissDialog();
                }

                @Override
                public void onSortsLoaded(ArrayList<ISortApi> list) {
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            ISortApi api = list.get(i);
                            if (EffectsDataAdapter.isSupportedType(api.getName())) {
                                sortModel.loadSpecialEffects(api.getId(), api.getName());
                                return;
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(List list) {
                }

                @Override
                public void onItemsLoaded(List list, String sortId) {
                    DialogUtils.dismissDialog();
                    if (handler != null) {
                        handler.removeMessages(MSG_LOADED_EFFECT_DATA);
                        handler.obtainMessage(MSG_LOADED_EFFECT_DATA, list).sendToTarget();
                    }
                }
            }, paramTypeUrl, paramUrl, "specialeffects");
            dataAdapter = new EffectsDataAdapter(getContext());
            dataRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            dataRecyclerView.setAdapter(dataAdapter);
            dataAdapter.setSingleCheck(true);
            dataAdapter.setCallback(new EffectsDataAdapter.Callback() {
                @Override
                public VirtualVideoView getVideoView() {
                    return editorHost.getVideoView();
                }

                @Override
                public void onItemClick(int position, String type) {
                    // The selection key is type concatenated with position, so the same position
                    // under another type counts as a new pick. On a repeat tap, an empty effect
                    // list is pushed to the host to drop the preview.
                    String key = type + position;
                    if (TextUtils.equals(key, selectedKey)) {
                        // tapping the selected item again cancels the preview
                        selectedKey = "";
                        dataAdapter.clearChecked();
                        editorHost.setEffects(new ArrayList<EffectInfo>());
                        player.start();
                        selectedDataIndex = -1;
                    } else {
                        selectedDataIndex = position;
                        currentEffectType = type;
                        selectedKey = key;
                        previewEffect();
                    }
                }

                @Override
                public VirtualVideo getVirtualVideo() {
                    return editorHost.getVideo();
                }
            });
            sortModel.loadSorts();
            effectsAdapter = new EffectsAdapter();
            LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            effectRecyclerView.setLayoutManager(manager);
            effectRecyclerView.setAdapter(effectsAdapter);
            // Scrolling the effect list reports a time. It seeks the player and strip only while
            // allowScroll is true, and passes true so that updateTimeline does not scroll the list
            // back.
            timelineScroller = new ScrollSyncHandler(effectRecyclerView, manager, effectsAdapter, new ScrollSyncHandler.PositionListener() {
                @Override
                public void onPosition(int time) {
                    if (allowScroll) {
                        if (player != null) {
                            player.seekTo(time);
                        }
                        seekTo(time, true);
                    }
                }
            });
            timelineScroller.attach();
            // Enters mode 1. If the playhead is outside the tapped effect, it moves 10 ms inside
            // the nearer edge: an effect at [2,4] s with the playhead at 5 000 ms seeks to 3 990.
            // It then builds editingEffect from that range with color 0 and highlights the bar.
            effectsAdapter.setListener(new OnItemClickListener<EffectInfo>() {
                @Override
                public void onItemClick(int position, EffectInfo info) {
                    selectedIndex = position;
                    isEditingExisting = false;
                    switchTo(1);
                    pausePlayback();
                    selectedHash = info.hashCode();
                    int current = player.getCurrentPosition();
                    if (TimeUtils.sToMs(info.getStartTime()) > current) {
                        int time = TimeUtils.sToMs(info.getStartTime()) + 10;
                        player.seekTo(time);
                        seekToAndRefresh(time);
                    } else if (TimeUtils.sToMs(info.getEndTime()) < current) {
                        int time = TimeUtils.sToMs(info.getEndTime()) - 10;
                        player.seekTo(time);
                        seekToAndRefresh(time);
                    }
                    EffectsTag tag = (EffectsTag) info.getTag();
                    int nId = tag.getNId();
                    editingEffect = new TimelineEffect(info.getFilterId(), info.getStartTime(), info.getEndTime(), 0,
                            nId);
                    updateToolsForEffect(info, tag);
                    if ("\u8f6c\u573a".equals(tag.getEffectType())) {
                        thumbNailLines.setNeedOverall(true);
                    }
                    thumbNailLines.selectSub(nId);
                    thumbNailLines.editSub(tag.getNId());
                    updateToolsForEffect(info, tag);
                }
            });
            pausePlayback();
            // The picker is offered only on first entry, and only when neither list holds an
            // effect.
            if (firstEntry) {
                showAddOnStart = appliedEffects.size() <= 0 && currentEffects.size() <= 0;
            } else {
                showAddOnStart = false;
            }
            // Posted so that the strip is laid out before it is scrolled to the playhead.
            timelineScrollView.post(new Runnable() {
                @Override
                public void run() {
                    seekTo(player.getCurrentPosition(), false);
                }
            });
        } else {
            effectCallback.onReset();
        }
    }

    /**
     * Matches the adapter item's bar id in currentEffects, removes that entry, shrinks
     * totalDuration, drops its bar and pulls later effects left. Example: removing [5,8] from
     * [2,4], [5,8], [9,11] s moves [9,11] to [6,8]. The redraw runs 100 ms later through
     * MSG_UPDATE_SUBINFO, which also clears editingEffect.
     */
    private void removeEffect(int removePosition) {
        EffectInfo selected = effectsAdapter.getEffect(removePosition);
        if (selected == null) {
            return;
        }
        int nid = ((EffectsTag) selected.getTag()).getNId();
        float timeStart = -1;
        float removeDuration = 0;
        int start = -1;
        for (int i = 0, size = currentEffects.size(); i < size; i++) {
            if (nid == ((EffectsTag) currentEffects.get(i).getTag()).getNId()) {
                EffectInfo info = currentEffects.remove(i);
                hasUnsavedChange = true;
                effectChecker.onTimeChanged((info.getStartTime() + info.getEndTime()) / 2);
                timeStart = info.getEndTime();
                removeDuration = info.getEndTime() - info.getStartTime();
                totalDuration -= TimeUtils.sToMs(removeDuration);

                if (info.getTag() != null) {
                    thumbNailLines.removeSub(nid);
                }
                start = i;
                break;
            }
        }
        if (start >= 0) {
            // shift the following effects back by the removed duration
            for (int i = start, size = currentEffects.size(); i < size; i++) {
                EffectInfo info = currentEffects.get(i);
                if (info.getStartTime() >= timeStart) {
                    info.offset(-removeDuration);
                }
            }
            handler.removeMessages(MSG_UPDATE_SUBINFO);
            handler.sendEmptyMessageDelayed(MSG_UPDATE_SUBINFO, 100);
        }
    }

    public void showPauseIcon() {
        if (playerStateView != null) {
            playerStateView.setImageResource(R.drawable.vepub_btn_edit_pause);
        }
    }
    /**
     * While an existing effect is being edited, its bar end follows the playhead, except at 0.
     * flag is passed to updateTimeline as needShow; true means the effect list is not scrolled.
     */
    private void seekTo(int time, boolean flag) {
        if (editingEffect != null && isEditingExisting && time != 0) {
            thumbNailLines.applySubTime(editingEffect.getFilterId(), TimeUtils.sToMs(editingEffect.getStartTime()), time);
        }
        scrollTimelineTo(timeToPixel(time));
        updateTimeline(time, flag);
    }


    /**
     * Adds an effect without lengthening the video. It spans from the playhead for the model
     * duration (3 s if 0), capped at the video end. It is recorded in timelineEffects and
     * appliedEffects and drawn as a new bar with a fresh id. Nothing is shifted and currentEffects
     * is not touched, and editingEffect is set and cleared again within the call.
     */
    private void addEffectModel(EffectData model) {
        float startTime = TimeUtils.msToS(player.getCurrentPosition());
        float totalDuration = TimeUtils.msToS(player.getDuration());
        if (model.getDuration() == 0) {
            model.setDuration(3);
        }
        float endTime = Math.min(totalDuration, model.getDuration() + startTime);
        int hash = TimeUtils.createId();
        TimelineEffect effect = new TimelineEffect(model.getFilterId(), startTime, endTime, model.getColor(), hash);
        effect.setEffectType(model.getType());
        effect.setName(model.getName());
        timelineEffects.add(effect);
        editingEffect = new TimelineEffect(model.getFilterId(), startTime, endTime, model.getColor(), hash);
        thumbNailLines.addSub(TimeUtils.sToMs(startTime), TimeUtils.sToMs(endTime), "", hash);

        EffectInfo info = new EffectInfo(model.getFilterId());
        info.setTimelineRange(startTime, endTime);
        info.setTag(new EffectsTag(model.getKey(), model.getName(), model.getType(), hash));
        appliedEffects.add(info);
        refreshTimeline();
        switchTo(0);
        editingEffect = null;
    }

    /**
     * Panel states: 0 is the main menu with Add and clears the picked type. 1 is editing a
     * selected effect, with delete enabled. 2 is the picker, whose layout is not shown when
     * checkEffectPosition rejects playPosition. 3 shows the menu and edit buttons, with the top
     * bar invisible but still taking space.
     */
    private void switchTo(int mode) {
        if (mode == 0) {
                if (mBarCallBack != null)
                    mBarCallBack.setBottomMenuVisible(true);
            editItemButton.setVisibility(View.GONE);
            addItemButton.setVisibility(View.VISIBLE);
            delItemButton.setEnabled(false);
            tmpBarLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
            addItemButton.setText(getText(R.string.add));
            currentEffectType = null;
            hideTitleIfEmpty();
        } else if (mode == 1) {
 
                if (mBarCallBack != null)
                    mBarCallBack.setBottomMenuVisible(false);
            editItemButton.setVisibility(View.GONE);
            addItemButton.setVisibility(View.VISIBLE);
            delItemButton.setEnabled(true);
            tmpBarLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
            addItemButton.setText(getText(R.string.right));
            hideTitleIfEmpty();
        } else if (mode == 2) {
 
                if (mBarCallBack != null)
                    mBarCallBack.setBottomMenuVisible(false);
            if (!checkEffectPosition(playPosition, true)) {
                return;
            }
            editItemButton.setVisibility(View.VISIBLE);
            addItemButton.setVisibility(View.VISIBLE);
            delItemButton.setEnabled(false);
            tmpBarLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
            addLayout.setVisibility(View.VISIBLE);
            addItemButton.setText(getText(R.string.right));

        } else if (mode == 3) {

                if (mBarCallBack != null)
                    mBarCallBack.setBottomMenuVisible(false);
            editItemButton.setVisibility(View.VISIBLE);
            addItemButton.setVisibility(View.VISIBLE);
            delItemButton.setEnabled(false);
            tmpBarLayout.setVisibility(View.INVISIBLE);
            menuLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
            addItemButton.setText(getText(R.string.right));
            hideTitleIfEmpty();
        }
    }


    /**
     * Negative times display as 0. The adapter maps the time to a list position, and the list
     * scrolls only when that position changed and needShow is false. The list is visible only
     * where more than one effect covers the time.
     */
    private void updateTimeline(int time, boolean needShow) {
        if (time < 0) {
            time = 0;
        }
        addProgressView.setText(TimeFormatter.format(time, true, true));
        thumbNailLines.setDuration(time);
        int position = effectsAdapter.updateTime(time);
        if (position != lastScrollPosition) {
            if (!needShow) {
                scrollToPosition(position, effectRecyclerView);
            }
            lastScrollPosition = position;
        }
        if (effectsAdapter.countEffectsAt(time) > 1) {
            effectRecyclerView.setVisibility(View.VISIBLE);
        } else {
            effectRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Plays the picked effect once from playPosition without committing it; the first call records
     * the playhead and later calls seek back to it. Time-type and unregistered (id 0) models are
     * skipped. The end is start plus duration, capped at the video end: an 8 s start, 3 s duration
     * and 10 s video give [8,10]. A positive duration sends that single effect to the selection
     * listener and stops after the duration (one second more for unsupported types). Otherwise it
     * plays one second with nothing applied.
     */
    private void previewEffect() {
        EffectData model = effectModels.get(selectedDataIndex);
        if (playPosition == 0) {
            playPosition = player.getCurrentPosition();
        } else {
            player.seekTo(playPosition);
        }
        int data = EffectManager.getInstance().getFilterId(model.getKey());
        if (timeEffectName.equals(model.getType()) || data == 0) {
            return;
        }
        float startTime = TimeUtils.msToS(playPosition);
        float endTime = TimeUtils.msToS(player.getDuration());
        startTime = startTime < endTime ? startTime : 0;
        if (EffectsDataAdapter.isSupportedType(model.getType())) {

            if (model.getDuration() == 0) {
                model.setDuration(3);
            }
        }
        float duration = model.getDuration();
        endTime = model.getDuration() + startTime + (model.getDuration() > 0 ? 0 : 3);
        endTime = endTime > TimeUtils.msToS(player.getDuration()) ? TimeUtils
                .msToS(player.getDuration()) : endTime;
        ArrayList<EffectInfo> list = new ArrayList<EffectInfo>();
        // Blocks list-driven seeks during the preview; pausePlayback from MSG_STOP turns them back
        // on.
        allowScroll = false;
        if (duration > 0) {
            EffectInfo effectInfo = new EffectInfo(data);
            effectInfo.setTimelineRange(startTime, endTime);
            list.add(effectInfo);
            effectCallback.onEffectsChanged(list);
            player.start();
            handler.removeMessages(MSG_STOP);
            if (EffectsDataAdapter.isSupportedType(model.getType())) {
                handler.sendEmptyMessageDelayed(MSG_STOP, TimeUtils.sToMs(model.getDuration()));
            } else {
                handler.sendEmptyMessageDelayed(MSG_STOP, TimeUtils.sToMs(model.getDuration() + 1));
            }
        } else {
            player.start();
            handler.removeMessages(MSG_STOP);
            handler.sendEmptyMessageDelayed(MSG_STOP, 1000);
        }
    }

    /**
     * Only the Add label counts, so while editing, position never disables the button.
     */
    private boolean isAddBlocked(int time) {
        return getString(R.string.add).equals(addItemButton.getText().toString().trim())
                && !checkEffectPosition(time, false);
    }

    /**
     * Commits the current edit. For an existing effect, the end is the playhead, or the full
     * duration right after completion or when the playhead is before the start. That range is
     * written to the last entry of appliedEffects and timelineEffects and to its bar. In every
     * case editingEffect is cleared, mode 0 returns and the selection follows the strip.
     */
    private void finishEditing() {
        if (editingEffect == null) {
            return;
        }
        if (isEditingExisting) {
            pausePlayback();
            float endTime;
            if (isPlayerBusy) {
                endTime = TimeUtils.msToS(player.getDuration());
            } else {
                endTime = TimeUtils.msToS(player.getCurrentPosition());
            }
            // The edited effect is taken to be the last entry. With empty lists only the state
            // reset below runs.
            int last = timelineEffects.size() - 1;
            if (last >= 0) {
                if (editingEffect.getStartTime() > endTime) {
                    endTime = TimeUtils.msToS(player.getDuration());
                }
                appliedEffects.get(last).setTimelineRange(editingEffect.getStartTime(), endTime);
                editorHost.setEffects(appliedEffects);
            }
            if (last >= 0) {
                TimelineEffect te = timelineEffects.get(last);
                te.setStartTime(editingEffect.getStartTime());
                te.setEndTime(endTime);
                thumbNailLines.applySubTime(te.getNId(), MiscUtils.s2ms(te.getStartTime()), MiscUtils.s2ms(te.getEndTime()));
            }
            thumbNailLines.setShowCurrentFalse();
            selectedHash = -1;
        }
        editingEffect = null;
        switchTo(0);
        syncSelectionWithProgress();
    }

    private void seekToAndRefresh(int time) {
        seekTo(time, false);
        updateSelection(time);
    }

    /**
     * Index of the adapter item whose hash equals selectedHash, or -1.
     */
    private int findSelectedIndex() {
        for (int i = 0, size = effectsAdapter.getEffects().size(); i < size; i++) {
            if (effectsAdapter.getEffects().get(i).hashCode() == selectedHash) {
                return i;
            }
        }
        return -1;
    }

    private void clearSelection() {
        thumbNailLines.setShowCurrentFalse();
        effectsAdapter.selectPosition(-1);
        delItemButton.setEnabled(false);
    }

    /**
     * Called at playback completion: scrolls to the track end, sets the time label to
     * totalDuration and shows the play icon.
     */
    private void onPlayerStarted() {
        scrollTimelineTo((int) thumbNailLines.getThumbWidth());
        setCurrentTime(totalDuration);
        playerStateView.setImageResource(R.drawable.vepub_edit_music_play);
    }

    /**
     * Clears timelineEffects, gives appliedEffects a new empty list and empties the saved
     * snapshot, so any later addition counts as a change on back.
     */
    private void resetEffects() {
        timelineEffects.clear();
        appliedEffects = new ArrayList<EffectInfo>();
        savedEffects.clear();
        savedEffects.addAll(appliedEffects);
    }

    private void updateSelection(int time) {
        selectEffectAt(time, findSelectedIndex());
    }

    /**
     * Builds a TimelineEffect for each applied effect that has a filter id other than -1 and an
     * EffectsTag. The color comes from the registry, or red when the id is unknown. A zero-length
     * effect at 0 is stretched to cover totalDuration.
     */
    private void rebuildTimelineEffects() {
        for (EffectInfo info : appliedEffects) {
            float startTime = info.getStartTime();
            float endTime = info.getEndTime();
            if (info.getFilterId() != -1) {
                EffectData model = EffectManager.getInstance().getEffectData(info.getFilterId());
                int color = Color.RED;
                if (model != null) {
                    color = model.getColor();
                }
                Object tag = info.getTag();
                if (tag instanceof EffectsTag) {
                    EffectsTag tagData = (EffectsTag) tag;
                    TimelineEffect te;
                    if (startTime == endTime && startTime == 0) {
                        te = new TimelineEffect(info.getFilterId(),
                                startTime, TimeUtils.msToS(totalDuration), color, tagData.getNId());
                    } else {
                        te = new TimelineEffect(info.getFilterId(),
                                startTime, endTime, color, tagData.getNId());
                    }
                    te.setName(tagData.getName());
                    te.setEffectType(tagData.getEffectType());
                    te.setType(info.getEffectType());
                    timelineEffects.add(te);
                }
            }
        }
    }

    private void scrollTimelineTo(int pixel) {
        timelineScrollView.appScrollTo(pixel, false);
    }

    private void refreshTimeline() {
        // List refresh with no item highlighted.
        refreshEffectList(-1);
    }

    private void setCurrentTime(int time) {
        updateTimeline(time, false);
    }

    /**
     * Position in appliedEffects of the effect with this bar id, or -1. Every item must carry an
     * EffectsTag for the cast to succeed.
     */
    private int indexOfNId(int nid) {
        for (int i = 0, size = appliedEffects.size(); i < size; i++) {
            int id = ((EffectsTag) appliedEffects.get(i).getTag()).getNId();
            if (id == nid) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces all bars with one per currentEffects item, converting seconds to ms and reusing the
     * bar id, and refreshes the total-duration label.
     */
    private void updateSubInfo() {
        totalDurationView.setText(TimeFormatter.format(player.getDuration(), true, true));
        ArrayList<SubInfo> subs = new ArrayList<SubInfo>();
        if (currentEffects.size() > 0) {
            for (EffectInfo e : currentEffects) {
                // The SubInfo is built from the stored range, so the thumbnail bars show the
                // stored times.
                SubInfo info = new SubInfo(TimeUtils.sToMs(e.getStartTime()),
                        TimeUtils.sToMs(e.getEndTime()), ((EffectsTag) e.getTag()).getNId());
                EffectsTag tag = (EffectsTag) e.getTag();
                subs.add(info);
            }
        }

        thumbNailLines.setSubs(subs);
    }

    /**
     * Acts only during an existing-effect edit, removing the adapter item at the last
     * timelineEffects index.
     */
    private void deleteSelectedEffect() {
        if (editingEffect == null || !isEditingExisting) {
            return;
        }
        removeEffect(timelineEffects.size() - 1);
    }

    /**
     * The button's label decides the action. The confirm label commits the edit; the Add label
     * pauses, records playPosition and opens the picker with nothing checked.
     */
    private void onAddClicked() {
        String text = addItemButton.getText().toString();
        if (text.equals(getString(R.string.right))) {
            finishEditing();
        } else if (text.equals(getString(R.string.add))) {
            pausePlayback();
            playPosition = player.getCurrentPosition();
            // Raised to at least 1 ms because previewEffect treats 0 as not recorded and would
            // read the live position instead.
            playPosition = Math.max(playPosition, 1);
            switchTo(2);

            dataAdapter.clearChecked();

        }
    }

    /**
     * Reselects from the strip position: the effect there is highlighted by its tag index in a
     * refreshed list, or nothing is when no effect covers it.
     */
    private void syncSelectionWithProgress() {
        int time = timelineScrollView.getProgress();
        List<EffectInfo> list = effectsAdapter.getEffects();
        int sel = -1;
        EffectInfo info = TimeUtils.getEffect(list, time,
                -1);
        if (info != null) {
            sel = ((EffectsTag) info.getTag()).getIndex();
        }
        refreshEffectList(sel);
        selectEffectAt(time, sel);
    }

    /**
     * Only hides: once effects exist the title stays gone, and nothing here shows it again.
     */
    private void hideTitleIfEmpty() {
        if (appliedEffects.size() > 0 || currentEffects.size() > 0) {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Redraw after a removal: bars, list, main menu and selection.
     */
    private void refreshAfterChange() {
        updateSubInfo();
        refreshTimeline();
        switchTo(0);
        syncSelectionWithProgress();
    }

    /**
     * Returning false lets the Handler's own handleMessage run too, which does nothing for a
     * Handler built only with this callback.
     */
    private Handler.Callback dataCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOADED_EFFECT_DATA:

                    if (dataAdapter != null) {
                        // The loaded list is used only once the data adapter exists, and an empty
                        // list leaves the picker unchanged.
                        effectModels = (ArrayList<EffectData>) msg.obj;
                        if (effectModels != null && effectModels.size() > 0) {
                            loadEffectData();
                        }
                    }
                    break;
                case MSG_REFRESH_DATA:

                    // Fills the picker with nothing checked and scrolls back to the first item.
                    dataAdapter.addAll(effectModels, -1);
                    dataRecyclerView.scrollToPosition(0);

                    selectedIndex = -1;
                    break;
                case MSG_STOP:
                    pausePlayback();
                    break;
                case MSG_UPDATE_SUBINFO: {
                    editingEffect = null;
                    refreshAfterChange();
                    break;
                }
                case MSG_UPDATE_SELECTED_THUMB:
                    // Sent a second after applyEffectModel so that the strip redraws its scenes
                    // for the new length.
                    thumbNailLines.setSceneList(sceneProvider.getScenes());
                    if (isSmallFunction) {
                        thumbNailLines.reloadThumbs();
                    }
                    thumbNailLines.postInvalidate();
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    private void initHandler() {
        handler = new Handler(dataCallback);
    }

    /**
     * Merges the downloaded list with the local cache. An item whose cached copy is at least as
     * new takes the cached local path. It then takes the registry's filter id, color and duration,
     * or, when the registry has no id, a new registration whose id is recorded. Other items pass
     * through unchanged. The result goes to the registry, and MSG_REFRESH_DATA fills the picker.
     */
    private void loadEffectData() {
        List<EffectData> cachedList = EffectRepository.getInstance().getCachedList();
        List<EffectData> models = new ArrayList<>();
        for (int i = 0; i < effectModels.size(); i++) {
            EffectData data = effectModels.get(i);
            EffectData model = findEffectModel(cachedList, data.getKey());
            if (model != null && data.getUpdateTime() <= model.getUpdateTime()) {
                data.setLocalPath(model.getLocalPath());
                int id = EffectManager.getInstance().getFilterId(data.getKey());
                if (id != 0) {
                    data.setFilterId(id);
                    EffectData temp = EffectManager.getInstance().getEffectData(id);
                    if (temp != null) {
                        data.setColor(temp.getColor());
                        data.setDuration(temp.getDuration());
                    }
                } else if (EffectManager.getInstance().registerEffect(getContext(), data, editorHost.getVideoView(), null)) {
                    EffectManager.getInstance().putFilterId(data.getKey(), data.getFilterId());
                }
            }
            models.add(data);
        }
        EffectManager.getInstance().setEffectList(models);
        handler.removeMessages(MSG_REFRESH_DATA);
        handler.sendEmptyMessage(MSG_REFRESH_DATA);
    }

    private void togglePlayback() {
        if (player.isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * An open new edit is committed first. allowScroll stays false while the player plays.
     */
    private void startPlayback() {
        if (editingEffect != null && !isEditingExisting) {
            finishEditing();
        }
        allowScroll = false;
        player.start();
        showPauseIcon();
    }

    /**
     * Turns list-driven seeks back on and switches the icon to play.
     */
    private void pausePlayback() {
        allowScroll = true;
        player.pause();
        onPlayerPauseUI();
    }

    /**
     * Lays out the strip: half the screen width, less one handle width, is used as margin on each
     * side. layoutTrack returns width and height, and the scroll line width excludes two handles.
     * Example: halfWidth 540, width 3000 and handle 20 give a line of 2960 and margins of 520. A
     * zero player duration keeps the previous totalDuration.
     */
    private void setupThumbnails() {
        int halfWidth = CoreUtils.getMetrics().widthPixels / 2;
        timelineScrollView.setHalfParentWidth(halfWidth);
        totalDuration = player.getDuration() == 0 ? totalDuration : player.getDuration();
        int[] params = thumbNailLines.layoutTrack(totalDuration, halfWidth);
        int thumbWidth = params[0] - thumbNailLines.getSelectedBmpWidth() * 2;
        timelineScrollView.setLineWidth(thumbWidth);
        timelineScrollView.setDuration(totalDuration);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(params[0], params[1]);
        lp.setMargins(halfWidth - thumbNailLines.getSelectedBmpWidth(), 0,
                halfWidth - thumbNailLines.getSelectedBmpWidth(),
                0);
        thumbNailLines.setLayoutParams(lp);

        thumbNailLines.setSceneList(sceneProvider.getScenes());

        if (getActivity() instanceof IndexProvider) {
            thumbNailLines.setCallBack((IndexProvider) getActivity());
        }
        if (isSmallFunction) {
            thumbNailLines.reloadThumbs();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // enableScrollListener starts false, so early scroll callbacks use the player position;
        // views are wired before setupEditor because it configures them.
        enableScrollListener = false;
        selectedHash = 0;
        mRoot = inflater.inflate(R.layout.vepub_fragment_effects, container, false);
        TAG = "EffectFreezeFragment";
        initViews();
        setupEditor();
        hideTitleIfEmpty();
        if (isSmallFunction) {
            playerStateView.setVisibility(View.VISIBLE);
        }
        return mRoot;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the strip's bitmaps and nulls the field once the fragment is destroyed.
        if (thumbNailLines != null) {
            thumbNailLines.releaseBitmaps(true);
            thumbNailLines = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Unbinds the player listener, list sync and strip listeners, and drops every pending task
        // and message so none of them runs against a destroyed view.
        player.removePlayerListener(playerListener);
        super.onDestroyView();
        handler.removeCallbacks(refreshTask);
        if (timelineScroller != null)
            timelineScroller.detach();
        timelineScrollView.removeScrollListener(timelineListener);
        timelineScrollView.setViewTouchListener(null);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        onPlayerPauseUI();
    }

    @Override
    public void onPlayerPauseUI() {
        if (playerStateView != null) {
            playerStateView.setImageResource(R.drawable.vepub_btn_edit_play);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on the handler created in setupEditor. The refresh is posted, so it runs on a
        // later turn of the main loop after this callback returns.
        refreshTimeline();
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }
    /**
     * Effects that lengthen the video, shown in the list and as bars. setCurrentEffects fills it,
     * and applyEffectModel and removeEffect change it.
     */
    private ArrayList<EffectInfo> currentEffects = new ArrayList<>();
    /**
     * Snapshot that back handling compares appliedEffects against.
     */
    private ArrayList<EffectInfo> savedEffects = new ArrayList<>();
    /**
     * Catalogue from the last load; selectedDataIndex and the picker positions index into it.
     */
    private ArrayList<EffectData> effectModels;
    private EffectSelectionListener effectCallback;
    /**
     * Copies into the existing list, keeping the reference held by the rest of the fragment; null
     * or empty just clears it. Calling this before onCreateView lets setupEditor's first-entry
     * check see the effects.
     */
    public void setCurrentEffects(ArrayList<EffectInfo> currentEffects) {
        this.currentEffects.clear();
        if (currentEffects != null && currentEffects.size() > 0) {
            this.currentEffects.addAll(currentEffects);
        }
    }
    private EffectEditorCallback editorHost;
    private EffectChecker effectChecker;

    /**
     * Without a checker, applyEffectModel refuses every insert.
     */
    public void setEffectChecker(EffectChecker effectChecker) {
        this.effectChecker = effectChecker;
    }

    /**
     * Receives the reset, confirm and preview-list events raised above.
     */
    public void setEffectCallback(EffectSelectionListener effectCallback) {
        this.effectCallback = effectCallback;
    }
}
