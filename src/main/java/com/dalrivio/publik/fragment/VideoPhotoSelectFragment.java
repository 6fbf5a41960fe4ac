/*
 * Shows a grid of the device's images and videos for selection and loads the grid off the main
 * thread. A public call or onStart hands queryPhotos to the thread pool. queryPhotos claims the
 * single scan slot (isLoading plus the identity of scanList), filters the media list in
 * loadImages, and posts results to the main-thread handler, which swaps them into items and the
 * adapter. onDestroyView clears isLoading to stop a running scan. items outlives the view, so a
 * later onStart can reuse a finished result. Taps and selection results go to the host activity
 * through the interfaces cast in onAttach.
 */
package com.dalrivio.publik.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.alvaza.base.cache.GalleryImageFetcher;
import com.alvaza.base.cache.ImageCache;
import com.alvaza.base.gallery.IImage;
import com.alvaza.base.gallery.IImageList;
import com.alvaza.base.gallery.IVideo;
import com.alvaza.base.gallery.ImageManager;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.MediaAdapter;
import com.dalrivio.publik.model.GalleryItem;
import com.dalrivio.publik.ui.BounceGridView;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;

public class VideoPhotoSelectFragment extends BaseV4Fragment {
    /**
     * Walks the list and keeps valid images, plus videos that pass TimeUtils.isValidVideo. It runs
     * on the pool thread and stops early once isLoading is cleared. It fills the scan's own list;
     * the grid gets copies through the handler.
     */
    private void loadImages(IImageList imageList, ArrayList<GalleryItem> loaded) {
        int count = imageList.getCount();
        for (int i = 0; i < count; i++) {
            // onDestroyView sets isLoading to false, so a detached fragment stops reading the
            // gallery at the next item, as does a scan once a newer one has taken scanList.
            if (!isLoading || scanList != loaded) {
                break;
            }
            IImage img = null;
            try {
                img = imageList.getImageAt(i);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (img == null || !img.isValid()) {
                continue;
            }
            if (img instanceof IVideo && !TimeUtils.isValidVideo(img)) {
                continue;
            }
            loaded.add(new GalleryItem(img));
            // batchSize is compared with the loop index, not with the list size, so the early copy
            // is posted only when the entry at index 60 is itself kept. With 200 entries where
            // index 60 passes the filters, the grid shows up to 61 items before the final post. If
            // index 60 is skipped, nothing is shown until the scan ends. A copy is sent because
            // the scan keeps appending to loaded while the main thread holds the posted list.
            if (i == batchSize) {
                handler.obtainMessage(msgRefresh, new ArrayList<>(loaded)).sendToTarget();
            }
        }
    }

    /**
     * Returns at once; the query and scan run on a pool thread, and the result arrives later
     * through the handler.
     */
    private void loadBucketAsync(final String bucketId) {
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                queryPhotos(bucketId);
            }
        });

    }


    /**
     * The synchronized claim lets only one scan run at a time: a call made while isLoading is true
     * returns without querying, so a bucket requested then is not loaded. A null or empty bucketId
     * leaves the parameters from allMedia untouched, so the whole gallery is scanned.
     */
    private void queryPhotos(String bucketId) {
        ArrayList<GalleryItem> loaded = new ArrayList<>();
        synchronized (this) {
            if (isLoading)
                return;
            isLoading = true;
            // scanList records which scan is current; each scan compares its own list against it
            // to learn whether a newer scan has replaced it.
            scanList = loaded;
        }
        ImageManager.ImageListParam params = ImageManager.allMedia(
                true,
                true);
        if (!TextUtils.isEmpty(bucketId)) {
            params.mBucketId = bucketId;
        }
        // Without an activity there is no ContentResolver, so nothing is posted and the slot is
        // simply released below.
        if (getActivity() != null) {
            IImageList list = ImageManager.makeImageList(
                    getActivity().getContentResolver(),
                    params);
            if (list != null) {
                loadImages(list, loaded);
                // The list is closed as soon as the scan ends, whether it finished or stopped
                // early.
                list.close();
            }
            // The final post passes loaded itself, not a copy, because this scan no longer touches
            // it. A scan that was stopped or replaced posts nothing here.
            if (isLoading && scanList == loaded)
                handler.obtainMessage(msgRefresh, loaded).sendToTarget();
        }
        synchronized (this) {
            // Only the current scan clears isLoading. If onDestroyView stopped this one and a
            // newer scan has since claimed the slot, clearing it here would let another scan start
            // beside the newer one.
            if (scanList == loaded)
                isLoading = false;
        }
    }


    /**
     * Loop index at which loadImages posts its one early copy of partial results.
     */
    private final int batchSize = 60;
    private RelativeLayout noVideosLayout;
    /**
     * Message code of the refresh messages; the handler acts only on this value, and loadBucket,
     * onDestroy and onDestroyView remove pending ones by it.
     */
    private final int msgRefresh = 106;
    private BounceGridView gridView;
    private MediaAdapter adapter;
    /**
     * Last result the handler applied; it is kept across view recreation and read by onStart to
     * decide whether to scan again.
     */
    private ArrayList<GalleryItem> items = new ArrayList<>();
    private PhotoSelectFragment.PhotoSelectCallback callback;
    private GalleryImageFetcher imageFetcher;
    /**
     * volatile because the pool thread reads it in the scan loop while main-thread lifecycle calls
     * clear it.
     */
    private volatile boolean isLoading = false;
    private volatile ArrayList<GalleryItem> scanList;
    private MediaAdapter.OnPhotoSelectListener selectListener;

    /**
     * Needs an attached activity and resources, so it runs from onCreate; the fetcher is given the
     * grid item's width and height and a memory cache under the video_thumbnails name.
     */
    private void initImageFetcher() {
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                getActivity(), "video_thumbnails");
        cacheParams.setMemCacheSizePercent(0.15f); // Set memory cache to 15% of app memory
        imageFetcher = new GalleryImageFetcher(getActivity(),
                getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_width),
                getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_height));

        imageFetcher.setLoadingImage(R.drawable.vepub_ve_default);
        imageFetcher.addImageCache(getActivity(), cacheParams);
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Toggles the item before asking the callback. A code of 0 accepts and redraws the grid, 2
     * rejects and undoes the toggle, and 1 reports the limit while the toggle stays.
     * onSelectionChanged is called after every outcome, including any other code.
     */
    public void onItemClick(int position) {
        // With an empty adapter there is no item to toggle, so the call does nothing.
        if (adapter.getCount() > 0) {
            int code;
            GalleryItem item = adapter.getMedia(position);
            item.selected = !item.selected;
            code = callback.onPhotoSelectToggled(item);
            if (code == 0) {
                adapter.notifyDataSetChanged();
            } else if (code == 2) {
                // Selection rejected: undo the toggle
                item.selected = !item.selected;
            } else if (code == 1) {
                callback.onSelectionLimitReached();
            }
            callback.onSelectionChanged();
        }
    }

    public VideoPhotoSelectFragment() {
    }

    /**
     * Bound to the main looper, so results posted from the pool thread are applied on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgRefresh:
                    // onDestroy clears mRoot, so a message delivered after it is dropped.
                    if (mRoot == null) {
                        break;
                    }
                    items = (ArrayList<GalleryItem>) msg.obj;
                    View view = findViewById(R.id.pbProgress);
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    // An empty result shows the no-media layout and leaves the adapter's current
                    // items as they are.
                    if (items.size() > 0) {
                        noVideosLayout.setVisibility(View.GONE);
                        if (adapter != null) {
                            adapter.setItems(items);
                        }
                    } else {
                        noVideosLayout.setVisibility(View.VISIBLE);
                    }
                    break;

                default:
                    break;

            }
        }
    };

    /**
     * Dropping a pending refresh first keeps a result of the earlier load from being shown after
     * this request; the new scan still starts only if none is running.
     */
    public void loadBucket(final String bucketId) {
        if (handler.hasMessages(msgRefresh)) {
            handler.removeMessages(msgRefresh);
        }
        loadBucketAsync(bucketId);
    }

    public void reload() {
        // A null bucket id makes queryPhotos scan all media.
        loadBucketAsync((String) null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both interfaces, or these casts throw
        // ClassCastException during attach.
        callback = (PhotoSelectFragment.PhotoSelectCallback) context;
        selectListener = (MediaAdapter.OnPhotoSelectListener) context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageName = getString(R.string.select_media_title_all);
        initImageFetcher();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRoot = inflater.inflate(
                com.dalrivio.publik.R.layout.vepub_video_photo_select_layout,
                container, false);
        gridView = $(R.id.gridVideosSelector);
        noVideosLayout = $(R.id.rlNoVideos);
        adapter = new MediaAdapter(getActivity(), imageFetcher, true);
        adapter.setOnPhotoSelectListener((MediaAdapter.OnPhotoSelectListener) getActivity());
        adapter.setOnItemClickListener(new MediaAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                // A grid tap only reports the item to the host through selectListener; it does not
                // toggle selection the way onItemClick does.
                selectListener.onMediaClick(adapter.getMedia(position));
            }
        });
        // Set up scroll listener
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    imageFetcher.setPauseWork(true);
                } else {
                    imageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        gridView.setAdapter(adapter);
        return mRoot;
    }

    @Override
    public void onDestroy() {
        // Pending refreshes are removed first so none reaches the handler while the adapter and
        // fetcher are being released.
        if (handler.hasMessages(msgRefresh)) {
            handler.removeMessages(msgRefresh);
        }
        if (adapter != null) {
            adapter.recycle();
        }
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        if (imageFetcher != null) {
            imageFetcher.cleanUpCache();
            imageFetcher = null;
        }
        super.onDestroy();
        // Cleared last so the handler's mRoot check drops any message still delivered.
        mRoot = null;
    }

    @Override
    public void onDestroyView() {
        // A scan still running or a result not yet shown leaves items partial, so it is dropped
        // and the next onStart loads again.
        if (isLoading || handler.hasMessages(msgRefresh)) {
            items = new ArrayList<>();
        }
        if (handler.hasMessages(msgRefresh)) {
            handler.removeMessages(msgRefresh);
        }
        super.onDestroyView();
        // Setting it false stops a running scan at its next item and frees the slot, so the next
        // onStart can start a fresh scan even before the old thread ends.
        isLoading = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // items from a finished scan survives view recreation, so a returning fragment reuses it
        // instead of querying again.
        if (items.size() > 0) {
            adapter.setItems(items);
        } else {
            // The progress view is shown while the scan runs; the handler hides it when a result
            // arrives.
            findViewById(R.id.pbProgress).setVisibility(View.VISIBLE);
            loadBucketAsync((String) null);
        }
    }

    public void cancel() {
        // Like reload, this starts a scan of all media. It does not stop one already running;
        // while a scan holds the slot, the call has no effect.
        loadBucketAsync((String) null);
    }
}
