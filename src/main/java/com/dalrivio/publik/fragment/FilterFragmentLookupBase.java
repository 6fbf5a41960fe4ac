/*
 * Base fragment for choosing a lookup filter and its strength in a video editor. onAttach takes
 * the host callbacks and a shared FilterStateHolder from the context. onCreateView copies the
 * holder's index, config and sort id as a snapshot that cancel can restore, then builds the
 * horizontal filter list, the strength seek bar and the cancel and confirm buttons. Tapping a
 * filter shows the seek bar, resizes the container and hands the index to the subclass's
 * onFilterSelected, which can call selectFilter to build a config and push it to the host. Seek
 * bar moves edit that config in place and resend it; configChanged marks unsaved edits so back or
 * cancel asks before restoring, and syncFilterState writes the current choice back to the holder.
 */
package com.dalrivio.publik.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.VirtualVideoView;
import com.alvaza.models.VisualFilterConfig;
import com.dalrivio.publik.EditorHost2;
import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.FilterLookupAdapter;
import com.dalrivio.publik.adapter.SortAdapter;
import com.dalrivio.publik.fragment.callback.LookupChangeListener;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.FilterItem;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.ui.ExtSeekBar2;
import com.dalrivio.publik.ui.ParallaxRecyclerView;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.EditorConfig;
import com.dalrivio.publik.utils.FilterStateHolder;

import java.util.ArrayList;

public abstract class FilterFragmentLookupBase extends BaseFragment {
    private TextView titleView;
    private TextView seekBarValueView;
    /**
     * Config the holder had when the view was created; the cancel dialog sends it back to the
     * host.
     */
    private VisualFilterConfig pendingConfig;
    /**
     * Sort id from when the view was created, written back to the holder on cancel.
     */
    private String sortId;
    private View containerView;
    protected LookupChangeListener filterHost;
    protected EditorHost2 actionListener;
    protected String selectedId;
    protected String currentSortId;

    protected RecyclerView filterRecycler;
    protected LinearLayoutManager filterLayoutManager;
    protected FilterLookupAdapter filterAdapter;
    protected ExtSeekBar2 strengthSeekBar;
    protected SortAdapter sortAdapter;
    protected RecyclerView sortRecycler;
    protected LinearLayoutManager sortLayoutManager;
    protected int sortPosition = -1;
    protected VirtualVideoView videoView;
    /**
     * Filter index that syncFilterState writes to the holder; -1 until a snapshot or selection
     * sets it.
     */
    private int currentIndex = -1;

    //排序名
    protected String sortLabel;
    //排序tag
    protected String sortTag;
    //滤镜应用到所有片段选框
    private CheckBox applyAllCheck;
    //默认false，隐藏"滤镜应用到所有片段"选框
    protected boolean applyAllAvailable = false;

    private FilterStateHolder filterStateHolder;

    protected int filterPosition = -1;
    protected int lastFilterPosition = -1;
    protected boolean configChanged = false;
    protected boolean seekBarLocked = false;
    /**
     * Filter index from when the view was created, restored on cancel together with pendingConfig.
     */
    private int originalFilterIndex = -1;
    protected ArrayList<FilterItem> filterItems = new ArrayList<>();
    /**
     * NaN until the user drags the seek bar; selectFilter passes it to the new config as its
     * default value.
     */
    protected float strengthValue = Float.NaN;


    protected VisualFilterConfig lookupConfig = null;

    /**
     * 取消提示框
     */
    private void showCancelConfirmDialog() {
        // The cancel button only closes the dialog. The confirm button restores the snapshot in
        // the host and the holder, then leaves the filter screen.
        DialogUtils.showConfirmDialog(getActivity(), mContext.getString(R.string.dialog_tips), mContext.getString(R.string.cancel_all_changed),
                mContext.getString(R.string.cancel), (dialog, which) -> {
                }, mContext.getString(R.string.sure), (dialog, which) -> {
                    //恢复视频至点击滤镜按钮前的状态：索引滤镜索引、滤镜ID和自定义参数
                    if (null == pendingConfig) {
                        // 没应用任何滤镜
                        pendingConfig = new VisualFilterConfig(0);
                    }
                    // The index and config come from the snapshot, but the id is the current
                    // selectedId.
                    filterHost.changeFilterLookup(pendingConfig, originalFilterIndex, selectedId);
                    if (null != filterStateHolder) {
                        // 恢复主界面的记录状态
                        filterStateHolder.setFilterSortId(sortId);
                        filterStateHolder.setFilterIndex(originalFilterIndex);
                        filterStateHolder.setLookupConfig(pendingConfig);
                    }
                    if (null != actionListener) {
                        // Cleared before exitFilter, so the exit is not treated as having unsaved
                        // edits.
                        configChanged = false;
                        actionListener.exitFilter();
                    }
                    dialog.dismiss();
                }, false, null).show();
    }


    /**
     * 设置滤镜选择区域高度
     *
     * @param height 视频编辑预览框的高度
     */
    private void setSeekBarHeight(int height) {
        if (null != containerView) {
            // The cast requires the container to sit in a LinearLayout; any other parent's params
            // throw ClassCastException.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) containerView.getLayoutParams();
            layoutParams.height = height;
            containerView.setLayoutParams(layoutParams);
            //视图刷新
            videoView.build();
        }
    }

    /**
     * 应用选中的滤镜
     */
    void selectFilter(int position) {
        // Builds a fresh config and sends it to the host. For position 3 with an item, the config
        // uses that item's lookup type and strengthValue. If getItem(3) returns null, index 0 and
        // type 0 are sent. A negative position sends type 0 with that same negative index.
        configChanged = true;
        currentSortId = selectedId;
        filterPosition = position;
        currentIndex = position;
        if (position >= 0) {
            FilterItem item = filterAdapter.getItem(position);

            if (null != item) {
                lookupConfig = new VisualFilterConfig(item.getLookupType());
                lookupConfig.setDefaultValue(strengthValue);
                filterHost.changeFilterLookup(lookupConfig, position, selectedId);
            } else {
                currentIndex = 0;
                lookupConfig = new VisualFilterConfig(0);
                filterHost.changeFilterLookup(lookupConfig, 0, selectedId);
            }
        } else {
            lookupConfig = new VisualFilterConfig(0);
            filterHost.changeFilterLookup(lookupConfig, position, selectedId);
        }
    }


    /**
     * 选中滤镜
     *
     * @param position 索引
     */
    public abstract void onFilterSelected(int position);

    /**
     * Default hook that does nothing; subclasses may override it to react to a sort change.
     */
    public void onSortChanged(int position, String name) {

    }


    protected abstract int getLayoutId();

    public void setContainerView(View containerView) {
        this.containerView = containerView;
    }

    public void setVideoView(VirtualVideoView videoView) {
        this.videoView = videoView;
    }

    public void setFilterStateHolder(FilterStateHolder stateHolder) {
        this.filterStateHolder = stateHolder;
    }

    /**
     * The editor closes: the player and the filter state are let go.
     */
    public void recycle() {
        videoView = null;
        filterStateHolder = null;
    }

    public void setSortInfo(String sortName, String sortTag) {
        this.sortLabel = sortName;
        this.sortTag = sortTag;
    }

    /**
     * Selects every sort entry whose id equals id, so with duplicate ids the last match stays
     * selected. selectedId changes only when a match is found.
     */
    protected void selectSortById(int position, String id) {
        if (sortAdapter != null && sortAdapter.getItems() != null) {
            for (int i = 0; i < sortAdapter.getItems().size(); i++) {
                if (TextUtils.equals(id, ((ISortApi) sortAdapter.getItems().get(i)).getId())) {
                    sortAdapter.setSelectedPosition2(i);
                    selectedId = id;
                }
            }
        }
    }


    /**
     * Returns null when no holder was attached or set.
     */
    public FilterStateHolder syncFilterState() {
        if (null != filterStateHolder) {
            filterStateHolder.setFilterIndex(currentIndex);
            filterStateHolder.setFilterSortId(currentSortId);
            filterStateHolder.setLookupConfig(lookupConfig);
        }
        return filterStateHolder;
    }

    public VisualFilterConfig getLookupConfig() {
        return lookupConfig;
    }


    /**
     * The container gets the taller dp_240 height only while the seek bar row is visible;
     * otherwise it gets dp_211.
     */
    protected void updateSeekBarHeight() {
        View seekBar = $(R.id.ll_sbar);
        if (null != seekBar) {
            if (seekBar.getVisibility() != View.VISIBLE) {
                setSeekBarHeight((int) getResources().getDimension(R.dimen.dp_211));
            } else {
                setSeekBarHeight((int) getResources().getDimension(R.dimen.dp_240));
            }
        }
    }

    private boolean bottomMenuHidden = false;

    /**
     * The flag is kept so onCreateView hides the menu again if this runs before the view exists.
     */
    public void hideBottomMenu() {
        bottomMenuHidden = true;
        if (mRoot != null) {
            $(R.id.rlBottomMenu).setVisibility(View.GONE);
        }
    }

    /**
     * The context must implement LookupChangeListener, or the cast throws. EditorHost2 and
     * FilterStateHolder are optional.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        filterHost = (LookupChangeListener) context;

        if (context instanceof EditorHost2) {
            actionListener = (EditorHost2) context;
        }
        if (context instanceof FilterStateHolder) {
            filterStateHolder = (FilterStateHolder) context;
        } else if (context instanceof EditorConfig && filterStateHolder == null) {
            filterStateHolder = ((EditorConfig) context).getGraffitiListHolder();
        }
    }

    @Override
    public int onBackPressed() {
        // While running, the press is consumed (returns 1). With unsaved edits the user is asked
        // first; otherwise the screen just exits.
        if (isRunning) {
            if (configChanged) {
                showCancelConfirmDialog();
            } else if (null != actionListener) {
                actionListener.exitFilter();
            }
            return 1;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Snapshot of the holder's state, taken before inflation so the seek bar and list can
        // start from it.
        if (null != filterStateHolder) {
            currentIndex = filterStateHolder.getFilterIndex();
            originalFilterIndex = currentIndex;
            filterPosition = originalFilterIndex;
            lookupConfig = filterStateHolder.getLookupConfig();
            pendingConfig = lookupConfig;
            sortId = currentSortId = filterStateHolder.getFilterSortId();
            // With no sort id, no filter counts as chosen, so the strength bar below starts
            // disabled.
            if (TextUtils.isEmpty(currentSortId)) {
                filterPosition = -1;
            }
        }
        mRoot = inflater.inflate(getLayoutId(), container, false);

        if (bGoneMenu) {
            $(R.id.rlBottomMenu).setVisibility(View.GONE);
        } else {
            ((TextView) $(R.id.tvBottomTitle)).setText(R.string.filter);
        }
        titleView = $(R.id.tvBottomTitle);
        seekBarValueView = $(R.id.seekbatText);
        applyAllCheck = $(R.id.cbApplyToAll);
        //滤镜效果
        filterRecycler = $(R.id.recyclerViewFilter);
        filterLayoutManager = new LinearLayoutManager(getContext());
        filterLayoutManager.setReverseLayout(false);
        filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterRecycler.setLayoutManager(filterLayoutManager);
        filterRecycler.setItemAnimator(new DefaultItemAnimator());
        filterAdapter = new FilterLookupAdapter(getContext());
        filterRecycler.setAdapter(filterAdapter);
        titleView.setText(R.string.filter);
        titleView.setTextColor(getResources().getColor(R.color.transparent_white));
        filterAdapter.setAllowReselect(true);
        // Runs on every tap, including a re-tap of the same item, since reselect is allowed. A
        // negative index hides the seek bar row and disables it.
        filterAdapter.setListener(new ValueListener<FilterItem>() {
            @Override
            public void onValueChanged(int filterIndex, FilterItem item) {
                selectedId = item.getId();
                filterPosition = filterIndex;
                lastFilterPosition = filterPosition;
                // While seekBarLocked is true, the row keeps its current visibility, but the
                // height and enabled state are still updated.
                if (!seekBarLocked) {
                    if (filterPosition >= 0) {
                        $(R.id.ll_sbar).setVisibility(View.VISIBLE);
                    } else {
                        $(R.id.ll_sbar).setVisibility(View.INVISIBLE);
                    }
                }
                updateSeekBarHeight();
                onFilterSelected(filterIndex);
                if (filterPosition >= 0) {
                    strengthSeekBar.setEnabled(true);
                } else {
                    strengthSeekBar.setEnabled(false);
                }
                // With the bottom menu gone there is no confirm button, so each pick is confirmed
                // at once.
                if (bGoneMenu && null != actionListener) {
                    actionListener.confirmFilter();
                }
                selectSortById(filterIndex, item.getId());
            }
        });

        ((ParallaxRecyclerView) filterRecycler).setListener(new ParallaxRecyclerView.ParallaxScrollListener() {
            @Override
            public void onScrollFinished() {

            }

            @Override
            public void onScrollStarted() {

            }

            @Override
            public void onPositionChanged(int first) {
                // Looks at the item just after the first visible one; the bounds check keeps
                // filterItems.get(first + 1) in range.
                if (first + 1 >= filterItems.size()) {
                    return;
                }
                for (int i = 0; i < sortAdapter.getItems().size(); i++) {
                    if (filterItems.get(first + 1).getId().equals(((ISortApi) sortAdapter.getItems().get(i)).getId())) {
                        sortAdapter.setSelectedPosition2(i);
                        if (sortLayoutManager != null) {
                            return;
                        }
                    }
                }
            }
        });
        strengthSeekBar = $(R.id.sbarStrength);
        if (null != lookupConfig) {
            // Sharpen is stored as a fraction; for example, 0.5 becomes progress 50. onViewCreated
            // sets the progress again, covering a missing config.
            strengthSeekBar.setProgress((int) (lookupConfig.getSharpen() * 100));
        }
        strengthSeekBar.setMinValue(0);
        strengthSeekBar.setMax(100);
        // Enabled only when the snapshot has a chosen filter, that is, filterPosition >= 0.
        strengthSeekBar.setEnabled(filterPosition >= 0);

        applyAllCheck.setVisibility(applyAllAvailable ? View.VISIBLE : View.GONE);

        //取消键
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (configChanged) {
                    showCancelConfirmDialog();
                } else if (null != actionListener) {
                    actionListener.exitFilter();
                }
            }
        });

        //确认键
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != actionListener) {
                    configChanged = false;
                    actionListener.confirmFilter();
                }
            }
        });
        //隐藏底部菜单
        if (bottomMenuHidden) {
            $(R.id.rlBottomMenu).setVisibility(View.GONE);
        }

        return mRoot;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onViewCreated(View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing config or a NaN sharpen shows full strength (100); otherwise, for example, 0.5
        // shows 50.
        float sharpen = lookupConfig != null ? lookupConfig.getSharpen() : Float.NaN;
        int progress = Float.isNaN(sharpen) ? 100 : (int) (sharpen * 100);
        strengthSeekBar.setProgress(progress);
        strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count, so the setProgress calls during setup neither send a
                // config nor mark changes.
                if (fromUser) {
                    // Progress 75 gives a strength of 0.75.
                    strengthValue = Float.valueOf(progress) / 100;
                    seekBarValueView.setText("" + progress);
                    // With no config yet, only strengthValue and the label change; the next
                    // selectFilter applies the stored strength.
                    if (null != lookupConfig) {
                        lookupConfig.setDefaultValue(strengthValue);
                        filterHost.changeFilterLookup(lookupConfig, currentIndex, selectedId);
                    }
                    configChanged = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

}
