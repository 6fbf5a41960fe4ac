/*
 * Lists device photos in a grid for selection, scanning the media store on a thread-pool thread
 * and handing the shared photos list to the adapter through a main-looper handler. reload and
 * loadBucket both end in queryPhotos, which fills photos, posts an early result after the first
 * batch and a final one after the loop. isLoading and isCancelled tie the scan to the lifecycle:
 * onPause cancels it, and onStart either shows what was kept or starts a new scan. Grid taps
 * either open the camera activity for the first cell or report the item to the host, which must
 * implement the three interfaces cast in onAttach.
 */
package com.dalrivio.publik.fragment;

import android.app.Activity;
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
import com.alvaza.base.gallery.ImageManager;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.dalrivio.publik.ExtPhotoActivity;
import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.MediaAdapter;
import com.dalrivio.publik.model.GalleryItem;
import com.dalrivio.publik.ui.BounceGridView;

import java.util.ArrayList;

public class PhotoSelectFragment extends BaseV4Fragment {
    private final String tag = "PhotoSelectFragment";
    /**
     * The loader thread clears and appends to this list, and the main thread hands the same list
     * to the adapter. It outlives view recreation, so onStart can show it again without a new
     * query.
     */
    private ArrayList<GalleryItem> photos = new ArrayList<>();
    private GalleryImageFetcher imageFetcher;

    /**
     * Volatile because cancelLoading, resumeLoading and loadBucket write these on the main thread
     * while the scan loop reads them on the loader thread.
     */
    private volatile boolean isLoading, isCancelled;
    private BounceGridView gridView;
    private MediaAdapter adapter;

    /**
     * Index at which queryPhotos posts an early result. Once index 60 has been processed the list
     * holds up to 61 items, so the grid fills before a long scan ends.
     */
    private final int batchSize = 60;
    /**
     * Sent when photos is empty and shows noVideosLayout. messageShowEmpty is sent when the list
     * has items and hides that layout.
     */
    private final int messageShowList = 305;
    private final int messageShowEmpty = 306;
    private PhotoSelectCallback selectCallback;
    private SelectionPolicy selectionPolicy;
    private MediaAdapter.OnPhotoSelectListener clickListener;
    private RelativeLayout noVideosLayout;
    /**
     * Bound to the main looper so that results posted from the loader thread touch views only on
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case messageShowList:
                    // A message can arrive after the activity is gone or after onDestroy has
                    // cleared mRoot. The views are then no longer valid, so the message is
                    // dropped.
                    if (getActivity() == null || mRoot == null)
                        return;

                    $(R.id.pbProgress).setVisibility(View.GONE);
                    noVideosLayout.setVisibility(View.VISIBLE);
                    adapter.setData(photos);
                    break;
                case messageShowEmpty:
                    if (getActivity() == null || mRoot == null)
                        return;

                    $(R.id.pbProgress).setVisibility(View.GONE);
                    noVideosLayout.setVisibility(View.GONE);
                    adapter.setData(photos);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Fills photos from the media store, filtered to one bucket when bucket is non-empty and
     * unfiltered otherwise. Invalid images are skipped, and the image list is closed in finally
     * even if a read throws. The method is synchronized on the fragment, like the blocks in
     * loadAllPhotos and loadBucket, so two scans cannot append to photos at the same time.
     */
    private synchronized void queryPhotos(String bucket, boolean send) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ImageManager.ImageListParam param = ImageManager.allPhotos(true);
        String bucketId = bucket;
        if (!TextUtils.isEmpty(bucketId)) {
            param.mBucketId = bucketId;
        }
        IImageList images = ImageManager.makeImageList(activity.getContentResolver(), param);
        int count;
        if (images != null) {
            try {
                count = images.getCount();
                // isCancelled is checked on every item, so onPause stops the scan between items.
                // Photos found before that are dropped below, so the next onStart loads again.
                for (int i = 0; i < count && !isCancelled; i++) {
                    IImage image = images.getImageAt(i);
                    if (image.isValid()) {
                        photos.add(new GalleryItem(image));
                    }
                    // Fires once, on the item at index batchSize, giving the grid its first
                    // entries early. The full list follows after the loop.
                    if (i == batchSize) {
                        sendLoadResult();
                    }
                }
            } finally {
                if (images != null)
                    images.close();
            }
        }
        // With 200 valid photos and no cancel, the grid is updated twice: once at 61 items and
        // once at 200.
        if (send && !isCancelled) {
            sendLoadResult();
        }
        if (isCancelled) {
            photos.clear();
        }
    }

    /**
     * isLoading is checked and set under the lock, so a second reload while one runs returns at
     * once. The guard is released on both return paths. isCancelled is reset and photos emptied
     * before the unfiltered scan starts.
     */
    private void loadAllPhotos(boolean send) {
        synchronized (this) {
            if (isLoading)
                return;

            isLoading = true;
            isCancelled = false;
            photos.clear();
        }
        // An empty bucketId marks the all-photos view, and resumeLoading relies on it to choose
        // reload over loadBucket.
        bucketId = "";

        if (getActivity() == null) {
            synchronized (this) {
                isLoading = false;
            }
            return;
        }

        // A null bucket passes the TextUtils.isEmpty check, so no bucket filter is set and all
        // photos are listed.
        queryPhotos(null, true);
        synchronized (this) {
            isLoading = false;
        }
    }

    /**
     * Thumbnails are sized from the grid item dimensions and cached under the video_thumbnails
     * name, with 0.1f passed as the memory cache share. The default drawable shows while a
     * thumbnail loads.
     */
    private void initImageFetcher() {
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "video_thumbnails");
        cacheParams.setMemCacheSizePercent(0.1f);

        imageFetcher = new GalleryImageFetcher(getActivity(), getResources()
                .getDimensionPixelSize(R.dimen.video_list_grid_item_width),
                getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_height));
        imageFetcher.setLoadingImage(R.drawable.vepub_ve_default);
        imageFetcher.addImageCache(getActivity(), cacheParams);
    }

    /**
     * The message is chosen from the list size at the moment of the call. Nothing is sent once the
     * fragment is detached or its view is destroyed.
     */
    private void sendLoadResult() {
        if (getActivity() != null && mRoot != null)
            handler.sendEmptyMessage((photos == null || photos.size() == 0) ? messageShowList : messageShowEmpty);
    }

    /**
     * Only redraws existing cells. Before onCreateView has created the adapter, it does nothing.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Bucket last requested through loadBucket. Empty means all photos.
     */
    private String bucketId = "";

    /**
     * Position 0 opens the camera activity only when the host reports a camera cell and the camera
     * is allowed. Any other tap flips the item's selected flag and asks selectCallback what to do:
     * 0 redraws the grid, 2 undoes the flip, and 1 reports that the selection limit was reached.
     * onSelectionChanged is called in each case once an item was found.
     */
    public void onItemClick(int position) {

        if (position == 0 && clickListener.hasCameraItem() && !selectionPolicy.isCameraDisabled()) {
            ExtPhotoActivity.start(getContext(), 105);
        } else {
            // Ignores taps made before data has arrived. A null item is ignored as well.
            if (adapter.getCount() > 0) {
                GalleryItem item = adapter.getGalleryItem(position);
                if (item != null) {
                    item.selected = !item.selected;
                    int type = selectCallback.onPhotoSelectToggled(item);
                    if (type == 0) {
                        adapter.notifyDataSetChanged();
                    } else if (type == 2) {
                        item.selected = !item.selected;
                    } else if (type == 1) {
                        selectCallback.onSelectionLimitReached();
                    }
                    selectCallback.onSelectionChanged();
                }
            }
        }
    }

    /**
     * Runs a bucket-filtered scan on the thread pool; unlike reload, it neither checks nor sets
     * isLoading. Holding the fragment lock across both the clear and the query keeps another scan
     * from running between them.
     */
    public void loadBucket(final String bucket) {
        isCancelled = false;
        bucketId = bucket;
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                synchronized (PhotoSelectFragment.this) {
                    photos.clear();
                    queryPhotos(bucket, true);
                }
            }
        });
    }

    /**
     * Runs loadAllPhotos on the thread pool so the media store query stays off the main thread.
     */
    public void reload(final boolean send) {
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                loadAllPhotos(send);
            }
        });
    }

    public void cancelLoading() {
        isCancelled = true;
    }

    public void cancel() {
        cancelLoading();
    }

    /**
     * Clears isLoading so that loadAllPhotos' guard lets the new scan start. It then reloads the
     * bucket last requested through loadBucket, or all photos when bucketId is empty.
     */
    public void resumeLoading() {
        isLoading = false;
        if (getActivity() == null) {
            return;
        }

        if (!TextUtils.isEmpty(bucketId)) {
            loadBucket(bucketId);
        } else {
            reload(false);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement all three interfaces, or these casts throw
        // ClassCastException when the fragment attaches.
        selectCallback = (PhotoSelectCallback) context;
        selectionPolicy = (SelectionPolicy) context;
        clickListener = (MediaAdapter.OnPhotoSelectListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageName = getString(R.string.select_media_title_photo);
        // The fetcher must exist before onCreateView, which passes it to the adapter.
        initImageFetcher();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.vepub_photo_select_layout, container, false);
        adapter = new MediaAdapter(getActivity(), imageFetcher, selectionPolicy.isCameraDisabled());
        adapter.setOnPhotoSelectListener(clickListener);
        // Cell taps here report the item to the host through onItemSelected, instead of toggling
        // it as the public onItemClick does.
        adapter.setOnItemClickListener(new MediaAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0 && clickListener.hasCameraItem() && !selectionPolicy.isCameraDisabled()) {
                    ExtPhotoActivity.start(getContext(), 105);
                } else {
                    clickListener.onItemSelected(adapter.getGalleryItem(position));
                }
            }
        });
        gridView = $(R.id.gridVideosSelector);
        noVideosLayout = $(R.id.rlNoVideos);
        // Pausing the fetcher during a fling avoids loading thumbnails for cells that only scroll
        // past. Any other scroll state resumes it.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    imageFetcher.setPauseWork(true);
                } else {
                    imageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        gridView.setAdapter(adapter);
        return mRoot;
    }


    @Override
    public void onDestroy() {
        // Teardown order: release the adapter, detach it from the grid, clear the thumbnail cache,
        // then null mRoot so that pending handler messages and sendLoadResult stop touching views.
        if (adapter != null)
            adapter.recycle();
        if (gridView != null)
            gridView.setAdapter(null);
        if (imageFetcher != null) {
            imageFetcher.cleanUpCache();
            imageFetcher = null;
        }
        super.onDestroy();
        mRoot = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelLoading();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A list kept from an earlier scan is shown at once with no new query. An empty list shows
        // the progress bar and starts a full scan.
        if (photos.size() > 0) {
            $(R.id.pbProgress).setVisibility(View.GONE);
            noVideosLayout.setVisibility(View.GONE);
            adapter.setData(photos);
        } else {
            findViewById(R.id.pbProgress).setVisibility(View.VISIBLE);
            reload(false);
        }

    }

    /**
     * Implemented by the host context and obtained by the cast in onAttach.
     */
    public interface PhotoSelectCallback {

        int onPhotoSelectToggled(GalleryItem galleryItem);

        void onSelectionLimitReached();

        void onSelectionChanged();
    }
}
