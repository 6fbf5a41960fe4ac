/*
 * Shows a paged list of online sounds for a category, keyword and media type. WebDataLoader
 * fetches pages and appends them to webMusicList, and every loader callback posts MSG_LOAD_MORE to
 * a handler. On the first result of a load the handler chains one more page request if one exists;
 * otherwise, and on later results, it rebuilds items from webMusicList and refreshes the adapter.
 * Pull-to-refresh clears the list and starts again at page 1, and load-more asks for the next page
 * while pages remain. setQuery has to come before onCreateView, because view creation starts the
 * first request at once.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.SoundListAdapter;
import com.dalrivio.publik.cache.MusicDownloader;
import com.dalrivio.publik.cache.WebMusicCache;
import com.dalrivio.publik.model.MyMusicInfo;
import com.dalrivio.publik.model.WebMusicInfo;
import com.dalrivio.publik.net.filtersort.WebDataLoader;
import com.dalrivio.publik.ui.MyRefreshLayout;
import com.dalrivio.publik.utils.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudSoundFragment extends BaseV4Fragment {
    private ListView listView;

    /**
     * Selection handed to the adapter. It is cleared when its file no longer exists on disk.
     */
    private String selectedPath = "";

    private WebDataLoader loader;

    private SoundListAdapter adapter;

    private String category;

    private String keyword;

    /**
     * Adapter rows, rebuilt from webMusicList on every rebuildList.
     */
    private ArrayList<SoundListAdapter.MusicItem> items = new ArrayList<>();
    private RelativeLayout loadingLayout;
    /**
     * Page counters start at 1. Each onPageResult overwrites them with the values the loader
     * reports.
     */
    private int currentPage;
    private int totalPages;

    private MyRefreshLayout refreshLayout;

    private String mediaType="audio";



    public CloudSoundFragment() {
        TAG = "CloudSoundFragment";
    }

    private void initRefresh() {
        refreshLayout = $(R.id.swipe_sound);
        loadingLayout = $(R.id.rv_loading);
        refreshLayout.setOnLoadListener(new MyRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // With currentPage 2 of 5 this requests page 3. At 5 of 5 it stops the spinner and
                // marks that no more data is available.
                if (totalPages > currentPage) {
                    currentPage++;
                    requestPage();
                } else {
                    refreshLayout.setLoading(false);
                    refreshLayout.setNoMoreData();// No more data available
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the pages fetched so far and sets firstPage again, so the next result may
                // chain a second page before anything is shown. totalPages keeps its old value
                // until the loader reports a new one.
                webMusicList.clear();
                currentPage = 1;
                firstPage = true;
                requestPage();
            }
        });
    }

    private final int MSG_REFRESH_ADAPTER = 1;
    private final int MSG_UPDATE_LIST = 2;

    private boolean firstPage = true;
    private final int MSG_LOAD_MORE = 3;
    /**
     * Created with no Looper argument, so it runs on the looper of the thread that constructs the
     * fragment. Because every loader callback posts here, list changes happen on that thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_ADAPTER: {
                    // Skips adapter work once the activity is destroyed.
                    if (!getActivity().isDestroyed()) {
                        adapter.refresh();
                    }
                }
                break;
                case MSG_UPDATE_LIST: {
                    if (!getActivity().isDestroyed()) {
                        adapter.setLoading(false);
                        if (!TextUtils.isEmpty(selectedPath)) {
                            if (!new File(selectedPath).exists()) {
                                selectedPath = "";
                            }
                        }
                        adapter.setData(items, selectedPath);
                        adapter.setListView(listView);
                        // One-time step: the first non-empty list notifies loadListener or, if
                        // there is none, dismisses the dialog.
                        if (autoSelectPending && items.size() > 0) {
                            if (loadListener != null) {
                                loadListener.onLoadFinished();
                            } else {
                                DialogUtils.dismissDialog();
                            }
                            autoSelectPending = false;
                        }
                    }
                }
                break;
                // First result of a load, for example page 1 of 3: page 2 is requested and
                // firstPage is cleared. Page 2's result then rebuilds the list, so both pages
                // appear together. With only one page, the list is rebuilt at once and marked as
                // having no more data.
                case MSG_LOAD_MORE:
                    if (!getActivity().isDestroyed()) {
                        if (firstPage) {
                            if (totalPages > currentPage) {
                                currentPage++;
                                requestPage();
                            } else {
                                rebuildList();
                                refreshLayout.setLoading(false);
                                refreshLayout.setRefreshing(false);
                                refreshLayout.setNoMoreData();// No more data available
                            }
                            firstPage = false;
                        } else {
                            rebuildList();
                            finishLoading();
                        }

                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing on
            // a plain Handler.
            return false;
        }
    });

    /**
     * The adapter exists before the refresh wiring and the first reload, so loader results always
     * find it.
     */
    private void initListView(Context ctx) {
        listView = $(R.id.expandable_mymusic);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.onItemClick(view, position, false);
            }
        });
        adapter = new SoundListAdapter(ctx);
        adapter.setSelectionListener(selectionListener);
        listView.setAdapter(adapter);
        initRefresh();
        reload();
    }

    private boolean autoSelectPending = true;

    /**
     * Load-more is turned back on only while pages remain.
     */
    private void finishLoading() {
        refreshLayout.setLoading(false);
        refreshLayout.setRefreshing(false);
        if (totalPages > currentPage) {
            refreshLayout.enableLoadMore();
        }
    }

    /**
     * Setting totalPages to 1 keeps load-more from asking for page 2 until the loader reports a
     * larger total.
     */
    private void reload() {
        webMusicList.clear();
        currentPage = 1;
        totalPages = 1;
        requestPage();
    }

    private void requestPage() {
        // When the network check returns 0, no request is issued.
        if (CoreUtils.checkNetworkInfo(getActivity()) != 0)
            loader.loadPage(category, mediaType, keyword, currentPage);
    }

    private int sectionStart = 0;
    private int sectionIndex = 0;
    private ArrayList<WebMusicInfo> webMusicList = new ArrayList<>();

    /**
     * The refresh and update messages are queued, so both run after this method returns, in the
     * order sent, against the rebuilt items.
     */
    private void rebuildList() {
        handler.sendEmptyMessage(MSG_REFRESH_ADAPTER);
        items.clear();
        sectionStart = 0;
        sectionIndex = 0;
        if (webMusicList.size() > 0) {
            for (int i = 0; i < webMusicList.size(); i++) {
                SoundListAdapter.MusicItem info = new SoundListAdapter.MusicItem();
                MyMusicInfo myMusicInfo = new MyMusicInfo();
                myMusicInfo.setmInfo(webMusicList.get(i));
                info.musicInfo = myMusicInfo;
                info.type = 0;
                info.status = 1;
                // Every row is placed in group 0, and child indices run 0, 1, 2 and so on in list
                // order.
                info.groupIndex = sectionStart;
                info.childIndex = sectionIndex++;
                if (adapter != null)
                    adapter.initItem(info);
                items.add(info);

            }
        }
        handler.sendEmptyMessage(MSG_UPDATE_LIST);
    }

    private SoundSelectionFragment.SelectionCallback selectionListener;
    private LoadFinishedListener loadListener;

    public void setLoadListener(LoadFinishedListener loadListener) {
        this.loadListener = loadListener;
    }


    public void setSelectionListener(SoundSelectionFragment.SelectionCallback selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Only stores the query and resets the counters. The request itself is made by reload when the
     * view is created.
     */
    public void setQuery(String keyword, String category, String mediaType) {
        this.keyword = keyword;
        this.category = category;
        this.currentPage = 1;
        this.mediaType = mediaType;
        this.totalPages = 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache and downloader singletons are set up with this activity before any page loads.
        WebMusicCache.getInstance().init(getActivity());
        MusicDownloader.getInstance().init(getActivity());
        loader = new WebDataLoader(getActivity(), new WebDataLoader.Callback<WebMusicInfo>() {
            @Override
            public void onFailed() {
                findViewById(R.id.tv_loading_error).setVisibility(View.VISIBLE);
                if (currentPage > 1) {
                    currentPage--;
                }
                handler.sendEmptyMessage(MSG_LOAD_MORE);
            }

            @Override
            public void onResult(List list) {
                loadingLayout.setVisibility(View.GONE);
                handler.sendEmptyMessage(MSG_LOAD_MORE);
            }

            @Override
            public void onPageResult(List<WebMusicInfo> res, int currentPage, int totalPages) {
                CloudSoundFragment.this.currentPage = currentPage;
                CloudSoundFragment.this.totalPages = totalPages;
                if (res != null) {
                    webMusicList.addAll(res);
                }
                loadingLayout.setVisibility(View.GONE);

                handler.sendEmptyMessage(MSG_LOAD_MORE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepub_ve_mysound_layout, container, false);
        initListView(getActivity());
        return mRoot;
    }

    @Override
    public void onDestroy() {
        // Cancels in-flight loads and drops queued messages, so the handler does not touch the
        // adapter after it is destroyed.
        if (loader != null)
            loader.cancel();
        handler.removeMessages(MSG_REFRESH_ADAPTER);
        handler.removeMessages(MSG_UPDATE_LIST);
        handler.removeMessages(MSG_LOAD_MORE);
        if (adapter != null)
            adapter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loader != null)
            loader.cancel();

    }

    @Override
    public void onPause() {
        if (adapter != null)
            adapter.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null)
            adapter.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is created in onCreateView, which runs before onStart. Rebuilding from the
        // webMusicList shows the pages fetched so far when the fragment returns.
        adapter.onStart();
        adapter.reset();
        rebuildList();
    }

    @Override
    public void onStop() {
        if (adapter != null)
            adapter.onStop();
        super.onStop();
    }


    /**
     * Called at most once, when the first non-empty list is shown.
     */
    public interface LoadFinishedListener {
        void onLoadFinished();
    }
}
