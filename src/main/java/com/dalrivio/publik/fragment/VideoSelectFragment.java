/*
 * Shows a grid of device videos, optionally limited to one bucket, and lets the user select them
 * or open the camera from the first tile. Queries go through loadImages, which runs on whatever
 * thread calls it. onStart hands loadAll to the thread pool, while loadBucket and reload run on
 * the caller's thread. Each scan captures loadToken and tags its posted results with it.
 * onDestroyView increments the token, which stops the running scan and makes the main-thread
 * handler ignore anything it still posts. items survives view recreation so onStart can reuse a
 * finished result.
 */
package com.dalrivio.publik.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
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
import com.alvaza.base.gallery.ImageManager;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.dalrivio.publik.ExtPhotoActivity;
import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.MediaAdapter;
import com.dalrivio.publik.model.GalleryItem;
import com.dalrivio.publik.ui.BounceGridView;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;

public class VideoSelectFragment extends BaseV4Fragment {

    private ArrayList<GalleryItem> items = new ArrayList<>();
    private BounceGridView gridView;
    private MediaAdapter adapter;
    private RelativeLayout noVideosLayout;
    private PhotoSelectFragment.PhotoSelectCallback callback;
    private GalleryImageFetcher imageFetcher;
    /**
     * An empty string means all videos. loadBucket sets it, queryVideos clears it, and reload
     * picks its path from it.
     */
    private String bucketId = "";
    /**
     * Message code of the refresh messages; the scan's token travels separately in arg1.
     */
    private final int msgRefresh = 206;
    private MediaAdapter.OnPhotoSelectListener selectListener;
    private PermissionChecker permissionChecker;

    public VideoSelectFragment() {

    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case msgRefresh:
                    // Results tagged with an older token are discarded, so nothing from a scan
                    // started before onDestroyView replaces items.
                    if (msg.arg1 != loadToken) {
                        break;
                    }
                    @SuppressWarnings("unchecked")
                    ArrayList<GalleryItem> loaded = (ArrayList<GalleryItem>) msg.obj;
                    // items and the adapter are updated before the view checks, so a current
                    // result still replaces them when the activity or mRoot is gone.
                    items = loaded;
                    adapter.setItems(items);
                    if (getActivity() != null) {
                        if (mRoot == null) {
                            break;
                        }
                        $(R.id.pbProgress).setVisibility(View.GONE);
                        // Visibility of the empty layout is decided from the adapter's count after
                        // setItems.
                        if (adapter.getCount() <= 0) {
                            noVideosLayout.setVisibility(View.VISIBLE);
                        } else {
                            noVideosLayout.setVisibility(View.GONE);
                        }
                    }
                    break;

                default:
                    break;

            }
        }
    };
    /**
     * Not volatile; loadImages and onDestroyView read and write it only inside synchronized(this).
     */
    private boolean isLoading = false;
    /**
     * volatile so the scan loop sees an increment made by onDestroyView on the main thread.
     */
    private volatile int loadToken = 0;

    /**
     * Only one scan runs at a time: a call made while one is running returns at once without
     * scanning. Entries are kept when they have a non-empty data path, are valid, and pass
     * TimeUtils.isValidVideo.
     */
    private void loadImages(IImageList imageList) {
        final int token;
        synchronized (this) {
            if (isLoading) {
                return;
            }
            isLoading = true;
            token = loadToken;
        }
        // The scan fills its own list, so a rejected call leaves the current list intact.
        ArrayList<GalleryItem> loaded = new ArrayList<>();
        int count = imageList.getCount();
        for (int i = 0; i < count; i++) {
            // onDestroyView bumps loadToken, so the scan stops at the next entry once the view is
            // gone.
            if (token != loadToken) {
                break;
            }
            IImage img = null;
            try {
                img = imageList.getImageAt(i);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (img == null || TextUtils.isEmpty(img.getDataPath())
                    || !img.isValid()) {
                continue;
            }
            if (!TimeUtils.isValidVideo(img))
                continue;
            loaded.add(new GalleryItem(img));
            // The early copy is posted only when the entry at index 60 is kept, since skipped
            // entries never reach this check. With index 60 kept, up to 61 videos appear before
            // the scan ends. A copy is sent because loaded keeps growing.
            if (i == 60) {
                handler.obtainMessage(msgRefresh, token, 0, new ArrayList<>(loaded)).sendToTarget();
            }
        }
        // The token differs here only if onDestroyView cut the scan short, and then no final
        // refresh is posted.
        synchronized (this) {
            if (token == loadToken) {
                // The final post hands over loaded itself, as this scan is finished with it.
                handler.obtainMessage(msgRefresh, token, 0, loaded).sendToTarget();
                // isLoading is cleared only by a current scan. When the token changed,
                // onDestroyView already cleared it, and a newer scan may hold it now.
                isLoading = false;
            }
        }
    }

    /**
     * Runs in onCreate, before onCreateView builds the adapter that receives the fetcher.
     * Thumbnails use the grid item dimensions from resources.
     */
    private void initImageFetcher() {
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "video_thumbnails");
        cacheParams.setMemCacheSizePercent(0.1f); // Set memory cache to 10% of app memory
        imageFetcher = new GalleryImageFetcher(getActivity(), getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_width), getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_height));

        imageFetcher.setLoadingImage(R.drawable.vepub_ve_default);
        imageFetcher.addImageCache(getActivity(), cacheParams);
    }

    /**
     * Passes false for isToFront and for onlyHistory, so allVideos gets true as its first
     * argument. queryVideos clears bucketId, so a later reload loads everything again.
     */
    private void loadAll() {
        boolean includeAudio = false;
        boolean loadByBucket = true;
        queryVideos(false, includeAudio, loadByBucket);

    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * When the camera tile is active, position 0 starts ExtPhotoActivity with the code 105 instead
     * of toggling a selection. Otherwise the callback's code decides: 0 redraws, 2 undoes the
     * toggle, and 1 reports the limit and keeps the toggle. onSelectionChanged follows in every
     * case.
     */
    public void onItemClick(int position) {
        if (position == 0 && selectListener.isCameraEnabled() && !permissionChecker.isCameraHidden()) {// 拍照
            ExtPhotoActivity.start(getActivity(), 105);
        } else {
            if (adapter.getCount() > 0) {
                int code;
                GalleryItem item;
                item = adapter.getMedia(position);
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
    }

    /**
     * Runs the query and scan on the calling thread and needs an attached activity. The id is
     * stored first so reload repeats this bucket.
     */
    public void loadBucket(String bucketId) {
        this.bucketId = bucketId;
        ImageManager.ImageListParam params = ImageManager.allVideos(true, false);
        params.mBucketId = bucketId;
        IImageList list = ImageManager.makeImageList(getActivity()
                .getContentResolver(), params);
        if (list != null) {
            loadImages(list);
            list.close();
        }
    }

    /**
     * Without an activity it stops before any query. The first allVideos argument is true only
     * when both isToFront and onlyHistory are false, as in loadAll; isToFront true, for example,
     * gives false.
     */
    public void queryVideos(boolean isToFront, boolean onlyHistory, boolean isLoadByBucket) {
        bucketId = "";
        if (getActivity() == null) {
            return;
        }
        ImageManager.ImageListParam params = ImageManager.allVideos(
                !isToFront & !onlyHistory,
                true);
        IImageList list = ImageManager.makeImageList(getActivity()
                .getContentResolver(), params);
        if (list != null) {
            loadImages(list);
            list.close();
        }
    }

    public void reload() {
        // Chooses a bucket scan or a full scan from bucketId; either path runs on the caller's
        // thread.
        if (!TextUtils.isEmpty(bucketId)) {
            loadBucket(this.bucketId);
        } else {
            loadAll();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement all three interfaces, or these casts throw ClassCastException.
        callback = (PhotoSelectFragment.PhotoSelectCallback) context;
        permissionChecker = (PermissionChecker) context;
        selectListener = (MediaAdapter.OnPhotoSelectListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initImageFetcher();
        mPageName = getString(R.string.select_media_title_video);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepub_video_select_layout, container,
                false);
        gridView = $(R.id.gridVideosSelector);
        noVideosLayout = $(R.id.rlNoVideos);
        // The host's camera-hidden flag goes to the adapter, and the same flag gates position 0 in
        // both click handlers.
        adapter = new MediaAdapter(getActivity(), imageFetcher, permissionChecker.isCameraHidden());
        adapter.setOnPhotoSelectListener((MediaAdapter.OnPhotoSelectListener) getActivity());
        adapter.setOnItemClickListener(new MediaAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Position 0 opens the camera only when the host enables it and does not hide it.
                // Any other tap reports the item to the host without toggling selection.
                if (position == 0 && selectListener.isCameraEnabled() && !permissionChecker.isCameraHidden()) {// 拍照
                    ExtPhotoActivity.start(getActivity(), 105);
                } else {
                    selectListener.onMediaClick(adapter.getMedia(position));
                }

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
        // Clearing mRoot makes the handler skip its view updates for any message delivered later.
        mRoot = null;
    }

    @Override
    public void onDestroyView() {
        // Pending refreshes are removed before the token is bumped. Any message posted in between
        // still carries the old token and is ignored by the handler.
        if (handler.hasMessages(msgRefresh)) {
            handler.removeMessages(msgRefresh);
        }
        super.onDestroyView();
        synchronized (this) {
            // Incrementing under the same lock as loadImages means a scan either claimed the slot
            // with the old token and will stop, or starts afterwards with the new one. Clearing
            // isLoading lets the next onStart scan while the old thread winds down.
            loadToken++;
            isLoading = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A result kept from before the view was destroyed is reused. Otherwise the scan runs on
        // the pool thread, since loadAll queries on the thread that calls it.
        if (items.size() > 0) {
            adapter.setItems(items);
        } else {
            ThreadPoolUtils.executeEx(new Runnable() {
                @Override
                public void run() {
                    loadAll();
                }
            });
        }

    }


}
