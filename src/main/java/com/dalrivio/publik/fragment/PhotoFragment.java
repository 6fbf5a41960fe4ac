/*
 * Shows the device's images in a four-column grid and reports a tapped image to the listener set
 * by setSelectListener. A GalleryPresenter loads the items; showLoading shows a loading dialog,
 * and onDataLoaded closes it and passes the list to a GalleryAdapter. Thumbnails come from a
 * GalleryImageFetcher with a memory cache, and loading is paused while the user drags the list.
 * onCreateView sets things up in order: fetcher first, then the base view setup, then the load
 * request.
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

/**
 * 图片界面
 *
 */
public class PhotoFragment extends BaseMvpFragment implements GalleryView {

    private RecyclerView photoList;

    //用于设置缩略图
    private GalleryImageFetcher imageFetcher;

    private GalleryAdapter galleryAdapter;

    private GalleryFragment.MediaClickListener selectListener;

    public static PhotoFragment newInstance() {
        Bundle args = new Bundle();

        PhotoFragment fragment = new PhotoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initImageFetcher() {
        // The cache is named "video_thumbnails" and may use 15% of the app's memory.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "video_thumbnails");
        cacheParams.setMemCacheSizePercent(0.15f);

        // Thumbnails are loaded at the grid item size from dimension resources, with a default
        // image shown until each one is ready.
        imageFetcher = new GalleryImageFetcher(getActivity(),
                getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_width),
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
        photoList = (RecyclerView) findView(R.id.recyclerView);
        photoList.setNestedScrollingEnabled(false);
        // Four columns; nested scrolling is off so the list does not scroll together with a parent
        // view.
        GridLayoutManager linearLayoutManager = new GridLayoutManager(getContext(), 4);
        photoList.setLayoutManager(linearLayoutManager);
        photoList.setItemAnimator(new DefaultItemAnimator());

        galleryAdapter = new GalleryAdapter(getContext(), false, imageFetcher);
        // Taps are forwarded only if a listener has been set; otherwise they are ignored.
        galleryAdapter.setListener(new ValueListener<GalleryItem>() {
            @Override
            public void onValueChanged(int position, GalleryItem item) {
                if (selectListener != null)
                    selectListener.onMediaClick(item);
            }
        });
        photoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // While dragging, no thumbnails are fetched; on idle fetching starts again. The
                // settling state leaves the current setting unchanged.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    //pause image loading
                    imageFetcher.setPauseWork(true);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //resume image loading
                    imageFetcher.setPauseWork(false);
                }
            }
        });
        photoList.setAdapter(galleryAdapter);
    }

    public void setSelectListener(GalleryFragment.MediaClickListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public void onDataLoaded(List<GalleryItem> list) {
        DialogUtils.dismissLoadingDialog();
        // Closes the dialog opened by showLoading before the list is shown.
        galleryAdapter.setData(true, list);
    }

    @Override
    public BasePresenter createPresenter() {
        // Returns a GalleryPresenter, which onCreateView relies on when it casts the presenter to
        // call loadData.
        return createPresenter3();
    }

    @Override
    public void showLoading() {
        DialogUtils.showLoadingDialog(getContext(), R.string.isloading);
    }


    public GalleryPresenter<GalleryView> createPresenter3() {
        return new GalleryPresenter<>(getContext());
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Built first, because initView passes imageFetcher to GalleryAdapter and it must not be
        // null then. A recreated view keeps the fetcher it had.
        if (imageFetcher == null) {
            initImageFetcher();
        }
        super.onCreateView(inflater, container, savedInstanceState);

        ((GalleryPresenter) presenter).loadData(false);
        return mRoot;
    }

    @Override
    public void onDestroy() {
        // Drops the view references so the destroyed fragment does not keep the list, adapter or
        // root view alive.
        super.onDestroy();
        mRoot = null;
        photoList = null;
        galleryAdapter = null;
    }
}
