/*
 * Lets the user pick a video transition and its duration, and reports each change to the host
 * activity through EditorCallback2. TransitionLoader loads groups of transition assets into
 * groups. The groups fill a horizontal list of tabs, where position 0 is a fixed "none" entry, and
 * a horizontal grid shows the chosen group's items. Clicking an item or a tab, or the random
 * toggle, changes currentTransition or randomEnabled and then calls applyTransition, which stamps
 * the chosen duration on the result and sends it to the callback. Call setUrls, and optionally
 * setTransition and setTransitionCount, before onCreate, because onCreate starts loading from
 * those URLs and reads currentTransition.
 */
package com.dalrivio.publik.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.ui.ExtTextView;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.models.Transition;
import com.alvaza.models.TransitionType;
import com.dalrivio.publik.EditorCallback2;
import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.SortAdapter;
import com.dalrivio.publik.adapter.TransitionAdapter;
import com.dalrivio.publik.cache.ConfigManager;
import com.dalrivio.publik.mvp.presenter.TransitionLoader;
import com.dalrivio.publik.mvp.view.TransitionView;
import com.dalrivio.publik.layoutmanager.WrapContentLinearLayoutManager;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.AssetInfo;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.model.TransitionGroup;
import com.dalrivio.publik.model.TransitionTagInfo;
import com.dalrivio.publik.model.bean.TypeBean;
import com.dalrivio.publik.ui.ParallaxRecyclerView;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.FilterManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TransitionFragment extends BaseFragment implements TransitionView<TransitionGroup<AssetInfo>> {

    private EditorCallback2 editorCallback;
    /**
     * Chosen length in seconds, set from the seek bar and written onto every transition that
     * applyTransition sends; defaultDuration keeps the starting value so cancel can restore it.
     */
    private float duration;
    private float defaultDuration;
    private RecyclerView sortRecyclerView;
    private SortAdapter sortAdapter;
    private String selectedSortId;
    private TransitionAdapter transitionAdapter;
    private ParallaxRecyclerView gridRecyclerView;
    private TextView durationText;
    private SeekBar durationSeekBar;
    // apply to all
    private boolean applyToAll = false;
    // random
    private boolean randomEnabled = false;
    private ExtTextView randomButton;
    private Transition currentTransition;
    /**
     * Number of transitions built when "apply to all" is on, one per slot; stays 1 unless
     * setTransitionCount changes it.
     */
    private int transitionCount = 1;
    /**
     * While false, the next click on the random button only flips randomEnabled and sets this back
     * to true, with no transition applied.
     */
    private boolean randomReady = true;
    /**
     * 配置项index
     */
    private int sortClickIndex;
    /**
     * Passed with sortClickIndex into FilterManager.createTransition; both the confirm and cancel
     * buttons reset them to -1.
     */
    private int gridClickIndex;
    private String dataUrl;
    private String configUrl;
    private TransitionLoader presenter;
    /**
     * Null until onDataLoaded, so any method that reads the groups without a null check needs the
     * data to have arrived first.
     */
    private List<TransitionGroup<AssetInfo>> groups = null;
    /**
     * Position in the tab list, where 0 is the "none" entry, so the default 1 selects the first
     * loaded group; gridIndex -1 means no grid item is highlighted.
     */
    private int sortIndex = 1;
    private int gridIndex = -1;
    private final int loadMessageWhat = 101;
    /**
     * For loadMessageWhat, arg1 is a group index: the handler selects that group's tab and shows
     * its items, or re-posts the same message after 1000 ms while the group's list is still empty.
     * onDestroyView removes pending messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == loadMessageWhat) {
                final TransitionGroup<AssetInfo> group = groups.get(msg.arg1);
                selectedSortId = group.getType().getId();
                sortAdapter.selectById(selectedSortId);
                if (group.getList() == null || group.getList().size() <= 0) {
                    // Items not loaded yet, check again later
                    Message message = handler.obtainMessage(loadMessageWhat, msg.arg1, msg.arg1);
                    handler.sendMessageDelayed(message, 1000);
                } else {
                    showItems(group.getList());
                }
            }
        }
    };
    /**
     * Seek bar progress maps linearly onto 0.1 to 2.0 seconds. For example, progress 50 of max 100
     * gives 50/100*1.9+0.1 = 1.05, shown as "1.05" by the two-decimal format.
     */
    private final float minDuration = 0.1f;
    private final float durationRange = 1.9f;
    private final DecimalFormat durationFormat = new DecimalFormat("##0.00");
    /**
     * Holds the list from the last applyTransition only when random was on; any other apply leaves
     * it empty. The confirm button reuses its first element.
     */
    private ArrayList<Transition> appliedTransitions = new ArrayList<>();

    public void setTransitionCount(int transitionCount) {
        this.transitionCount = transitionCount;
    }

    @Override
    public void onError(int type, int strResId) {
        DialogUtils.dismissProgress();
        onToast(strResId);
    }

    @Override
    public void onItemSelected(int id, AssetInfo item) {
        applyGridItem(id);
    }

    /**
     * Builds the transition with the current tab and grid click indices and the editor config from
     * the host.
     */
    private Transition createTransition(AssetInfo item) {
        return FilterManager.getInstance().createTransition(getContext(), item, sortClickIndex, gridClickIndex, editorCallback.getEditorConfig());
    }

    /**
     * Linear scan that returns the first group whose type id equals sortId, or null when none
     * matches. It dereferences groups, so the data must already be loaded.
     */
    private TransitionGroup<AssetInfo> findGroupById(String sortId) {
        for (int i = 0, size = groups.size(); i < size; i++) {
            TransitionGroup<AssetInfo> group = groups.get(i);
            if (group.getType().getId().equals(sortId))
                return group;
        }
        return null;
    }

    private void resetTransition() {
        currentTransition = createNoneTransition();
    }

    /**
     * The "none" transition carries a TransitionTagInfo named after its title, so code that reads
     * the tag always finds one.
     */
    private Transition createNoneTransition() {
        Transition transition = new Transition(TransitionType.TRANSITION_NULL);
        transition.setTitle(getString(R.string.none));
        TransitionTagInfo transitionTagInfo = new TransitionTagInfo();
        transitionTagInfo.setName(transition.getTitle());
        transition.setTag(transitionTagInfo);
        return transition;
    }

    /**
     * When resolveTransition returns null (download started, no network, or no item), neither the
     * selection nor the current transition changes and nothing is applied.
     */
    private void applyGridItem(int id) {
        Transition transition = resolveTransition(id);
        if (transition != null) {
            currentTransition = transition;
            transitionAdapter.setSelectedPosition(id);
            applyTransition();
        }
    }

    public void setTransition(Transition transition) {
        currentTransition = transition;
    }

    public void setUrls(String dataUrl, String configUrl) {
        this.dataUrl = dataUrl;
        this.configUrl = configUrl;
    }

    @Override
    public void onDataLoaded(List<TransitionGroup<AssetInfo>> groups) {
        this.groups = groups;
        populateSort();
    }

    @Override
    public void showLoading() {
        DialogUtils.showProgress(mContext, R.string.isloading);
    }


    /**
     * Picks the grid position to highlight. It starts from gridIndex, forces -1 when the current
     * transition is titled "none", then takes the first item whose URL or file equals the current
     * transition's tag. For example, a tag equal to the third item's URL gives index 2, and the
     * grid scrolls there. This also dismisses the loading dialog.
     */
    private void showItems(final List<AssetInfo> list) {
        int index = gridIndex;
        if (currentTransition.getTitle().equals(mContext.getResources().getString(R.string.none))) {
            gridIndex = index = -1;
        }
        // Return to Pre-effect
        if (currentTransition != null) {
            Object tag = currentTransition.getTag();
            if (tag != null && list != null) {
                for (int i = 0, size = list.size(); i < size; i++) {
                    AssetInfo info = list.get(i);
                    if (tag.equals(info.getUrl()) || tag.equals(info.getFile())) {
                        index = i;
                        break;
                    }
                }
            }
        }
        DialogUtils.dismissProgress();
        if (transitionAdapter != null) {
            transitionAdapter.setItems(list, index);
            gridRecyclerView.scrollToPosition(index);
        }
    }

    /**
     * Returns a transition only for items usable now: items with a local path, items already
     * downloaded, or items whose source type is -1. Otherwise it shows a toast when
     * checkNetworkInfo reports 0, or starts a presenter download for position id; in both of these
     * cases it returns null.
     */
    @Nullable
    private Transition resolveTransition(final int id) {
        AssetInfo item = transitionAdapter.getItem(id);
        if (item == null)
            return null;
        if (item.getLocalPath() != null) {
            return createTransition(item);
        } else {
            if (item.isDownloaded(getContext()) || item.getSourceType() == -1) {
                // Available without downloading
                return createTransition(item);
            }
            if (CoreUtils.checkNetworkInfo(getContext()) == 0) {
                onToast(R.string.please_check_network);
                return null;
            }
            presenter.download(getContext(), id, item);
            return null;
        }
    }

    /**
     * Builds one tab per loaded group in load order and puts the "none" tab with id "0" in front,
     * giving it drawable resource ids as strings. It then shows group sortIndex-1, clamped to 0.
     * For example, sortIndex 1 and sortIndex 0 both show group 0. It runs from onViewCreated and
     * again from onDataLoaded; it does nothing while groups is null or empty.
     */
    private void populateSort() {
        if (groups != null && groups.size() > 0) {
            ArrayList<ISortApi> sorts = new ArrayList<>();
            for (int i = 0; i < groups.size(); i++) {
                TypeBean typeBean = groups.get(i).getType();
                ISortApi api = new ISortApi();
                api.setName(typeBean.getName());
                api.setId(typeBean.getId());
                sorts.add(api);
            }
            sorts.add(0, new ISortApi("0", Integer.toString(R.drawable.vepub_edit_none_p),
                    Integer.toString(R.drawable.vepub_edit_none_n)));
            sortAdapter.setItems(sorts, sortIndex);
            // Sort position 0 is the "none" entry, so groups start at position 1
            int groupIndex = sortIndex - 1;
            if (groupIndex < 0) {
                groupIndex = 0;
            }

            TransitionGroup<AssetInfo> group = groups.get(groupIndex);
            selectedSortId = group.getType().getId();
            sortAdapter.selectById(selectedSortId);
            showItems(group.getList());
        }
    }

    private void bindViews() {
        sortRecyclerView = $(R.id.sort_transition);
        gridRecyclerView = $(R.id.gridview_transition);
        randomButton = $(R.id.btn_random);
        durationText = $(R.id.tvTransitionDuration);
        durationSeekBar = $(R.id.sbTransitionTime);
        // A loading dialog is shown while a config URL exists; showItems or onError dismisses it.
        if (!TextUtils.isEmpty(configUrl))
            DialogUtils.showProgress(getContext(), R.string.isloading);
        randomButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag flips before the randomReady check, so even a skipped click changes the
                // mode.
                randomEnabled = !randomEnabled;

                if (!randomReady) {
                    randomReady = true;
                    return;
                }
                // Random on clears both selections; applyTransition then draws random transitions
                // instead of using currentTransition.
                if (randomEnabled) {
                    sortAdapter.clearSelection();
                    transitionAdapter.setSelectedPosition(-1);
                    applyTransition();
                    //Random selection
                    randomButton.setSelected(true);
                } else {
                    // Random off goes back to the "none" transition and highlights the "0" tab
                    // before applying it.
                    transitionAdapter.setSelectedPosition(-1);
                    resetTransition();
                    sortAdapter.selectById("0");
                    applyTransition();
                    randomButton.setSelected(false);
                }
            }
        });

        CheckBox applyToAllButton = $(R.id.cbTransitionApplyToAll);
        applyToAllButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyToAll = isChecked;
            }
        });

        // Confirm resets the tab, grid and click indices so the next session starts at the first
        // group.
        $(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortIndex = 1;
                gridIndex = -1;
                sortClickIndex = -1;
                gridClickIndex = -1;
                ArrayList<Transition> transitions;
                // With "apply to all" on, this sends transitionCount copies of the first random
                // transition, or of currentTransition if none was recorded, and uses a fresh
                // "none" transition where that source is null. copy() gives each slot its own
                // object.
                if (applyToAll) {
                    if (appliedTransitions.size() > 1) {
                        transitions = new ArrayList<>();
                        Transition first;
                        if (appliedTransitions.size() > 0) {
                            first = appliedTransitions.get(0);
                        } else {
                            first = currentTransition;
                        }
                        for (int i = 0; i < transitionCount; i++) {
                            transitions.add(first != null ? first.copy() : createNoneTransition());
                        }
                        editorCallback.onTransitionChanged(transitions, applyToAll);
                    } else {
                        transitions = new ArrayList<>();
                        Transition first;
                        if (appliedTransitions.size() > 0) {
                            first = appliedTransitions.get(0);
                        } else {
                            first = currentTransition;
                        }
                        for (int i = 0; i < transitionCount; i++) {
                            transitions.add(first != null ? first.copy() : createNoneTransition());
                        }
                        editorCallback.onTransitionChanged(transitions, applyToAll);
                    }
                }
                editorCallback.onTransitionSure();
            }
        });

        // Cancel unchecks the box first, and its listener sets applyToAll to false before the
        // default duration is sent back.
        $(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //cancel
                sortIndex = 1;
                gridIndex = -1;
                sortClickIndex = -1;
                gridClickIndex = -1;
                CheckBox checkBox = $(R.id.cbTransitionApplyToAll);
                checkBox.setChecked(false);
                editorCallback.onDurationChanged(defaultDuration, applyToAll);
                durationText.setText(getString(R.string.long_s, durationFormat.format(defaultDuration)));
                editorCallback.onTransitionCancel();
            }
        });
        // The text updates while the thumb is dragged, but the callback hears the new duration
        // only when the touch ends.
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                editorCallback.onDurationChanged(duration, applyToAll);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags change duration, so the programmatic setProgress in
                    // onViewCreated does not overwrite it.
                    double value = progress / (seekBar.getMax() + 0.0f) * durationRange + minDuration;
                    durationText.setText(getString(R.string.long_s, durationFormat.format(value)));
                    duration = (float) value;
                }
            }
        });
        durationText.setText(getString(R.string.long_s, durationFormat.format(duration)));
    }

    /**
     * Without random mode, one currentTransition is sent, or the same instance repeated
     * transitionCount times when "apply to all" is on; a null current transition is first replaced
     * by "none". Each non-null entry gets the current duration before the callback runs.
     */
    private void applyTransition() {
        ArrayList<Transition> transitions;
        if (randomEnabled) {
            transitions = randomTransitions();
        } else {
            transitions = new ArrayList<>();
            if (currentTransition == null) {
                resetTransition();
            }
            if (applyToAll) {
                for (int i = 0; i < transitionCount; i++) {
                    transitions.add(currentTransition);
                }
            } else {
                transitions.add(currentTransition);
            }
        }
        for (Transition transition : transitions) {
            if (transition != null) {
                transition.setDuration(this.duration);
            }
        }
        appliedTransitions.clear();
        if (randomEnabled) {
            appliedTransitions.addAll(transitions);
        }
        editorCallback.onTransitionChanged(transitions, applyToAll);
    }

    /**
     * Draws uniformly from collectPlayable: transitionCount draws when "apply to all" is on,
     * otherwise one. Draws may repeat.
     */
    private ArrayList<Transition> randomTransitions() {
        ArrayList<Transition> transitions = new ArrayList<>();
        List<AssetInfo> items = collectPlayable();
        Random random = new Random();
        int size = items.size();

        if (applyToAll) {
            for (int i = 0; i < transitionCount; ++i)
                transitions.add(FilterManager.getInstance().newTransition(getContext(), items.get(random.nextInt(size)), editorCallback.getEditorConfig()));
        } else
            transitions.add(FilterManager.getInstance().newTransition(getContext(), items.get(random.nextInt(size)), editorCallback.getEditorConfig()));
        return transitions;
    }

    /**
     * Gathers every item across all groups whose source type is -1 or that is downloaded, the same
     * test resolveTransition uses.
     */
    private List<AssetInfo> collectPlayable() {
        List<AssetInfo> items = new ArrayList<>();
        for (int i = 0, size = groups == null ? 0 : groups.size(); i < size; i++) {
            TransitionGroup<AssetInfo> group = groups.get(i);
            if (group.getList() != null && group.getList().size() > 0) {
                for (int j = 0, s = group.getList().size(); j < s; j++) {
                    AssetInfo item = group.getList().get(j);
                    if (item.getSourceType() == -1 || item.isDownloaded(getContext())) {
                        items.add(item);
                    }
                }
            }
        }
        // Keep the list non-empty for random picking
        if (items.size() == 0)
            items.add(null);
        return items;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement EditorCallback2, otherwise this cast throws
        // ClassCastException.
        editorCallback = (EditorCallback2) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // TAG is assigned before super.onCreate, so the base class already sees this name.
        TAG = "TransitionFragment";
        super.onCreate(savedInstanceState);
        ConfigManager.getInstance().init(getContext());
        mPageName = getString(R.string.transition);
        if (transitionAdapter == null)
            transitionAdapter = new TransitionAdapter(getContext());
        // Without a transition from setTransition, the fragment starts at "none" with 1.0 second,
        // and that becomes the seek bar's starting and default duration.
        if (currentTransition == null) {
            currentTransition = new Transition(TransitionType.TRANSITION_NULL);
            currentTransition.setDuration(1.0f);
        }
        if (TextUtils.isEmpty(currentTransition.getTitle())) {
            currentTransition.setTitle(getString(R.string.none));
        }

        duration = currentTransition.getDuration();
        defaultDuration = duration;
        presenter = new TransitionLoader<>(getContext());
        presenter.attachView(this);
        presenter.loadData(dataUrl, configUrl);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepub_fragment_transition, container, false);
        if (TextUtils.isEmpty(dataUrl) || TextUtils.isEmpty(configUrl)) {
            onToast(R.string.net_url_error);
            DialogUtils.dismissProgress();
        }

        bindViews();

        // A TransitionTagInfo tag restores the tab and item positions of the previous choice; any
        // other tag starts from the first group.
        Object tag = currentTransition.getTag();
        if (tag instanceof TransitionTagInfo) {
            TransitionTagInfo info = (TransitionTagInfo) tag;
            sortIndex = info.getSortPosition();
            gridIndex = info.getItemPosition();
        } else {
            sortIndex = 1;
            gridIndex = -1;
        }


        gridRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        gridRecyclerView.setAdapter(transitionAdapter);
        // Scrolling the grid past its ends moves the tab selection to the previous or next group.
        gridRecyclerView.setListener(new ParallaxRecyclerView.ParallaxScrollListener() {
            @Override
            public void onOffsetChanged(int offset) {
            }

            @Override
            public void onPrevious() {
                sortAdapter.selectPrevious();
            }

            @Override
            public void onNext() {
                sortAdapter.selectNext();
            }
        });
        transitionAdapter.setListener(new ValueListener<Object>() {
            @Override
            public void onValueChanged(int id, Object o) {
                // A grid click turns random mode off and keeps the tab highlight on the group
                // being shown.
                if (id != -1) {
                    gridClickIndex = id;
                    randomEnabled = false;
                    randomButton.setSelected(false);
                    applyGridItem(id);
                    sortAdapter.selectById(selectedSortId);
                }
            }
        });

        sortRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        sortAdapter = new SortAdapter();
        sortRecyclerView.setAdapter(sortAdapter);
        sortAdapter.setListener(new ValueListener() {
            @Override
            public void onValueChanged(int id, Object o) {
                sortClickIndex = id;
                // Tab 0 applies "none" at once. Any other tab only swaps the grid contents, with
                // the value being the group id, and applies nothing until an item is clicked.
                if (id == 0) {
                    randomEnabled = false;
                    randomButton.setSelected(false);
                    resetTransition();
                    applyTransition();
                    transitionAdapter.setSelectedPosition(-1);
                } else {
                    TransitionGroup<AssetInfo> group = null;
                    selectedSortId = (String) o;
                    group = findGroupById(selectedSortId);
                    transitionAdapter.setItems(group.getList(), -1);
                    gridRecyclerView.scrollToPosition(0);
                }
            }
        });

        return mRoot;
    }

    /**
     * Releases the loader, the adapter and ConfigManager; ConfigManager was initialised in
     * onCreate.
     */
    @Override
    public void onDestroy() {
        presenter.cancelAll();
        presenter.detachView();
        if (transitionAdapter != null)
            transitionAdapter.reset();
        transitionAdapter = null;
        super.onDestroy();
        ConfigManager.getInstance().release();
        presenter = null;
        if (groups != null) {
            groups.clear();
            groups = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending poll messages so the handler does not touch views after they are gone.
        handler.removeMessages(loadMessageWhat);
        presenter.cancelAll();
        presenter.detachView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        populateSort();
        // Posted so the seek bar is laid out first. It applies the inverse of the drag mapping:
        // for duration 1.0 and max 100, 100*(1.0-0.1)/1.9 = 47.4, giving progress 47.
        durationSeekBar.post(new Runnable() {
            @Override
            public void run() {
                durationSeekBar.setProgress((int) (durationSeekBar.getMax() * (duration - minDuration) / durationRange));
            }
        });

    }
}
