/*
 * Lets the user pick one photo or video from the device's folders and returns its path to the
 * caller. onCreate sets up one thumbnail fetcher first, because both adapters take it when they
 * are built and the lifecycle methods use it without null checks. It then builds a two-column
 * folder grid and a four-column item grid, and asks the presenter to load media for the chosen
 * type. showMediaList fills the folder grid; tapping a folder swaps to the item grid, and back
 * swaps it back before the screen closes. Tapping an item resolves or prepares its path, then
 * finishes with it.
 */
package com.dalrivio.publik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.cache.GalleryImageFetcher;
import com.alvaza.base.cache.ImageCache;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.MediaObject;
import com.dalrivio.publik.adapter.DirAdapter;
import com.dalrivio.publik.adapter.GalleryAdapter;
import com.dalrivio.publik.base.BaseMvpActivity;
import com.dalrivio.publik.filtersort.MediaPreparer;
import com.dalrivio.publik.mvp.presenter.BasePresenter;
import com.dalrivio.publik.mvp.presenter.ViewPresenter;
import com.dalrivio.publik.mvp.view.MediaView;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.GalleryItem;
import com.dalrivio.publik.model.ImageFolder;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectMediaActivity2 extends BaseMvpActivity implements MediaView {
    /**
     * Read from the "media_type" extra, which defaults to true (video) when absent. It picks the
     * title, the not-found hint and the gallery adapter's mode.
     */
    private boolean isVideo;
    private TextView titleView, hintView;
    private RecyclerView mediaRecycler, dirRecycler;
    private GalleryAdapter galleryAdapter;
    private DirAdapter dirAdapter;
    private GalleryImageFetcher imageFetcher;

    /**
     * The context is cast to Activity, so a non-Activity context throws ClassCastException. The
     * picked path comes back to that activity's onActivityResult under the given request code.
     */
    public static void start(Context context, boolean isVideo, int code) {
        Intent intent = new Intent(context, SelectMediaActivity2.class);
        intent.putExtra("media_type", isVideo);
        ((Activity) context).startActivityForResult(intent, code);
    }

    private void setupRecycler(RecyclerView recyclerView, RecyclerView.Adapter adapter,
                               GridLayoutManager layoutManager) {
        // Shared setup for both grids: nested scrolling is off, and each grid gets the default
        // item animator and its own layout manager.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * The path goes back as a single String extra under "extra_media_list" with RESULT_OK, and the
     * screen closes at once.
     */
    private void finishWithResult(String path) {
        Intent intent = new Intent();
        intent.putExtra("extra_media_list", path);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initImageCache() {
        // Photo and video thumbnails share one cache named "video_thumbnails", with a memory share
        // of 0.15. Thumbnails are decoded at the grid item's width and height from dimension
        // resources.
        ImageCache.ImageCacheParams params =
                new ImageCache.ImageCacheParams(this, "video_thumbnails");
        params.setMemCacheSizePercent(0.15f);

        int thumbWidth = getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_width);
        int thumbHeight = getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_height);
        imageFetcher = new GalleryImageFetcher(this, thumbWidth, thumbHeight);
        imageFetcher.setLoadingImage(R.drawable.vepub_ve_default);
        imageFetcher.addImageCache(this, params);
    }

    /**
     * Binds the presenter to this view. createPresenter returns it as a BasePresenter, so onCreate
     * casts it back to ViewPresenter to call loadMedia.
     */
    public ViewPresenter<MediaView> createPresenter2() {
        return new ViewPresenter<>(this);
    }

    @Override
    public void showMediaList(List<ImageFolder> list) {
        DialogUtils.dismissLoading();
        mediaRecycler.setVisibility(View.GONE);
        if (list != null && list.size() > 0) {
            dirRecycler.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.GONE);
            dirAdapter.setDirectories(list);
        } else {
            dirRecycler.setVisibility(View.GONE);
            hintView.setText(isVideo ? R.string.video_not_found : R.string.photo_not_found);
            hintView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.vepub_select_media_layout2;
    }

    @Override
    public void showLoading() {
        DialogUtils.showLoading(this, R.string.isloading);
    }

    @Override
    public BasePresenter createPresenter() {
        return createPresenter2();
    }

    @Override
    public void onBackPressed() {
        // Back works on two levels: from the item grid it returns to the folder grid with an
        // animation, and only from the folder grid does it leave the screen.
        if (mediaRecycler.getVisibility() == View.VISIBLE) {
            mediaRecycler.setVisibility(View.GONE);
            dirRecycler.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.onback_last_menu);
            dirRecycler.startAnimation(animation);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initImageCache();

        isVideo = getIntent().getBooleanExtra("media_type", true);
        hintView = (TextView) findView(R.id.tv_media_hint);
        titleView = (TextView) findView(R.id.tvTitle);
        titleView.setText(isVideo ? R.string.select_media_title_video : R.string.select_media_title_photo);
        View v = findViewById(R.id.btnBack);
        // The on-screen back button goes through onBackPressed, so it follows the same two-level
        // rule.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        dirRecycler = (RecyclerView) findView(R.id.recyclerViewDir);
        dirAdapter = new DirAdapter(this, true, imageFetcher);
        dirAdapter.setListener(new ValueListener<ImageFolder>() {
            @Override
            public void onValueChanged(int position, ImageFolder value) {
                // The grids are swapped even when the folder is null. In that case the gallery
                // keeps whatever items it showed before.
                dirRecycler.setVisibility(View.GONE);
                mediaRecycler.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(SelectMediaActivity2.this, R.anim.center_show);
                mediaRecycler.startAnimation(animation);
                if (value != null) {
                    galleryAdapter.setItems(value.getItems());
                }
            }
        });
        setupRecycler(dirRecycler, dirAdapter, new GridLayoutManager(this, 2));

        mediaRecycler = (RecyclerView) findView(R.id.recyclerViewMedia);
        galleryAdapter = new GalleryAdapter(this, isVideo, imageFetcher);
        galleryAdapter.setOnItemClickListener(new ValueListener<GalleryItem>() {
            @Override
            public void onValueChanged(int position, GalleryItem value) {
                String path = value.media.getDataPath();
                String type = value.media.getMimeType();
                type = type.toLowerCase();
                // Images are matched by substring on the lower-cased MIME type; for example,
                // "image/jpeg" contains "jpeg". Their path is resolved through
                // TimeUtils.resolvePath and MediaObject. If that throws InvalidArgumentException,
                // the raw path is still returned.
                if (type.contains("jpg") || type.contains("jpeg") || type.contains("png")) {
                    try {
                        path = new MediaObject(TimeUtils.resolvePath(SelectMediaActivity2.this, path)).getMediaPath();
                    } catch (InvalidArgumentException e) {
                        e.printStackTrace();
                    }
                    finishWithResult(path);
                    return;
                }
                // Anything that is not jpg, jpeg or png, such as video, goes through
                // MediaPreparer. The screen finishes only inside onPrepared, with the first
                // prepared object's path. If the MediaObject cannot be built, nothing is returned
                // and the screen stays open.
                List<MediaObject> objects = new ArrayList<>();
                try {
                    objects.add(new MediaObject(path));
                    new MediaPreparer(SelectMediaActivity2.this).prepare(objects, new MediaPreparer.PrepareCallback() {
                        @Override
                        public void onPrepareStart() {
                        }

                        @Override
                        public void onPrepared(List<MediaObject> list) {
                            finishWithResult(list.get(0).getMediaPath());
                        }
                    });
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
        setupRecycler(mediaRecycler, galleryAdapter, new GridLayoutManager(this, 4));
        mediaRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Thumbnail loading pauses while the user drags and resumes once scrolling is
                // idle. SCROLL_STATE_SETTLING leaves the pause state unchanged.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    imageFetcher.setPauseWork(true);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    imageFetcher.setPauseWork(false);
                }
            }
        });
        ((ViewPresenter) presenter).loadMedia(isVideo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fetcher's cache is cleaned up and the reference dropped. The null check covers a
        // second call or a fetcher that was never set.
        galleryAdapter = null;
        mediaRecycler = null;
        if (imageFetcher != null) {
            imageFetcher.cleanUpCache();
            imageFetcher = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Work is unpaused but told to exit early, so pending thumbnail tasks stop while the
        // screen is hidden. onResume clears the exit flag.
        imageFetcher.setPauseWork(false);
        imageFetcher.setExitTasksEarly(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        imageFetcher.setExitTasksEarly(false);
    }
}
