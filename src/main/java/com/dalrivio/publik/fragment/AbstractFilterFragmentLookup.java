/*
 * Loads filter categories and their filters for a lookup-filter panel, and downloads a filter's
 * resource on first use before applying it. After the view is created, the category loader fetches
 * the category list. The first category is loaded, the rest are preloaded, and each items callback
 * requests the next category, so one page is appended per category. Each page is checked against
 * the download cache, then a refresh message on the handler joins all pages into the filter
 * adapter. Download and loader callbacks check isRunning and the handler, which onDestroyView
 * nulls, so late callbacks stop without touching views.
 */
package com.dalrivio.publik.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.downfile.utils.DownLoadUtils;
import com.alvaza.base.downfile.utils.IDownFileListener;
import com.alvaza.base.http.MD5;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.SortAdapter;
import com.dalrivio.publik.cache.DownloadCache;
import com.dalrivio.publik.filtersort.SortListModel;
import com.dalrivio.publik.layoutmanager.WrapContentLinearLayoutManager;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.FilterItem;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.RecyclerUtil;
import com.dalrivio.publik.utils.StoragePaths;

import java.util.ArrayList;
import java.util.List;

/**
 * 滤镜基础二级类
 */
public abstract class AbstractFilterFragmentLookup extends FilterFragmentLookupBase {
    /**
     * Pages in load order, each holding one category's filters; the refresh message joins them, so
     * filter indices run across categories.
     */
    private ArrayList<FilterPage> pages = new ArrayList<>();
    /**
     * Category bar entries; index 0 is always the "none" entry that clears the filter, so real
     * categories start at index 1.
     */
    private ArrayList<ISortApi> sortItems = new ArrayList<>();
    private SortListModel sortLoader;

    /**
     * Adapter index of the filter currently applied, or -1 for none; onFilterSelected ignores a
     * tap on this same index.
     */
    private int selectedIndex = 0;

    /**
     * 滤镜分类 加载了多少个二级分类
     */
    private int sortLoadCount;

    private final int msgShowLoading = 51;
    private final int msgRefreshList = 53;
    private Handler handler = null;
    /**
     * Running downloads keyed by filter index; the index is also the download id that the listener
     * callbacks receive.
     */
    private SparseArray<DownLoadUtils> downloadTasks = null;

    /**
     * Names the local file after the MD5 of the URL, so each URL maps to one fixed path in the
     * filter directory.
     */
    private String getDownloadPath(FilterItem fi) {
        return StoragePaths.getFilterDir() + "/" + MD5.getMD5(fi.getUrl());
    }

    /**
     * 开始下载 添加到{@link AbstractFilterFragmentLookup#downloadTasks}中。 Finished中显示自动应用
     *
     * @param index      滤镜列表position
     * @param filterItem 当前选中滤镜
     */
    private void startDownload(final int index, final FilterItem filterItem) {
        // Created on the first download and cleared in onDestroyView.
        if (downloadTasks == null) {
            downloadTasks = new SparseArray<>();
        }
        // Any running task blocks a new one, so only one download runs at a time; the adapter is
        // refreshed so the tapped item redraws.
        if (downloadTasks.size() > 0 || downloadTasks.get(index) != null) {
            filterAdapter.notifyDataSetChanged();
            Log.e(TAG, "download " + filterItem.getUrl() + "  is mDownloading");
            return;
        }//限制同时只能下载一个
        DownLoadUtils down = new DownLoadUtils(getContext(), index, filterItem.getUrl(), getDownloadPath(filterItem));
        down.DownFile(new IDownFileListener() {
            @Override
            public void Finished(long id, String savePath) {
                // The entry is removed even after teardown, so a later download is not blocked by
                // a finished one.
                if (downloadTasks != null)
                    downloadTasks.remove((int) id);
                // onDestroyView nulls the handler, so a download that finishes after teardown
                // leaves the item, cache and views alone.
                if (!isRunning || handler == null) {
                    return;
                }
                // Storing the path and saving the item in the cache lets addPageItems and later
                // sessions reuse the file without downloading again.
                filterItem.setLocalPath(savePath);
                DownloadCache.getInstance().save(filterItem);
                if (filterAdapter != null) {
                    filterAdapter.setDownloadSuccess((int) id);
                    // selectedIndex was set to -1 before the download, so this call sees a changed
                    // selection and applies the filter: tap index 5, the download finishes with id
                    // 5, and onFilterSelected(5) finds the file and applies it.
                    onFilterSelected((int) id);
                }
            }

            @Override
            public void Canceled(long id) {
                Log.e(TAG, "Canceled: xxx" + id);
                if (downloadTasks != null) {
                    downloadTasks.remove((int) id);
                }
                if (!isRunning || handler == null || filterAdapter == null) {
                    return;
                }
                filterAdapter.setDownloadFailed((int) id);
            }

            @Override
            public void onProgress(long id, int progressValue) {
                if (!isRunning || handler == null) {
                    return;
                }
                if (filterAdapter != null)
                    filterAdapter.setProgress((int) id, progressValue);
            }
        });

        // When the fragment is no longer running, the task is not recorded and no download state
        // is shown.
        if (!isRunning || handler == null) {
            return;
        }

        downloadTasks.put(index, down);
        if (filterAdapter != null) {
            filterAdapter.setDownloadStart(index);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageName = getString(R.string.filter);
        // If this tag is empty, initSortList requests nothing and shows a URL error instead.
        sortTag = getArguments().getString("param_url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Pages are rebuilt for each new view, so pages left from an earlier view would otherwise
        // be shown twice.
        if (pages != null && pages.size() > 0) {
            pages.clear();
        }
        // The handler must exist before initSortList runs in onViewCreated, because that method
        // posts refresh messages on it.
        initHandler();
        if (!seekBarLocked) {
            // Removing any pending loading message first keeps the dialog from being shown twice;
            // no dialog is shown while the seek bar is locked.
            handler.removeMessages(msgShowLoading);
            handler.obtainMessage(msgShowLoading).sendToTarget();
        }
        sortRecycler = $(R.id.filter_sort);
        strengthSeekBar.setVisibility(View.INVISIBLE);
        return mRoot;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels all downloads through DownLoadUtils and empties the map, so the one-at-a-time
        // check does not block a later view.
        if (downloadTasks != null) {
            DownLoadUtils.forceCancelAll();
            downloadTasks.clear();
        }
        if (handler != null) {
            handler.removeMessages(msgShowLoading);
            handler.removeMessages(msgRefreshList);
            // Every async callback checks for a null handler before touching views, so this is
            // what stops them.
            handler = null;
        }
        if (null != filterAdapter) {
            filterAdapter.setOnItemClickListener(null);
            filterAdapter = null;
        }
        mRoot = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initSortList();
    }

    @Override
    public void onSortChanged(int position, String id) {
        // Stored so the next refresh message checks and scrolls to this position when the category
        // matches.
        filterPosition = position;
        selectedId = id;

        selectSortById(filterPosition, selectedId);

        if (null != filterAdapter) {
            filterAdapter.setChecked(filterPosition);
        }
        updateSeekBarHeight();
    }

    @Override
    public void onFilterSelected(int position) {
        // Keeps the category bar highlighting selectedId whichever filter is picked.
        sortAdapter.selectById(selectedId);

        if (position >= 0) {
            // download resource then filter
            FilterItem fi = filterAdapter.getItem(position);
            // A tap on the already applied index does nothing, which is why the download branch
            // resets selectedIndex first.
            if (selectedIndex != position && fi != null) {//选中没变，则不自动应用
                String savePathFile = fi.getLocalPath();
                // An existing local file means the resource is ready, so the filter is applied at
                // once and marked as used in the cache.
                if (FileUtils.isExist(savePathFile)) {
                    selectFilter(position);
                    selectedIndex = position;
                    filterAdapter.setChecked(position);
                    DownloadCache.getInstance().markUsed(fi.getUrl());
                } else {
                    // 0: 未联网
                    if (CoreUtils.checkNetworkInfo(mContext) == 0) {
                        // With no network, the check mark goes back to the applied filter and a
                        // toast asks the user to turn on wifi.
                        filterAdapter.setChecked(selectedIndex);
                        onToast(getString(R.string.please_open_wifi));
                    } else {
                        // Reset so that when Finished re-enters, the selection counts as changed
                        // and the filter is applied.
                        selectedIndex = -1;
                        startDownload(position, fi);
                    }

                }
            }
        } else {
            // A negative position turns the filter off and clears the check mark.
            selectedIndex = position;
            selectFilter(position);
            filterAdapter.setChecked(selectedIndex);
        }
    }

    /**
     * 重复添加页
     */
    private void addPageItems(List<FilterItem> items, String groupId) {
        // Builds one page, merging each server item with any cached entry that has the same URL.
        ArrayList<FilterItem> newPage = new ArrayList<>();
        int filterCount = items.size();
        for (int i = 0; i < filterCount; i++) {
            FilterItem assetItem = items.get(i);
            String id = assetItem.getUrl();
            String name = assetItem.getName();
            String url = assetItem.getCover();
            long modifyTime = assetItem.getUpdateTime();
            FilterItem cacheItem = DownloadCache.getInstance().find(id);
            boolean stale = false;
            if (cacheItem != null) {// 判断文件是否更新, 时间不同，删除资源，重新下载
                // A different update time means the server resource changed: for example, with 100
                // cached and 200 from the server, the old files are deleted and the item is marked
                // stale.
                if (modifyTime != cacheItem.getUpdateTime()) {
                    String folderName = cacheItem.getLocalPath();
                    FileUtils.deleteAll(folderName);
                    stale = true;
                }
            }

            // Stale items keep their cached object but get an empty local path and lose their
            // cache record, so tapping one downloads it again.
            if (stale) {
                cacheItem.setCover(url);
                cacheItem.setName(name);
                cacheItem.setLocalPath("");
                cacheItem.setUpdateTime(modifyTime);
                newPage.add(cacheItem);
                DownloadCache.getInstance().delete(cacheItem.getUrl());// delete filterId record
            } else if (cacheItem != null) {

                cacheItem.setUpdateTime(modifyTime);

                // local file missing
                String savePathFile = cacheItem.getLocalPath();
                // A cache entry whose file is gone is replaced by a fresh item with no local path,
                // so it is downloaded on tap.
                if (TextUtils.isEmpty(savePathFile) || !FileUtils.isExist(savePathFile)) {
                    newPage.add(new FilterItem(0, id, url, name, "", modifyTime));
                } else {
                    cacheItem.setCover(url);
                    cacheItem.setName(name);
                    newPage.add(cacheItem);
                }
            } else {// 本地都没有就去下载
                newPage.add(new FilterItem(0, id, url, name, "", modifyTime));
            }
            // Each loop pass adds exactly one entry, so index i in newPage matches index i in
            // items.
            newPage.get(i).setSortId(groupId);
            // These flags mark category edges, and the category bar scrolls to the item flagged
            // first; a one-item category gets both flags on that item.
            if (i == 0) {
                newPage.get(i).setFirst(true);
            }
            if (i == filterCount - 1) {
                newPage.get(i).setLast(true);
            }
        }

        FilterPage page = new FilterPage(newPage);
        pages.add(page);

        // The page is kept even when the fragment is not running; only the refresh is skipped.
        if (!isRunning || handler == null) {
            return;
        }
        handler.obtainMessage(msgRefreshList).sendToTarget();
    }

    private void initSortList() {
        sortLayoutManager = new WrapContentLinearLayoutManager(getContext());
        sortLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        sortRecycler.setLayoutManager(sortLayoutManager);
        sortAdapter = new SortAdapter();
        sortRecycler.setAdapter(sortAdapter);

        // Until the categories arrive, the bar shows only the "none" entry, with nothing selected
        // (-1).
        sortItems.clear();
        sortItems.add(0, new ISortApi("0", Integer.toString(R.drawable.vepub_ve_edit_none_p), Integer.toString(R.drawable.vepub_ve_edit_none_n)));//不应用
        sortAdapter.setItems(sortItems, -1);


        sortAdapter.setListener(new ValueListener() {
            @Override
            public void onValueChanged(int position, Object value) {
                // Entry 0 is "none": it clears the selection and the applied filter, hides the
                // strength bar, and tells the action listener to remove and reset the filter.
                if (position == 0) {
                    // close filter and update recycler position
                    lastFilterPosition = -1;
                    selectedIndex = -1;
                    filterAdapter.setChecked(-1);
                    selectFilter(-1);
                    $(R.id.ll_sbar).setVisibility(View.INVISIBLE);
                    if (actionListener != null) {
                        actionListener.removeFilter();
                        actionListener.resetFilter();
                    }
                } else {
                    // 根据分类id，滚动到该分类的第一个滤镜
                    for (int index = 0; index < filterItems.size(); index++) {
                        FilterItem filter = filterItems.get(index);
                        // value is the tapped category's id, and only an item flagged first by
                        // addPageItems matches, so the list scrolls to the start of that category.
                        if (filter.getSortId().equals(value) && filter.isFirst()) {
                            RecyclerUtil.smoothScrollTo(index, filterLayoutManager, getContext());
                        }
                    }
                }
                updateSeekBarHeight();
            }
        });

        sortLoader = new SortListModel(new SortListModel.SortListCallback() {
            @Override
            public void onSortsLoaded(ArrayList<ISortApi> subs) {
                sortItems.clear();
                // "none" is put back at index 0 so that list positions match the category bar.
                if (subs != null && subs.size() > 0) {
                    sortItems.add(0, new ISortApi("0", Integer.toString(R.drawable.vepub_ve_edit_none_p), Integer.toString(R.drawable.vepub_ve_edit_none_n)));
                    sortItems.addAll(subs);
                    ISortApi item = subs.get(0);
                    // Only the first category is loaded now; the others are preloaded, then loaded
                    // one by one through onItemsLoaded.
                    sortLoader.loadFilters(item.getId(), item.getName());
                    // 预加载其余分类
                    int n = subs.size();
                    for (int i = 1; i < n; i++) {
                        item = subs.get(i);
                        sortLoader.preloadSpecialEffects(item.getId(), item.getName());
                    }

                    // Index 1 in sortItems is the category already requested, so the chain goes on
                    // at index 2. With three categories (size 4), the callbacks request indices 2
                    // and 3, then stop when the count reaches 4.
                    sortLoadCount = 2;
                    sortAdapter.setItems(sortItems, 0);
                    // A set filter position means its category is highlighted; otherwise the
                    // current category is.
                    if (filterPosition != -1) {
                        sortAdapter.selectById(selectedId);
                    } else {
                        sortAdapter.selectById(currentSortId);
                    }
                } else {
                    // With no categories, only the "none" entry remains, and it is selected.
                    sortAdapter.setItems(sortItems, 0);
                }
            }

            @Override
            public void onSuccess(List subs) {

            }

            @Override
            public void onItemsLoaded(List items, String label) {
                if (items != null) {
                    addPageItems((ArrayList<FilterItem>) items, label);
                }

                // Each loaded page requests the next category, so categories load in order, one at
                // a time.
                if (sortLoadCount < sortItems.size()) {
                    sortLoader.loadFilters(sortItems.get(sortLoadCount).getId(), sortItems.get(sortLoadCount).getName());
                }
                sortLoadCount++;
            }

            @Override
            public void onFailed() {
                if (!isRunning || handler == null) {
                    return;
                }
                // A refresh is still posted on failure, so the loading dialog closes and any pages
                // already loaded are shown.
                handler.obtainMessage(msgRefreshList).sendToTarget();
            }
        }, sortLabel, sortTag, "filter2");

        // Without a label or tag nothing is requested; the refresh closes the loading dialog and
        // an error toast is shown.
        if (TextUtils.isEmpty(sortLabel) || TextUtils.isEmpty(sortTag)) {
            handler.obtainMessage(msgRefreshList).sendToTarget();
            onToast(R.string.net_url_error);
        } else {
            sortLoader.loadSorts();
        }


        // While locked (see showCancelConfirmDialog), the menu and strength bar stay hidden and no
        // filter position is kept.
        if (seekBarLocked) {
            $(R.id.rlBottomMenu).setVisibility(View.GONE);
            $(R.id.ll_sbar).setVisibility(View.INVISIBLE);
            $(R.id.rl_lookup).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            filterPosition = -1;
        } else if (null != filterHost) {
            // The strength bar is visible only when a filter position is set.
            if (filterPosition == -1) {
                $(R.id.ll_sbar).setVisibility(View.INVISIBLE);
            } else {
                $(R.id.ll_sbar).setVisibility(View.VISIBLE);
            }
        }

    }

    private void initHandler() {
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case msgShowLoading:
                        DialogUtils.showLoading(mContext, R.string.isloading);
                        break;

                    case msgRefreshList:
                        // Runs on the thread that created the handler in onCreateView, so loader
                        // and download results reach the adapter through here.
                        DialogUtils.dismissLoading();

                        strengthSeekBar.setVisibility(View.VISIBLE);

                        // Joins the pages in order; for example, pages of 3 and 4 filters give 7
                        // items, with the second page starting at index 3.
                        ArrayList<FilterItem> fs = new ArrayList<>();
                        for (int i = 0; i < pages.size(); i++) {
                            FilterPage page = pages.get(i);
                            fs.addAll(page.items);
                        }
                        filterItems = fs;
                        // If the category shown differs from the selected filter's category,
                        // nothing is checked; otherwise the saved position is checked and scrolled
                        // into view.
                        if (!TextUtils.isEmpty(currentSortId) && !currentSortId.equals(selectedId)) {
                            selectedIndex = -1;
                            filterAdapter.setData(true, fs, -1);
                        } else {
                            selectedIndex = filterPosition;
                            filterAdapter.setData(true, fs, filterPosition);
                            RecyclerUtil.scrollTo(filterPosition, filterLayoutManager, getContext(), false);
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * 隐藏底部菜单和强度条
     */
    public void showCancelConfirmDialog() {
        // The flag also stops onCreateView from showing the loading dialog and initSortList from
        // showing the menu again; views are hidden now only if a view exists.
        seekBarLocked = true;
        if (mRoot != null) {
            $(R.id.rlBottomMenu).setVisibility(View.GONE);
            $(R.id.ll_sbar).setVisibility(View.INVISIBLE);
            filterPosition = -1;
            $(R.id.rl_lookup).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        }
    }


    /**
     * 滤镜包
     */
    static class FilterPage {
        /**
         * Filters in display order, with the category id and first/last flags set by addPageItems.
         */
        ArrayList<FilterItem> items;

        public FilterPage(ArrayList<FilterItem> items) {
            this.items = items;
        }
    }
}
