/*
 * Media picker fragment with a two-page ViewPager: page 0 holds a VideoFragment and page 1 a
 * PhotoFragment, both created in initView and held in a fixed list by the private adapter.
 * onViewCreated relies on those fragments existing. It forwards clicks from each page to the
 * MediaSelectListener, attaches the page listener that reports onPageChanged(true) for the video
 * page, and opens the page chosen by videoFirst. showVideoPage and showPhotoPage detach that
 * listener while switching pages in code, so only user swipes are reported.
 */
package com.dalrivio.publik.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalrivio.publik.R;
import com.dalrivio.publik.base.BaseFragment;
import com.dalrivio.publik.model.GalleryItem;

import java.util.ArrayList;

public class GalleryFragment extends BaseFragment {

    private ViewPager viewPager;

    private GalleryPagerAdapter pagerAdapter;
    private MediaSelectListener mediaListener;
    private VideoFragment videoFragment;
    private PhotoFragment photoFragment;
    private ChangeSizeListener changeSizeListener;
    private PageChangeListener pageListener;

    /**
     * Start page: true opens the video page, false the photo page. It is read in onViewCreated, so
     * it must be set before then to take effect.
     */
    private boolean videoFirst = true;

    public static GalleryFragment newInstance() {
        Bundle args = new Bundle();
        GalleryFragment ret = new GalleryFragment();
        ret.setArguments(args);
        return ret;
    }

    @Override
    public int getLayoutId() {
        return R.layout.vepub_fragment_gallery_layout;
    }

    @Override
    public void initView(View mRoot) {
        findView(R.id.ivChangeSize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeSizeListener != null) {
                    changeSizeListener.onChangeSize();
                }
            }
        });
        viewPager = (ViewPager) findView(R.id.mediaViewPager);
        videoFragment = VideoFragment.newInstance();
        photoFragment = PhotoFragment.newInstance();
        pagerAdapter = new GalleryPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    public void setMediaListener(MediaSelectListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void setChangeSizeListener(ChangeSizeListener changeSizeListener) {
        this.changeSizeListener = changeSizeListener;
    }

    public void setVideoFirst(boolean isVideoFirst) {
        videoFirst = isVideoFirst;
    }

    /**
     * The listener is removed for the jump and added back afterwards, so this switch does not call
     * onPageChanged.
     */
    public void showVideoPage() {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
            viewPager.setCurrentItem(0, true);
            viewPager.addOnPageChangeListener(pageListener);
        }

    }

    public void showPhotoPage() {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
            viewPager.setCurrentItem(1, true);
            viewPager.addOnPageChangeListener(pageListener);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "GalleryFragment";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the listener, views, adapter list and child fragments so nothing outlives the
        // view; initView creates them again for the next view.
        viewPager.removeOnPageChangeListener(pageListener);
        pageListener = null;
        mRoot = null;
        viewPager = null;
        pagerAdapter.fragments.clear();
        pagerAdapter = null;
        videoFragment = null;
        photoFragment = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoFragment.setListener(new MediaClickListener() {
            @Override
            public void onMediaClick(GalleryItem item) {
                if (mediaListener != null) {
                    mediaListener.onVideoSelected(item);
                }
            }
        });
        photoFragment.setSelectListener(new MediaClickListener() {
            @Override
            public void onMediaClick(GalleryItem item) {
                if (mediaListener != null) {
                    mediaListener.onPhotoSelected(item);
                }
            }
        });
        pageListener = new PageChangeListener();
        viewPager.addOnPageChangeListener(pageListener);
        // Page 1 triggers onPageSelected through the listener just attached.
        viewPager.setCurrentItem(videoFirst ? 0 : 1);
        if (videoFirst) {
            // The pager already starts on page 0, so selecting it fires no event; report it here.
            pageListener.onPageSelected(0);
        }
    }

    public interface MediaClickListener {
        void onMediaClick(GalleryItem item);
    }

    public interface MediaSelectListener {
        void onVideoSelected(GalleryItem item);

        void onPhotoSelected(GalleryItem item);

        void onPageChanged(boolean videoPage);
    }

    public interface ChangeSizeListener {
        void onChangeSize();
    }

    /**
     * Serves the two child fragments in a fixed order, video then photo, which matches the indices
     * used by showVideoPage and showPhotoPage.
     */
    private class GalleryPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragments = new ArrayList<>();

        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(videoFragment);
            fragments.add(photoFragment);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Page 0 is the video page, so position 1 reports false.
            if (mediaListener != null) {
                mediaListener.onPageChanged(position == 0);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
