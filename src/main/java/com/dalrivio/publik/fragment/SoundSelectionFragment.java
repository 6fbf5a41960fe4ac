/*
 * Lets the user pick cloud music by category. On view creation it sets up the cache and downloader
 * singletons and asks CloudMusicModel for category ids and music APIs. When both arrive non-empty,
 * it fills a horizontal category list and a ViewPager holding one CloudSoundFragment per category.
 * Category taps and page swipes are kept in step: a tap goes through selectPage to change the page
 * and pause or resume pages by hand, and a swipe highlights and scrolls to the matching category.
 * Pages capture SelectionCallback when they are built, so the callback must be set before the
 * category load returns.
 */
package com.dalrivio.publik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.SoundSortAdapter;
import com.dalrivio.publik.cache.MusicDownloader;
import com.dalrivio.publik.cache.WebMusicCache;
import com.dalrivio.publik.filtersort.CloudMusicModel;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.AudioMusicInfo;
import com.dalrivio.publik.model.IMusicApi;
import com.dalrivio.publik.ui.ExtViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 音乐选择片段，用于云音乐的选择
 * 此片段包含音乐分类标签和音乐列表滑动器
 */
public class SoundSelectionFragment extends BaseFragment {

    private RecyclerView sortRecyclerView;//分类列表
    private SoundSortAdapter sortAdapter;//分类列表适配器
    private CloudMusicModel musicListLoader;    // 音效与音乐模型

    private SelectionCallback selectionCallback;//音乐选择回调
    private String soundType;// 音效类型
    /**
     * Passed unchanged to every category page as the second query argument.
     */
    private String soundData;

    // 当前被选中的页码
    private int currentPage;
    // 每一页
    private ExtViewPager viewPager;
    // ViewPager适配器
    private SoundPagerAdapter pagerAdapter;
    /**
     * Parallel lists: index i of musicApis and of categoryNames describe the same category and the
     * same pager page.
     */
    private ArrayList<IMusicApi> musicApis = new ArrayList<>();
    private ArrayList<String> categoryNames = new ArrayList<>();//分类名字列表

    /**
     * 创建新实例的工厂方法
     *
     * @param type 音效类型
     * @param data 数据
     */
    public static SoundSelectionFragment newInstance(String type, String data) {
        // The keys here are the ones onCreate reads back, so arguments must be set before the
        // fragment is created.
        SoundSelectionFragment fragment = new SoundSelectionFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only onMusicWithIdsLoaded acts on results; the other callbacks are empty, so a failed load
     * leaves the category list and pager empty.
     */
    private void initSortList() {
        WebMusicCache.getInstance().init(getActivity());
        MusicDownloader.getInstance().init(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        //设置为水平布局
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        sortRecyclerView.setLayoutManager(layoutManager);
        //设置Adapter
        sortAdapter = new SoundSortAdapter();
        sortAdapter.setListener(new ValueListener() {
            @Override
            public void onValueChanged(int position, Object data) {
                selectPage(position);
            }
        });
        sortRecyclerView.setAdapter(sortAdapter);
        musicListLoader = new CloudMusicModel(new CloudMusicModel.CloudMusicCallback() {

            @Override
            public void onMusicWithIdsLoaded(ArrayList<String> ids, ArrayList<IMusicApi> musicList) {
                // Both lists are cleared before the check, so an empty result leaves no stale
                // categories behind, and the pager is only set up when ids and music are both
                // non-empty.
                categoryNames.clear();
                musicApis.clear();
                if (ids != null && ids.size() > 0
                        && musicList != null && musicList.size() > 0) {
                    categoryNames.addAll(ids);
                    musicApis.addAll(musicList);
                    sortAdapter.setMenus(musicApis);
                    setupViewPager();
                }
            }

            @Override
            public void onMusicLoaded(ArrayList<IMusicApi> musicList) {

            }

            @Override
            public void onSuccess(List list) {

            }

            @Override
            public void onFailed() {

            }
        });
        // soundType comes from the arguments, so onCreate must have run before this.
        musicListLoader.loadSearchResult(soundType, "audio");
    }

    /**
     * The old page is saved before currentPage changes so the right page is paused. Example: on
     * page 0, tapping category 2 animates to page 2, pauses page 0, resumes page 2 and sets
     * currentPage to 2.
     */
    private void selectPage(int index) {
        int oldPage = currentPage;
        if (viewPager.getCurrentItem() != index) {
            viewPager.setCurrentItem(index, true);
        }
        if (null != pagerAdapter) {
            pagerAdapter.onPageSwitched(oldPage, index);
        }
        currentPage = index;

    }

    private void initViews() {
        // 设置取消按钮点击事件
        $(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionCallback != null) {
                    selectionCallback.onCancel();
                }
            }
        });
        sortRecyclerView = $(R.id.rv_sort_sound);
        viewPager = $(R.id.viewpager);

    }

    private void setupViewPager() {
        // The adapter is built once; a later load reuses the pages built from the first category
        // list.
        if (pagerAdapter == null) {
            pagerAdapter = new SoundPagerAdapter(getChildFragmentManager());
        }
        viewPager.setAdapter(pagerAdapter);
        // The offscreen limit equals the category count, so every category page stays alive while
        // swiping.
        viewPager.setOffscreenPageLimit(categoryNames.size());
        currentPage = 0;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tracks swipes so a later category tap pauses the page actually shown.
                currentPage = position;
                sortAdapter.setSelected(position);
                sortRecyclerView.scrollToPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 设置音乐选择回调
     *
     * @param callback 回调接口
     */
    public void setSelectionCallback(SelectionCallback callback) {
        // Pages copy this callback when SoundPagerAdapter is built, so setting it later does not
        // reach existing pages.
        this.selectionCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            soundType = getArguments().getString("type");
            soundData = getArguments().getString("data");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initViews must run first because initSortList uses sortRecyclerView and the pager set up
        // there.
        mRoot = inflater.inflate(R.layout.vepub_fragment_sound_selection, container, false);
        initViews();
        initSortList();
        return mRoot;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 选择操作的回调接口
     */
    public interface SelectionCallback {

        void onCancel();

        void onMusicSelected(AudioMusicInfo soundInfo);
    }

    /**
     * Holds prebuilt page fragments; getItem returns the same instances instead of creating new
     * ones.
     */
    private class SoundPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragments = new ArrayList<>();


        public SoundPagerAdapter(FragmentManager fm) {
            super(fm);
            // Loops over musicApis but reads categoryNames at the same index, so it needs a
            // category name for every music entry.
            for (int i = 0; i < musicApis.size(); i++) {
                CloudSoundFragment soundFragment = new CloudSoundFragment();
                soundFragment.setQuery(categoryNames.get(i), soundData, "audio");
                soundFragment.setSelectionListener(selectionCallback);
                fragments.add(soundFragment);
            }
        }

        /**
         * Calls onPause and onResume on the pages directly, so the visible page can start or stop
         * its own work; both indexes must be valid page positions.
         */
        public void onPageSwitched(int oldPosition, int newPosition) {
            Fragment oldFragment = fragments.get(oldPosition);
            if (null != oldFragment) {
                oldFragment.onPause();
            }
            Fragment newFragment = fragments.get(newPosition);
            if (null != newFragment) {
                newFragment.onResume();
            }
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int i) {

            return fragments.get(i);
        }
    }
}
