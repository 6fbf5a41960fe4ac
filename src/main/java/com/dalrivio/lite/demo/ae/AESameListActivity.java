/*
 * Fetches the "same style" categories with SortListModel, using the category and resource URLs
 * from the SDK's UI configuration. It shows one AESamePageFragment per category as tabs over a
 * ViewPager. onCreate checks the network, sets up the views and starts loadSameStyle. The result
 * sent back from the started screens either closes this screen with code 10 or forwards the video
 * and picture paths on RESULT_OK.
 */
package com.dalrivio.lite.demo.ae;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.lite.R;
import com.dalrivio.lite.fragment.AESamePageFragment;
import com.dalrivio.publik.BaseActivity;
import com.dalrivio.publik.adapter.MyPagerAdapter;
import com.dalrivio.publik.filtersort.SortListModel;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 描述:类型
 */
public class AESameListActivity extends BaseActivity {
    /**
     * Holds the categories from the last non-empty load; it is cleared before the new list is
     * added, so repeated loads do not pile up.
     */
    private ArrayList<ISortApi> sortList = new ArrayList<>();
    private SortListModel sortLoader;

    private String resTypeUrl;
    private String filterUrl;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * titles and fragments are built in step, so tab i names fragment i, and every page gets the
     * same filterUrl. The loading dialog is closed once the pager is set.
     */
    private void showTabs(List<ISortApi> list, String filterUrl) {
        int length = list.size();
        String[] titles = new String[length];
        ArrayList<Fragment> fragments = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            titles[i] = list.get(i).getName();
            fragments.add(AESamePageFragment.newInstance(list.get(i), filterUrl));
        }
        MyPagerAdapter titleAdapter = new MyPagerAdapter(getSupportFragmentManager(), titles, fragments);

        tabLayout.setTabsFromPagerAdapter(titleAdapter);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        viewPager.setAdapter(titleAdapter);
        DialogUtils.dismissLoading();
    }

    private void initViews() {
        $(R.id.titlebar_layout).setBackgroundColor(getResources().getColor(R.color.veliteuisdk_transparent));
        $(R.id.btnRight).setVisibility(View.GONE);

        ((ExtButton) $(R.id.btnLeft)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((TextView) $(R.id.tvTitle)).setText(R.string.veliteuisdk_ae_same_style);

        tabLayout = $(R.id.tabLayout);
        viewPager = $(R.id.viewPager);
    }

    /*
     * 加载同款分类视频
     */
    public void loadSameStyle() {
        // The URLs are read fresh from the UI configuration on each call; "recorderAE" is the
        // category key passed to the loader.
        UIConfiguration uiConfig = BaseSdkEntry.getSdkService().getUIConfig();
        resTypeUrl = uiConfig.mResTypeUrl; //分类地址
        filterUrl = uiConfig.filterUrl; //资源地址
        DialogUtils.showLoading(this, R.string.veliteuisdk_isloading);
        sortLoader = new SortListModel(new SortListModel.SortListCallback() {
            @Override
            public void onFailed() {
                DialogUtils.dismissLoading();
                onToast(R.string.veliteuisdk_load_http_failed);
                finish();
            }

            @Override
            public void onItemsLoaded(List list, String filterKey) {

            }

            @Override
            public void onSuccess(List list) {

            }

            @Override
            public void onSortsLoaded(ArrayList<ISortApi> list) {
                // A null or empty category list shows no tabs and only closes the loading dialog.
                if (list != null && list.size() > 0) {
                    sortList.clear();
                    sortList.addAll(list);
                    showTabs(list, filterUrl);
                } else {
                    DialogUtils.dismissLoading();
                }
            }
        }, resTypeUrl, filterUrl, "recorderAE");
        sortLoader.loadSorts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 10 is what AEDetailActivity returns after handing off to media selection from the
        // recorder, so this screen closes as well.
        if (resultCode == 10) {
            finish();
        }
        if (resultCode == RESULT_OK) {
            // On RESULT_OK the recorded video and picture paths go back to this screen's caller
            // under the same keys.
            String pathVideo = data.getStringExtra("intent_key_video_path");
            String pathPicture = data.getStringExtra("intent_key_picture_path");
            Intent intent = new Intent();
            intent.putExtra("intent_key_picture_path", pathPicture);
            intent.putExtra("intent_key_video_path", pathVideo);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.veliteuisdk_activity_ae_same_list_layout);
        // Without a network the screen closes before views are set up or any load starts.
        int nettype = CoreUtils.checkNetworkInfo(this);
        if (nettype == 0) {
            onToast(R.string.veliteuisdk_please_check_network);
            finish();
            return;
        }
        initViews();
        loadSameStyle();
    }

}
