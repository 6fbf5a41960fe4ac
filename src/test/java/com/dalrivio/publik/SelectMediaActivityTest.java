/*
 * Runs the album against a media store made in the test: TestMediaStore, registered under
 * MediaStore.AUTHORITY, serves every media URI from one in-memory SQLite table. setUp writes a
 * picture and a small video file and inserts a row for each. The tests open SelectMediaActivity
 * through an openAlbum call, pump the main looper until the grid fills, then click items and the
 * next button and read the result or toast. SlowMediaStore blocks cursor positioning past index 60
 * on a latch, so a page can be left or paused after 61 items and then checked for all 70 when it
 * returns.
 */
package com.dalrivio.publik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.dalrivio.lite.api.SdkEntry;
import com.dalrivio.publik.fragment.VideoPhotoSelectFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The album: two files the test writes and puts into the media store are listed, the
 * user picks both, and their paths come back under "album_result", as SdkEntry.openAlbum asks.
 * The album is opened through SdkEntry.openAlbum as MainActivity opens it for transitions.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectMediaActivityTest {
    /**
     * Absolute paths that the album must return unchanged in its result.
     */
    private String mPicturePath;
    private String mVideoPath;

    /**
     * A media store over one SQLite table: every URI of the "media" authority reads the same
     * table, images/video URIs keep to their media type.
     */
    public static class TestMediaStore extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database, so every provider that
         * buildContentProvider makes starts with an empty table.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            // The column names match the MediaStore constants that insert writes and the album
            // queries.
            mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                    + " mime_type TEXT, date_modified INTEGER, width INTEGER, height INTEGER, datetaken INTEGER,"
                    + " duration INTEGER, media_type INTEGER, bucket_id TEXT, bucket_display_name TEXT)");
            return true;
        }

        /**
         * Narrows rows by the URI's path: an images URI with selection "bucket_id=?" becomes
         * "(bucket_id=?) AND media_type=MEDIA_TYPE_IMAGE", while a URI with neither /images/ nor
         * /video/ keeps the selection as it is and so reaches every row. The parentheses stop an
         * OR in the caller's selection from escaping the type filter.
         */
        private String typeWhere(Uri uri, String selection) {
            String path = uri.getPath();
            String type = null;
            if (path.contains("/images/")) {
                type = "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            } else if (path.contains("/video/")) {
                type = "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            }
            if (type == null) {
                return selection;
            }
            return selection == null ? type : "(" + selection + ") AND " + type;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return mDb.query("files", projection, typeWhere(uri, selection), selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every URI writes to the same table; the returned URI is the caller's URI with the
            // new row id appended.
            long id = mDb.insert("files", null, values);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return mDb.delete("files", typeWhere(uri, selection), selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return mDb.update("files", values, typeWhere(uri, selection), selectionArgs);
        }
    }

    /**
     * A media store whose rows after the first 61 are read only once the test lets them.
     */
    public static class SlowMediaStore extends TestMediaStore {
        /**
         * Static because Robolectric creates the provider instance itself; each test must assign
         * it before the provider is built.
         */
        static CountDownLatch go;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Wraps each query result so that every moveToPosition call passes through the check
            // below.
            return new CursorWrapper(super.query(uri, projection, selection, selectionArgs, sortOrder)) {
                @Override
                public boolean moveToPosition(int position) {
                    try {
                        // Indexes 0 to 60, the first 61 rows, pass straight through; a call for
                        // any higher index waits on the latch.
                        if (position > 60) {
                            go.await();
                        }
                    } catch (InterruptedException e) {
                        // moveToPosition cannot throw a checked exception, so an interrupt is
                        // rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                    return super.moveToPosition(position);
                }
            };
        }
    }

    private static void insert(ContentResolver resolver, Uri uri, String path, String mime, int mediaType,
                               long duration, long time) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // DATE_MODIFIED is stored in seconds and DATE_TAKEN in milliseconds from the same time
        // value.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, time / 1000);
        values.put(MediaStore.MediaColumns.WIDTH, 64);
        values.put(MediaStore.MediaColumns.HEIGHT, 64);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, time);
        values.put(MediaStore.Video.VideoColumns.DURATION, duration);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        // The bucket id is derived from the parent path's hash, so files in one folder share a
        // bucket, named after that folder.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, String.valueOf(file.getParent().hashCode()));
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        // A null URI would mean the fake provider was not reached.
        assertNotNull(resolver.insert(uri, values));
    }

    @Before
    public void setUp() throws IOException {
        // Registering under MediaStore.AUTHORITY makes the resolver's MediaStore queries go to
        // this provider instead of the platform's.
        Robolectric.buildContentProvider(TestMediaStore.class).create(MediaStore.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "DCIM");
        // mkdirs returns false when the folder already exists, hence the isDirectory fallback.
        assertTrue(dir.mkdirs() || dir.isDirectory());

        File picture = new File(dir, "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        mPicturePath = picture.getAbsolutePath();

        // Only the media store's word says this is a 3 s video; the album reads no frames of it.
        File video = new File(dir, "clip.mp4");
        out = new FileOutputStream(video);
        out.write(new byte[]{0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        out.close();
        mVideoPath = video.getAbsolutePath();

        ContentResolver resolver = context.getContentResolver();
        // The picture is dated 1 s before the video, which fixes the newest-first order asserted
        // later.
        long now = System.currentTimeMillis();
        insert(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mPicturePath, "image/png",
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 0, now - 1000);
        insert(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mVideoPath, "video/mp4",
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 3000, now);
    }

    /**
     * Lets the album's loading threads finish and their results reach the main thread.
     */
    private static ListAdapter waitForItems(GridView grid, int count) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s. Each round idles the looper first, so results
        // posted by loading threads reach the adapter before the count is checked.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (grid.getAdapter() != null && grid.getAdapter().getCount() >= count) {
                return grid.getAdapter();
            }
            Thread.sleep(50);
        }
        // Reached only when the grid never gets to count items within the polling rounds.
        throw new AssertionError("the album listed fewer than " + count + " items");
    }

    /**
     * As MainActivity's transition tool: at least two media of any type, request code 2006.
     */
    private static SelectMediaActivity openForTransitions() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Arguments as MainActivity passes them for transitions; request code 2006 comes back in
        // the started Intent.
        SdkEntry.openAlbum(host, 2, 0, 2006);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(2006, started.requestCode);
        assertEquals(SelectMediaActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(SelectMediaActivity.class, started.intent).setup().get();
    }

    /**
     * When several VideoPhotoSelectFragment instances are present, the last one in the list is
     * used.
     */
    private static GridView allMediaGrid(SelectMediaActivity activity) {
        VideoPhotoSelectFragment allPage = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideoPhotoSelectFragment) {
                allPage = (VideoPhotoSelectFragment) fragment;
            }
        }
        assertNotNull(allPage);
        return (GridView) allPage.getView().findViewById(R.id.gridVideosSelector);
    }

    @Test
    public void picksBothMediaAndReturnsTheirPaths() throws InterruptedException {
        SelectMediaActivity activity = openForTransitions();
        GridView grid = allMediaGrid(activity);
        ListAdapter adapter = waitForItems(grid, 2);
        assertEquals(2, adapter.getCount());

        // A null convertView makes the adapter build a fresh item view; clicking it selects that
        // item.
        adapter.getView(0, null, grid).performClick();
        adapter.getView(1, null, grid).performClick();
        activity.findViewById(R.id.btnAlbumNext).performClick();

        // The Next button both finishes the album and sets its result, so both are checked right
        // after the click.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<String> paths = shadowOf(activity).getResultIntent().getStringArrayListExtra("album_result");
        assertNotNull(paths);
        assertEquals(2, paths.size());
        // Newest first: the video was taken after the picture.
        assertEquals(mVideoPath, paths.get(0));
        assertEquals(mPicturePath, paths.get(1));
    }

    @Test
    public void oneMediaIsTooFewForTransitions() throws InterruptedException {
        SelectMediaActivity activity = openForTransitions();
        GridView grid = allMediaGrid(activity);
        ListAdapter adapter = waitForItems(grid, 2);
        // Only one of the required two items is selected before Next.
        adapter.getView(0, null, grid).performClick();
        activity.findViewById(R.id.btnAlbumNext).performClick();

        assertEquals(activity.getString(R.string.album_select_at_least, 2), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /**
     * The all-media page left while its scan runs (its view destroyed and made again) lists all
     * the media when back, not only the first part it showed before.
     */
    @Test
    public void pageLeftWhileLoadingListsAllMediaWhenBack() throws InterruptedException {
        // Replaces the provider with the slow one holding 70 rows, so the scan stops after the
        // first 61.
        seventyPicturesInASlowStore();
        SelectMediaActivity activity = openForTransitions();
        // The first fragment is taken as the all-media page; the same object is later detached and
        // attached again.
        Fragment allPage = activity.getSupportFragmentManager().getFragments().get(0);
        try {
            // 61 items are indexes 0 to 60, all readable before the latch opens.
            waitForItems(allMediaGrid(activity), 61);
            // Detaching destroys the page's view while its loader is still blocked on the latch.
            activity.getSupportFragmentManager().beginTransaction().detach(allPage).commitNow();
        } finally {
            // Counted down in finally so the blocked loading thread is released even when an
            // assertion fails.
            SlowMediaStore.go.countDown();
        }
        // The grid is looked up again because attaching builds a new view and the old GridView is
        // gone.
        activity.getSupportFragmentManager().beginTransaction().attach(allPage).commitNow();
        assertEquals(70, waitForItems(allMediaGrid(activity), 70).getCount());
    }

    /**
     * The picture album paused while it loads lists all the pictures when back, not only the
     * first part it showed before.
     */
    @Test
    public void pictureAlbumPausedWhileLoadingListsAllWhenBack() throws InterruptedException {
        seventyPicturesInASlowStore();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The album is opened through SelectMediaActivity's own openAlbum this time, not through
        // SdkEntry.
        SelectMediaActivity.openAlbum(host, 2, false, 1);
        ActivityController<SelectMediaActivity> album = Robolectric.buildActivity(SelectMediaActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup();
        Fragment page = album.get().getSupportFragmentManager().getFragments().get(0);
        GridView grid = page.requireView().findViewById(R.id.gridVideosSelector);
        try {
            waitForItems(grid, 61);
            // Pause and stop keep the fragment's view, so the grid found above stays valid through
            // the restart.
            album.pause().stop();
        } finally {
            SlowMediaStore.go.countDown();
        }
        // The stopped scan ends before the album comes back.
        while (ReflectionHelpers.<Boolean>getField(page, "isLoading")) {
            Thread.sleep(10);
        }
        // restart then resume brings the activity back along its normal lifecycle.
        album.restart().resume();
        assertEquals(70, waitForItems(grid, 70).getCount());
    }

    /**
     * Seventy pictures in a media store that holds back the rows after the 61st until
     * SlowMediaStore.go is counted down.
     */
    private void seventyPicturesInASlowStore() {
        // A new latch each time, since a counted-down latch cannot be closed again; it must exist
        // before the provider can serve any query.
        SlowMediaStore.go = new CountDownLatch(1);
        Robolectric.buildContentProvider(SlowMediaStore.class).create(MediaStore.AUTHORITY);
        // All 70 rows point at the same picture file; DATE_TAKEN runs from 0 to 69 ms, while
        // DATE_MODIFIED (i / 1000) is 0 for every row.
        for (int i = 0; i < 70; i++) {
            insert(RuntimeEnvironment.getApplication().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    mPicturePath, "image/png", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 0, i);
        }
    }
}
