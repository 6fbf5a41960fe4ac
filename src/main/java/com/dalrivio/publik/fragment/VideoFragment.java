/*
 * Shows video gallery items from GalleryPresenter in a four-column grid, with thumbnails loaded
 * through a GalleryImageFetcher and its image cache. onCreateView builds the fetcher on first use,
 * then the base view, then asks the presenter for the videos; onDataLoaded fills the adapter. Item
 * clicks are forwarded to the MediaClickListener given by setListener. Lifecycle and scroll
 * callbacks pause, resume and finally clean up the fetcher.
 */
package com.dalrivio.publik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.cache.GalleryImageFetcher;
import com.alvaza.base.cache.ImageCache;
import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.GalleryAdapter;
import com.dalrivio.publik.base.BaseMvpFragment;
import com.dalrivio.publik.mvp.presenter.BasePresenter;
import com.dalrivio.publik.mvp.presenter.GalleryPresenter;
import com.dalrivio.publik.mvp.view.GalleryView;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.GalleryItem;
import com.dalrivio.publik.utils.DialogUtils;

import java.util.List;

public class VideoFragment extends BaseMvpFragment implements GalleryView {
    private RecyclerView recyclerView;
    private GalleryAdapter adapter;
    private GalleryImageFetcher imageFetcher;
    private GalleryFragment.MediaClickListener listener;

    /**
     * Arguments are attached but empty, so the fragment carries no saved parameters.
     */
    public static VideoFragment newInstance() {
        Bundle args = new Bundle();
        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initImageFetcher() {
        // Thumbnails are cached under the name "video_thumbnails" with at most 15% of app memory,
        // decoded at the grid item's pixel size, and show a placeholder until they are loaded.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "video_thumbnails");
        cacheParams.setMemCacheSizePercent(0.15f); // Set memory cache to 15% of app memory
        imageFetcher = new GalleryImageFetcher(getActivity(), getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_width),
                getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_height));
        imageFetcher.setLoadingImage(R.drawable.vepub_ve_default);
        imageFetcher.addImageCache(getActivity(), cacheParams);
    }

    @Override
    public int getLayoutId() {
        return R.layout.vepub_fragment_media_layout;
    }

    @Override
    public void initView(View view) {
        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter receives the fetcher field, so initImageFetcher must have run by the time
        // this view is built.
        adapter = new GalleryAdapter(getContext(), true, imageFetcher);
        adapter.setOnItemClickListener(new ValueListener<GalleryItem>() {
            @Override
            public void onValueChanged(int id, GalleryItem galleryItem) {
                // With no listener set, clicks are ignored.
                if (VideoFragment.this.listener != null)
                    VideoFragment.this.listener.onMediaClick(galleryItem);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Thumbnail loading pauses while the user drags and resumes when scrolling stops;
                // a settling fling leaves the current state unchanged.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    imageFetcher.setPauseWork(true);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    imageFetcher.setPauseWork(false);
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    public void setListener(GalleryFragment.MediaClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDataLoaded(List<GalleryItem> list) {
        // Closes the progress dialog that showLoading opened.
        DialogUtils.dismissProgress();
        adapter.setData(true, list);
    }

    @Override
    public BasePresenter createPresenter() {
        return createPresenter4();
    }

    @Override
    public void showLoading() {
        DialogUtils.showProgress(getContext(), R.string.isloading);
    }

    /**
     * The presenter is typed to GalleryView; createPresenter returns this presenter.
     */
    public GalleryPresenter<GalleryView> createPresenter4() {
        return new GalleryPresenter<>(getContext());
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        TAG = "VideoFragment";
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The fetcher is created only once, so a recreated view reuses the existing cache.
        if (imageFetcher == null) {
            initImageFetcher();
        }
        super.onCreateView(inflater, container, savedInstanceState);
        ((GalleryPresenter) presenter).loadData(true);

        return mRoot;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRoot = null;
        recyclerView = null;
        adapter = null;
        // Cleans up the thumbnail cache and drops it along with the view references.
        if (imageFetcher != null) {
            imageFetcher.cleanUpCache();
            imageFetcher = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unpausing together with the exit-early flag lets pending thumbnail tasks finish quickly
        // while the fragment is not visible; onResume clears the flag.
        imageFetcher.setPauseWork(false);
        imageFetcher.setExitTasksEarly(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        imageFetcher.setExitTasksEarly(false);
    }
}
