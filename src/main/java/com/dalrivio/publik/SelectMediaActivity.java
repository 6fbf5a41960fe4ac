/*
 * Runs a media picker whose format, limits and result shape come from Intent extras set by the
 * static openers. onCreate reads the extras, sets up a thumbnail fetcher, and fills the folder
 * list on a pool thread. It adds one grid fragment per format, or three stacked ones switched by
 * tabs for the all format. Taps on grid items reach toggle, which flips the item and lets
 * onPhotoSelectToggled apply the limits to mSelected; onSelectionChanged then refreshes every
 * fragment. onConfirm turns mSelected, in pick order, into paths or MediaObjects and finishes with
 * RESULT_OK.
 */
package com.dalrivio.publik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.cache.GalleryImageFetcher;
import com.alvaza.base.cache.ImageCache;
import com.alvaza.base.gallery.IVideo;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.MediaObject;
import com.dalrivio.publik.adapter.DirectoryAdapter;
import com.dalrivio.publik.adapter.MediaAdapter;
import com.dalrivio.publik.fragment.PermissionChecker;
import com.dalrivio.publik.fragment.PhotoSelectFragment;
import com.dalrivio.publik.fragment.SelectionPolicy;
import com.dalrivio.publik.fragment.VideoPhotoSelectFragment;
import com.dalrivio.publik.fragment.VideoSelectFragment;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.ExtPicInfo;
import com.dalrivio.publik.model.GalleryItem;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The album: lists the device's videos and pictures (all, videos or pictures, by folder) and lets
 * the user pick several within the caller's limits. The picks go back to the caller's
 * onActivityResult: as paths under "album_result" when the caller asked for the album only, else
 * as MediaObjects under "extra_media_list". A text picture made from the first cell comes back at
 * once, flagged by "extra_media_objects_ext_isextpic" with its "extra_ext_pic_info".
 */
public class SelectMediaActivity extends BaseActivity implements PhotoSelectFragment.PhotoSelectCallback,
        SelectionPolicy, PermissionChecker, MediaAdapter.OnPhotoSelectListener {
    /**
     * 0 all media, 1 videos only, 2 pictures only.
     */
    private static final String ALBUM_FORMAT_TYPE = "album_format_type";
    /**
     * When true, the result holds plain paths under "album_result" instead of MediaObjects.
     */
    private static final String ALBUM_ONLY = "album_only";
    /**
     * Read back by the four camera queries.
     */
    private static final String ALBUM_SHOW_CAMERA = "album_show_camera";
    /**
     * Fewest picks onConfirm accepts; it reads as 0 when absent.
     */
    private static final String PARAM_LIMIT_MIN = "param_limit_min";
    /**
     * 0 or less: no upper limit.
     */
    private static final String PARAM_LIMIT_MAX = "param_limit_max";
    /**
     * Per-type caps. When absent they read as -1, which onPhotoSelectToggled takes as no cap,
     * while 0 refuses every item of that type.
     */
    private static final String PARAM_LIMIT_PHOTO = "param_limit_photo";
    private static final String PARAM_LIMIT_VIDEO = "param_limit_video";

    private static final int FORMAT_ALL = 0;
    private static final int FORMAT_VIDEO = 1;
    private static final int FORMAT_PHOTO = 2;
    /**
     * The only request code onActivityResult handles.
     */
    private static final int REQUEST_EXT_PHOTO = 105;

    private int mFormatType;
    private boolean mAlbumOnly;
    private boolean mShowCamera;
    private int mLimitMin;
    private int mLimitMax;
    private int mLimitPhoto;
    private int mLimitVideo;

    /**
     * Picks in the order made; the result lists keep this order.
     */
    private ArrayList<GalleryItem> mSelected = new ArrayList<>();
    private TextView mSelectedView;
    private View mNextView;
    private TextView mFolderView;
    private RecyclerView mDirectoryList;
    private DirectoryAdapter mDirectoryAdapter;
    /**
     * Replaced wholesale by the pool-thread query result, never changed in place.
     */
    private ArrayList<MediaFolder> mFolders = new ArrayList<>();
    private GalleryImageFetcher mImageFetcher;
    /**
     * Main-thread handler that brings the folder query back to the UI; emptied in onDestroy.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private VideoPhotoSelectFragment mAllFragment;
    private VideoSelectFragment mVideoFragment;
    private PhotoSelectFragment mPhotoFragment;
    /**
     * The shown grid fragment; loadBucket and showFragment go by it.
     */
    private Fragment mCurrentFragment;

    public static Intent createIntent(Context context) {
        return new Intent(context, SelectMediaActivity.class);
    }

    /**
     * Every launcher except startForTemplate ends here. None sets PARAM_LIMIT_MIN,
     * PARAM_LIMIT_PHOTO or PARAM_LIMIT_VIDEO, so those keep their defaults of 0, -1 and -1.
     */
    private static void open(Context context, int formatType, boolean albumOnly, boolean showCamera,
                             int limitMax, int requestCode) {
        Intent intent = createIntent(context);
        intent.putExtra(ALBUM_FORMAT_TYPE, formatType);
        intent.putExtra(ALBUM_ONLY, albumOnly);
        intent.putExtra(ALBUM_SHOW_CAMERA, showCamera);
        intent.putExtra(PARAM_LIMIT_MAX, limitMax);
        // The context must be an Activity: the picks come back to its onActivityResult.
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * All media, returned as MediaObjects.
     */
    public static void appendMedia(Context context, boolean showCamera, int limitMax, int requestCode) {
        open(context, FORMAT_ALL, false, showCamera, limitMax, requestCode);
    }

    /**
     * This and the overloads below only rearrange open's arguments; those without showCamera pass
     * false.
     */
    public static void startForResult(Context context, boolean showCamera, boolean albumOnly, int formatType,
                                      int limitMax, int requestCode) {
        open(context, formatType, albumOnly, showCamera, limitMax, requestCode);
    }

    public static void addMedia(Context context, boolean showCamera, boolean albumOnly, int formatType,
                                int limitMax, int requestCode) {
        open(context, formatType, albumOnly, showCamera, limitMax, requestCode);
    }

    public static void startForResult(Context context, boolean albumOnly, int formatType, int limitMax,
                                      int requestCode) {
        open(context, formatType, albumOnly, false, limitMax, requestCode);
    }

    public static void openAlbum(Context context, boolean albumOnly, int formatType, int limitMax,
                                 int requestCode) {
        open(context, formatType, albumOnly, false, limitMax, requestCode);
    }

    public static void startSelect(Context context, boolean albumOnly, int formatType, int limitMax,
                                   int requestCode) {
        open(context, formatType, albumOnly, false, limitMax, requestCode);
    }

    public static void start(Context context, boolean albumOnly, int formatType, int limitMax,
                             int requestCode) {
        open(context, formatType, albumOnly, false, limitMax, requestCode);
    }

    public static void replaceMedia(Context context, boolean albumOnly, int formatType, int limitMax,
                                    int requestCode) {
        open(context, formatType, albumOnly, false, limitMax, requestCode);
    }

    /**
     * One item of the format, returned as a path under "album_result".
     */
    public static void openAlbum(Context context, int formatType, boolean showCamera, int requestCode) {
        // limitMax 1 makes onSelectionChanged confirm the first pick at once.
        open(context, formatType, true, showCamera, 1, requestCode);
    }

    public static void startSelect(Context context, int formatType, boolean showCamera, int requestCode) {
        open(context, formatType, true, showCamera, 1, requestCode);
    }

    /**
     * Video format with a MediaObject result.
     */
    public static void appendVideo(Context context, boolean showCamera, int limitMax, int requestCode) {
        open(context, FORMAT_VIDEO, false, showCamera, limitMax, requestCode);
    }

    public static void appendImage(Context context, boolean showCamera, boolean albumOnly, int limitMax,
                                   int requestCode) {
        open(context, FORMAT_PHOTO, albumOnly, showCamera, limitMax, requestCode);
    }

    /**
     * @param withVideo false lists pictures only
     */
    public static void launch(Context context, boolean withVideo, boolean albumOnly, int limitMax,
                              boolean showCamera, int requestCode) {
        open(context, withVideo ? FORMAT_ALL : FORMAT_PHOTO, albumOnly, showCamera, limitMax, requestCode);
    }

    /**
     * Media for an animation template: at most pictureNum pictures and videoNum videos. Unless
     * the template repeats its media, all of them must be picked.
     */
    public static void startForTemplate(Context context, int pictureNum, int videoNum, int requestCode,
                                        boolean enableRepeat) {
        Intent intent = createIntent(context);
        // The format follows the two counts: 3 pictures and 0 videos give FORMAT_PHOTO, 0 and 2
        // give FORMAT_VIDEO, and 2 and 1 give FORMAT_ALL. 0 and 0 also give FORMAT_PHOTO.
        intent.putExtra(ALBUM_FORMAT_TYPE, videoNum <= 0 ? FORMAT_PHOTO : (pictureNum <= 0 ? FORMAT_VIDEO : FORMAT_ALL));
        intent.putExtra(ALBUM_ONLY, false);
        intent.putExtra(PARAM_LIMIT_PHOTO, pictureNum);
        intent.putExtra(PARAM_LIMIT_VIDEO, videoNum);
        // With 2 pictures and 1 video the total cap is 3. The minimum is also 3, unless
        // enableRepeat lowers it to 1.
        intent.putExtra(PARAM_LIMIT_MAX, pictureNum + videoNum);
        intent.putExtra(PARAM_LIMIT_MIN, enableRepeat ? 1 : pictureNum + videoNum);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vepub_album_select_media);
        Intent intent = getIntent();
        // A value other than 1 or 2 takes the all-media branches of initFragments and
        // queryFolders.
        mFormatType = intent.getIntExtra(ALBUM_FORMAT_TYPE, FORMAT_ALL);
        mAlbumOnly = intent.getBooleanExtra(ALBUM_ONLY, false);
        mShowCamera = intent.getBooleanExtra(ALBUM_SHOW_CAMERA, false);
        mLimitMin = intent.getIntExtra(PARAM_LIMIT_MIN, 0);
        mLimitMax = intent.getIntExtra(PARAM_LIMIT_MAX, 0);
        mLimitPhoto = intent.getIntExtra(PARAM_LIMIT_PHOTO, -1);
        mLimitVideo = intent.getIntExtra(PARAM_LIMIT_VIDEO, -1);

        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(this, "video_thumbnails");
        params.setMemCacheSizePercent(0.1f);
        // Created before initFolders, whose DirectoryAdapter takes this fetcher.
        mImageFetcher = new GalleryImageFetcher(this,
                getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_width),
                getResources().getDimensionPixelSize(R.dimen.video_list_grid_item_height));
        mImageFetcher.setLoadingImage(R.drawable.vepub_ve_default);
        mImageFetcher.addImageCache(this, params);

        $(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mSelectedView = $(R.id.tvAlbumSelected);
        mNextView = $(R.id.btnAlbumNext);
        mNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        // The order matters. initFolders needs mImageFetcher, and initFragments sets
        // mCurrentFragment and commits the fragments. onSelectionChanged comes last, as it needs
        // both views and the fragments; it sets the count text and disables Next while nothing is
        // picked.
        initFolders();
        initFragments();
        onSelectionChanged();
    }

    private void initFragments() {
        RadioGroup tabs = $(R.id.rgAlbumTabs);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Single-format albums get one fragment and no tabs; the other fragment fields stay null,
        // and refresh skips them.
        if (mFormatType == FORMAT_VIDEO) {
            mVideoFragment = new VideoSelectFragment();
            transaction.add(R.id.flAlbumContent, mVideoFragment);
            mCurrentFragment = mVideoFragment;
            tabs.setVisibility(View.GONE);
            ((TextView) $(R.id.tvTitle)).setText(R.string.select_media_title_video);
        } else if (mFormatType == FORMAT_PHOTO) {
            mPhotoFragment = new PhotoSelectFragment();
            transaction.add(R.id.flAlbumContent, mPhotoFragment);
            mCurrentFragment = mPhotoFragment;
            tabs.setVisibility(View.GONE);
            ((TextView) $(R.id.tvTitle)).setText(R.string.select_media_title_photo);
        } else {
            mAllFragment = new VideoPhotoSelectFragment();
            mVideoFragment = new VideoSelectFragment();
            mPhotoFragment = new PhotoSelectFragment();
            // All three share flAlbumContent. Hiding, instead of removing, keeps each page
            // attached, so switching tabs does not rebuild them.
            transaction.add(R.id.flAlbumContent, mAllFragment);
            transaction.add(R.id.flAlbumContent, mVideoFragment);
            transaction.add(R.id.flAlbumContent, mPhotoFragment);
            transaction.hide(mVideoFragment);
            transaction.hide(mPhotoFragment);
            mCurrentFragment = mAllFragment;
            ((TextView) $(R.id.tvTitle)).setText(R.string.select_media_title_all);
            // Checked before the listener is set, so this first check triggers nothing.
            tabs.check(R.id.rbAlbumAll);
            tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.rbAlbumVideo) {
                        showFragment(mVideoFragment);
                    } else if (checkedId == R.id.rbAlbumPhoto) {
                        showFragment(mPhotoFragment);
                    } else {
                        showFragment(mAllFragment);
                    }
                }
            });
        }
        // commitNow attaches the fragments before onCreate goes on to refresh them.
        transaction.commitNow();
    }

    private void showFragment(Fragment fragment) {
        if (fragment == mCurrentFragment) {
            return;
        }
        // One immediate transaction, so the new fragment is shown and current before loadBucket
        // runs on it.
        getSupportFragmentManager().beginTransaction().hide(mCurrentFragment).show(fragment).commitNow();
        mCurrentFragment = fragment;
        // Each page lists its own folders' items; the folder choice starts over on it.
        mDirectoryAdapter.setFolders(mFolders, null);
        mFolderView.setText(R.string.album_all_folders);
        loadBucket(null);
        refresh();
    }

    private void initFolders() {
        mFolderView = $(R.id.tvAlbumFolder);
        mDirectoryList = $(R.id.rvAlbumDirectory);
        mDirectoryList.setLayoutManager(new LinearLayoutManager(this));
        mDirectoryAdapter = new DirectoryAdapter(mImageFetcher);
        // A tap hides the list and loads the folder into the shown fragment only; the other tabs
        // are reset to all folders by showFragment when shown.
        mDirectoryAdapter.setListener(new ValueListener<String>() {
            @Override
            public void onValueChanged(int position, String name) {
                mDirectoryList.setVisibility(View.GONE);
                // -1 (the chosen folder tapped again) goes back to all folders.
                if (position < 0) {
                    mFolderView.setText(R.string.album_all_folders);
                    loadBucket(null);
                } else {
                    mFolderView.setText(name);
                    // position indexes the adapter's folders, which are mFolders as last set.
                    loadBucket(mDirectoryAdapter.getFolder(position).getBucketId());
                }
            }
        });
        mDirectoryList.setAdapter(mDirectoryAdapter);
        mFolderView.setText(R.string.album_all_folders);
        mFolderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder label toggles the list; back also closes it.
                mDirectoryList.setVisibility(mDirectoryList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        // The media store query runs on a pool thread, and its result is posted to the main thread
        // before mFolders or the adapter is touched.
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                final ArrayList<MediaFolder> folders = queryFolders();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dropped unless isRunning holds, so a result arriving after the screen
                        // stops changes nothing.
                        if (isRunning) {
                            mFolders = folders;
                            mDirectoryAdapter.setFolders(mFolders, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * The folders holding media of the album's format, in the order of their newest item.
     */
    private ArrayList<MediaFolder> queryFolders() {
        ArrayList<MediaFolder> list = new ArrayList<>();
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
        String where;
        // Filters by MEDIA_TYPE so the folders match the format: videos only, images only, or
        // both.
        if (mFormatType == FORMAT_VIDEO) {
            where = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else if (mFormatType == FORMAT_PHOTO) {
            where = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else {
            where = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + "," + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
        }
        Cursor cursor = null;
        try {
            // The Files table covers images and videos in one query; rows come newest-modified
            // first.
            cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, where,
                    null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
            // A null cursor gives an empty list.
            if (cursor == null) {
                return list;
            }
            // LinkedHashMap keeps buckets in first-seen order, and the first row of a bucket is
            // its newest, which becomes the cover. Example: rows x/3.jpg in X, y/2.mp4 in Y and
            // x/1.jpg in X give X (cover 3.jpg, count 2), then Y (cover 2.mp4, count 1).
            Map<String, MediaFolder> folders = new LinkedHashMap<>();
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                String bucketId = cursor.getString(1);
                // Rows without a path or bucket are neither counted nor used as a cover.
                if (TextUtils.isEmpty(path) || TextUtils.isEmpty(bucketId)) {
                    continue;
                }
                MediaFolder folder = folders.get(bucketId);
                if (folder == null) {
                    folder = new MediaFolder(bucketId, cursor.getString(2), path);
                    folders.put(bucketId, folder);
                }
                folder.mCount++;
            }
            list.addAll(folders.values());
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * A null bucket lists all folders again.
     */
    private void loadBucket(final String bucketId) {
        // Only the shown fragment is loaded.
        if (mCurrentFragment == mVideoFragment) {
            // VideoSelectFragment queries on the calling thread.
            ThreadPoolUtils.executeEx(new Runnable() {
                @Override
                public void run() {
                    if (bucketId == null) {
                        mVideoFragment.reload();
                    } else {
                        mVideoFragment.loadBucket(bucketId);
                    }
                }
            });
        } else if (mCurrentFragment == mPhotoFragment) {
            // The photo and all fragments are called directly on the main thread.
            if (bucketId == null) {
                mPhotoFragment.reload(true);
            } else {
                mPhotoFragment.loadBucket(bucketId);
            }
        } else if (mCurrentFragment == mAllFragment) {
            if (bucketId == null) {
                mAllFragment.reload();
            } else {
                mAllFragment.loadBucket(bucketId);
            }
        }
    }

    /**
     * Each created fragment is refreshed, hidden ones included; null fields in single-format
     * albums are skipped.
     */
    private void refresh() {
        if (mAllFragment != null) {
            mAllFragment.refresh();
        }
        if (mVideoFragment != null) {
            mVideoFragment.refresh();
        }
        if (mPhotoFragment != null) {
            mPhotoFragment.refresh();
        }
    }

    /**
     * Anything that is not an IVideo counts as a picture.
     */
    private int countSelected(boolean video) {
        int count = 0;
        for (GalleryItem item : mSelected) {
            if ((item.media instanceof IVideo) == video) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return 0 when the toggle stands, 1 when a limit refused the pick (the pick is undone here),
     * 2 when the item cannot be used (the caller undoes the toggle)
     */
    @Override
    public int onPhotoSelectToggled(GalleryItem galleryItem) {
        // The caller has already flipped selected, so false here means a drop: the item leaves
        // mSelected.
        if (!galleryItem.selected) {
            mSelected.remove(galleryItem);
            return 0;
        }
        boolean isVideo = galleryItem.media instanceof IVideo;
        // An unusable video is refused before any limit is checked and never enters mSelected;
        // toggle flips it back.
        if (isVideo && !TimeUtils.isValidVideo(galleryItem.media)) {
            return 2;
        }
        int typeLimit = isVideo ? mLimitVideo : mLimitPhoto;
        // The total cap is checked first, and only when above 0; the type cap applies only when it
        // is 0 or more. Example, a template of 2 pictures and 1 video: with 2 pictures picked, a
        // third picture passes the total (2 < 3) but meets its type cap of 2, so it is refused.
        if ((mLimitMax > 0 && mSelected.size() >= mLimitMax)
                || (typeLimit >= 0 && countSelected(isVideo) >= typeLimit)) {
            // Undone here, so the caller need not flip it back.
            galleryItem.selected = false;
            return 1;
        }
        mSelected.add(galleryItem);
        return 0;
    }

    @Override
    public void onSelectionLimitReached() {
        onToast(getString(R.string.media_un_exceed_num, mLimitMax));
    }

    @Override
    public void onSelectionChanged() {
        // Runs after every toggle, refused ones too, so the grids redraw the flags just reset.
        refresh();
        mSelectedView.setText(getString(R.string.album_selected_num, mSelected.size()));
        // Next works only with at least one pick; onConfirm checks the minimum separately.
        mNextView.setEnabled(mSelected.size() > 0);
        // A single pick needs no confirmation.
        if (mLimitMax == 1 && mSelected.size() == 1) {
            onConfirm();
        }
    }

    /**
     * A tap on a grid item picks it, or drops it when it was picked.
     */
    private void toggle(GalleryItem item) {
        if (item == null) {
            return;
        }
        // Flipped first, because onPhotoSelectToggled reads selected as the new state.
        item.selected = !item.selected;
        int code = onPhotoSelectToggled(item);
        // Only code 2 is undone here; code 1 was already undone inside onPhotoSelectToggled.
        if (code == 2) {
            item.selected = !item.selected;
            onToast(R.string.album_media_invalid);
        } else if (code == 1) {
            onSelectionLimitReached();
        }
        onSelectionChanged();
    }

    @Override
    public void onMediaClick(GalleryItem item) {
        // Both grid callbacks lead to the same toggle.
        toggle(item);
    }

    @Override
    public void onItemSelected(GalleryItem item) {
        toggle(item);
    }

    @Override
    public boolean isCameraEnabled() {
        // All four camera queries derive from mShowCamera, two of them negated.
        return mShowCamera;
    }

    @Override
    public boolean hasCameraItem() {
        return mShowCamera;
    }

    @Override
    public boolean isCameraDisabled() {
        return !mShowCamera;
    }

    @Override
    public boolean isCameraHidden() {
        return !mShowCamera;
    }

    private void onConfirm() {
        // The minimum comes first: a template of 3 without repeat shows "at least 3" when 2 are
        // picked. With the default minimum of 0, an empty selection passes here and ends silently
        // on the next check.
        if (mSelected.size() < mLimitMin) {
            onToast(getString(R.string.album_select_at_least, mLimitMin));
            return;
        }
        if (mSelected.isEmpty()) {
            return;
        }
        Intent intent = new Intent();
        // Album-only callers get raw paths, in pick order.
        if (mAlbumOnly) {
            ArrayList<String> paths = new ArrayList<>();
            for (GalleryItem item : mSelected) {
                paths.add(item.media.getDataPath());
            }
            intent.putStringArrayListExtra("album_result", paths);
        } else {
            ArrayList<MediaObject> list = new ArrayList<>();
            for (GalleryItem item : mSelected) {
                try {
                    // One path that MediaObject rejects aborts the whole result: a toast shows,
                    // nothing is set, and the screen stays open.
                    list.add(new MediaObject(item.media.getDataPath()));
                } catch (InvalidArgumentException e) {
                    e.printStackTrace();
                    onToast(R.string.album_media_invalid);
                    return;
                }
            }
            intent.putParcelableArrayListExtra("extra_media_list", list);
            // 0 marks a plain album pick; onActivityResult sets 1 for a text picture.
            intent.putExtra("extra_media_objects_ext_isextpic", 0);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled results and null data are ignored.
        if (requestCode == REQUEST_EXT_PHOTO && resultCode == RESULT_OK && data != null) {
            // The text picture is returned alone, at once.
            MediaObject media = data.getParcelableExtra("extra_media_objects");
            ExtPicInfo info = data.getParcelableExtra("extra_ext_pic_info");
            // Without a MediaObject the screen stays open.
            if (media == null) {
                return;
            }
            Intent intent = new Intent();
            // Album-only callers get just the path; the ExtPicInfo goes back only with
            // MediaObjects.
            if (mAlbumOnly) {
                ArrayList<String> paths = new ArrayList<>();
                paths.add(media.getMediaPath());
                intent.putStringArrayListExtra("album_result", paths);
            } else {
                ArrayList<MediaObject> list = new ArrayList<>();
                list.add(media);
                intent.putParcelableArrayListExtra("extra_media_list", list);
                intent.putExtra("extra_media_objects_ext_isextpic", 1);
                intent.putExtra("extra_ext_pic_info", info);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back closes an open folder list; the next one leaves with RESULT_CANCELED.
        if (mDirectoryList.getVisibility() == View.VISIBLE) {
            mDirectoryList.setVisibility(View.GONE);
            return;
        }
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, which clears only the early-exit flag set here.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending folder result that would otherwise run after destruction.
        mHandler.removeCallbacksAndMessages(null);
        if (mImageFetcher != null) {
            mImageFetcher.cleanUpCache();
            mImageFetcher = null;
        }
        super.onDestroy();
    }

    /**
     * A folder (media store bucket) of the album, with its newest item as cover.
     */
    public static class MediaFolder {
        /**
         * Name and cover come from the bucket's first, newest row.
         */
        private String mBucketId;
        private String mName;
        private String mCoverPath;
        /**
         * queryFolders raises it once per row; the outer class writes it directly.
         */
        private int mCount;

        MediaFolder(String bucketId, String name, String coverPath) {
            mBucketId = bucketId;
            mName = name;
            mCoverPath = coverPath;
        }

        public String getBucketId() {
            return mBucketId;
        }

        public String getName() {
            return mName;
        }

        public String getCoverPath() {
            return mCoverPath;
        }

        /**
         * The count as text, e.g. "12" for twelve items.
         */
        public String getSizeText() {
            return String.valueOf(mCount);
        }
    }
}
