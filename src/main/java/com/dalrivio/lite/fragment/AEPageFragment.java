package com.dalrivio.lite.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.dalrivio.publik.model.bean.DataBean;
import com.dalrivio.publik.model.bean.TypeBean;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the template ("cut-same") gallery: the "videoae" templates of one type from the
 * catalogue in a two-column grid, pull to refresh, a retry view on failure. A tap opens the
 * template's detail page.
 */
public class AEPageFragment extends BaseFragment {
    private TypeBean typeBean;
    private String url;
    private final ArrayList<AETemplateInfo> templates = new ArrayList<>();
    private boolean loaded = false;
    private DataLoader dataLoader;
    private AEModeAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private View errorLayout;

    public static AEPageFragment newInstance(TypeBean typeBean, String url) {
        Bundle args = new Bundle();
        args.putSerializable("ae_type_bean", typeBean);
        args.putString("param_ae_url", url);
        AEPageFragment fragment = new AEPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        typeBean = (TypeBean) args.getSerializable("ae_type_bean");
        url = args.getString("param_ae_url");
        dataLoader = new DataLoader(new DataCallback<DataBean>() {
            @Override
            public void onFailed() {
                loaded = true;
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                templates.clear();
                showList();
                if (isRunning) {
                    onToast(R.string.veliteuisdk_load_http_failed);
                }
            }

            @Override
            public void onSuccess(List<DataBean> dataBeans) {
                loaded = true;
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                templates.clear();
                for (DataBean dataBean : dataBeans) {
                    AETemplateInfo info = new AETemplateInfo();
                    info.setFile(dataBean.getFile());
                    info.setCover(dataBean.getCover());
                    info.setName(dataBean.getName());
                    info.setUpdateTime(Long.toString(dataBean.getUpdatetime()));
                    info.setSize(dataBean.getWidth() / (float) dataBean.getHeight(), dataBean.getWidth(), dataBean.getHeight());
                    info.setVideoUrl(dataBean.getVideo());
                    info.setMediaNeeds(dataBean.getPicture_need(), dataBean.getText_need(), dataBean.getVideo_need());
                    templates.add(info);
                }
                showList();
            }
        });
        request();
    }

    private void request() {
        dataLoader.request(url, "videoae", typeBean != null ? typeBean.getId() : "", false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.veliteuisdk_fragment_base_same_page_layout, container, false);
        refreshLayout = $(R.id.swpRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                errorLayout.setVisibility(View.GONE);
                request();
            }
        });
        errorLayout = $(R.id.netDataErrorLayout);
        $(R.id.tvRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.setRefreshing(true);
                errorLayout.setVisibility(View.GONE);
                request();
            }
        });
        RecyclerView recyclerView = $(R.id.recyclerView);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new AEModeAdapter(getContext());
        adapter.setListener(new ValueListener<AETemplateInfo>() {
            @Override
            public void onValueChanged(int index, AETemplateInfo item) {
                AEDetailActivity.launch(getContext(), new ArrayList<>(templates), index, false, 800);
            }
        });
        recyclerView.setAdapter(adapter);
        showList();
        return mRoot;
    }

    /**
     * Shows the templates, or the retry view once a load ended with none.
     */
    private void showList() {
        if (adapter == null || !loaded) {
            return;
        }
        adapter.setItems(new ArrayList<>(templates));
        errorLayout.setVisibility(templates.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        if (dataLoader != null) {
            dataLoader.cancel();
        }
        adapter = null;
        refreshLayout = null;
        super.onDestroyView();
    }
}
