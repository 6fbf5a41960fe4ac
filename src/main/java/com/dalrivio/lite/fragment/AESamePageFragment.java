/*
 * Loads the templates of one catalogue category through a DataLoader, converts each returned
 * DataBean into an AETemplateInfo and shows them in a two-column staggered grid. Tapping an item
 * opens AEDetailActivity with the whole list and the tapped index. Loading starts in onCreate,
 * before any view exists, so the callbacks only store results in templates, loaded and page.
 * showList does nothing until the adapter exists, so onCreateView and onViewCreated show stored
 * results once the grid is built. A failed or empty response is retried up to twice, and after
 * that the error layout appears; pull-to-refresh and Retry request again.
 */
package com.dalrivio.lite.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalrivio.lite.R;
import com.dalrivio.lite.adapter.AEModeAdapter;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.lite.demo.ae.AEDetailActivity;
import com.dalrivio.publik.filtersort.DataCallback;
import com.dalrivio.publik.filtersort.loader.DataLoader;
import com.dalrivio.publik.fragment.BaseFragment;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.model.bean.DataBean;

import java.util.ArrayList;
import java.util.List;

public class AESamePageFragment extends BaseFragment {
    /**
     * Converted list from the latest response. It is null before any response and after a failure,
     * and onViewCreated treats null like an empty list and shows the error layout.
     */
    private List<AETemplateInfo> templates;
    private ISortApi sortApi;
    private String url;
    /**
     * loaded turns true after the first response, whether it failed or not. loading is set only by
     * a pull-to-refresh and is cleared by a response or by the timeout.
     */
    private boolean loaded = false, loading = false;
    private AEModeAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private Handler handler;
    /**
     * Message code of the refresh timeout that onRefresh posts 4000 ms ahead.
     */
    private final int timeoutWhat = 100;
    private DataLoader dataLoader;
    private View errorLayout;
    /**
     * The catalogue kind of the templates, and whether a tap opens them to record along (same
     * style). The template gallery's pages (AEPageFragment) set their own.
     */
    String type = "recorderAE";
    boolean sameStyle = true;

    /**
     * Counts responses since the last loadData. It is never sent with a request and only decides
     * whether a failed or empty response is retried.
     */
    private int page = 0;

    {
        // When the timeout fires while a refresh is still loading, the spinner stops and the
        // request is cancelled. A response that arrives first clears loading, so a late timeout
        // changes nothing.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (msg.what == timeoutWhat) {
                    if (loading) {
                        if (dataLoader != null) {
                            refreshLayout.setRefreshing(false);
                            dataLoader.cancel();
                        }
                        loading = false;
                    }
                }
                return false;
            }
        });

    }

    public static AESamePageFragment newInstance(ISortApi sortBean, String url) {
        Bundle args = new Bundle();
        args.putSerializable("ae_type_bean", sortBean);
        args.putSerializable("param_ae_url", url);
        AESamePageFragment fragment = new AESamePageFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Copies each DataBean into an AETemplateInfo, keeping the order. The aspect ratio is width
     * divided by height in float, so a zero height gives Infinity, or NaN when the width is also
     * zero, rather than an exception.
     */
    private List<AETemplateInfo> toTemplateInfos(List<DataBean> dataBeans) {
        List<AETemplateInfo> aeTemplateInfos = new ArrayList<>();
        for (int i = 0, length = dataBeans.size(); i < length; i++) {
            DataBean dataBean = dataBeans.get(i);
            AETemplateInfo aeTemplateInfo = new AETemplateInfo();
            aeTemplateInfo.setFile(dataBean.getFile());
            aeTemplateInfo.setCover(dataBean.getCover());
            aeTemplateInfo.setName(dataBean.getName());
            aeTemplateInfo.setUpdateTime(Long.toString(dataBean.getUpdatetime()));
            aeTemplateInfo.setSize(dataBean.getWidth() / (float) dataBean.getHeight(), dataBean.getWidth(), dataBean.getHeight());
            aeTemplateInfo.setVideoUrl(dataBean.getVideo());
            aeTemplateInfo.setMediaNeeds(dataBean.getPicture_need(), dataBean.getText_need(), dataBean.getVideo_need());
            aeTemplateInfos.add(aeTemplateInfo);
        }
        // The list passed in is emptied, so it holds nothing once this returns.
        dataBeans.clear();
        return aeTemplateInfos;
    }

    /**
     * page restarts at 0, so each fresh load gets its retries again. Failures at page 0 and 1 each
     * re-request; a third failure in a row, at page 2, shows the error layout and a toast.
     */
    private void loadData() {
        page = 0;
        dataLoader = new DataLoader(new DataCallback<DataBean>() {
            @Override
            public void onFailed() {
                templates = null;
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                loaded = true;
                if (page <= 1) {
                    requestPage();
                } else {
                    showErrorLayout();
                    onToast(R.string.load_http_failed);
                }
                loading = false;
                // page is raised only after requestPage returns, so the check above counts only
                // earlier responses.
                page++;
            }

            @Override
            public void onSuccess(List<DataBean> dataBeans) {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                loaded = true;
                templates = toTemplateInfos(dataBeans);
                // An empty result follows the same retry rule as a failure, but it ends in the
                // error layout without a toast.
                if (templates == null || templates.size() == 0) {
                    if (page <= 1) {
                        requestPage();
                    } else {
                        showErrorLayout();
                    }
                } else {
                    showList();
                }
                loading = false;
                page++;
            }
        });
        requestPage();
    }

    private void openDetail(int idx) {
        // The index comes from the adapter listener's int, which is the tapped position. The cast
        // holds because templates is only ever null or a list built as an ArrayList by
        // toTemplateInfos.
        AEDetailActivity.launch(getContext(), (ArrayList<AETemplateInfo>) templates, idx, sameStyle, 800);
    }

    private void showErrorLayout() {
        if (errorLayout != null) {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    private void requestPage() {
        // Without a category, the request carries an empty id.
        if (sortApi != null) {
            dataLoader.request(url, type, sortApi.getId(), false);
        } else {
            dataLoader.request(url, type, "", false);
        }
    }

    private void showList() {
        // Before onCreateView has built the adapter this does nothing. A non-null adapter also
        // means errorLayout is already set, because onCreateView sets errorLayout before it
        // creates the adapter.
        if (templates == null || adapter == null) {
            return;
        }
        errorLayout.setVisibility(View.GONE);
        adapter.setItems(templates);
    }

    private void initRecyclerView() {
        recyclerView = $(R.id.recyclerView);
        // Two vertical columns, so items of different heights stack independently in each column.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new AEModeAdapter(getContext());
        adapter.setListener(new ValueListener<AETemplateInfo>() {
            @Override
            public void onValueChanged(int type, AETemplateInfo item) {
                openDetail(type);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments from newInstance are required here; without them getArguments returns null
        // and this line throws.
        sortApi = (ISortApi) args.getSerializable("ae_type_bean");
        url = args.getString("param_ae_url");
        templates = null;
        adapter = null;
        // Loading starts before any view exists; the results wait in templates until showList can
        // run.
        loadData();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.veliteuisdk_fragment_base_same_page_layout, container, false);
        refreshLayout = $(R.id.swpRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh that is already in flight is ignored.
                if (!loading) {
                    loading = true;
                    errorLayout.setVisibility(View.GONE);
                    requestPage();
                    //设置超时
                    handler.removeMessages(timeoutWhat);
                    // Any earlier timeout was removed just above, so only this one, 4000 ms out,
                    // can end the refresh.
                    handler.sendEmptyMessageDelayed(timeoutWhat, 4000);
                }
            }
        });
        errorLayout = $(R.id.netDataErrorLayout);
        $(R.id.tvRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry shows the spinner and requests again, but it neither sets loading nor
                // posts a timeout.
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(true);
                }
                errorLayout.setVisibility(View.GONE);
                requestPage();
            }
        });
        initRecyclerView();

        // Shows data that arrived before the view was created.
        showList();
        return mRoot;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (templates != null) {
            templates.clear();
            templates = null;
        }
        // Without a view, onDestroyView never stopped the request, so it is stopped here.
        dataLoader.cancel();
        dataLoader = null;
        if (adapter != null) {
            adapter.clear();
        }
        adapter = null;
        mRoot = null;
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending request when the view goes away. If no response had arrived, loaded
        // stays false, so onViewCreated on a new view starts a fresh load.
        if (dataLoader != null) {
            dataLoader.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On a recreated view that already has data, the grid is refilled only when the adapter's
        // count differs from the size of templates.
        if (loaded) {
            if (templates == null || templates.size() == 0) {
                showErrorLayout();
            } else {
                if (templates.size() != adapter.getItemCount()) {
                    showList();
                }
            }
        } else {
            // A new load starts only when none is running. The check reads the loader's own
            // loading flag, not this fragment's flag.
            if (dataLoader == null || !dataLoader.loading) {
                loadData();
            }
        }
    }
}
