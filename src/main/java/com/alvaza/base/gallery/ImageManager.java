/*
 * Turns an ImageListParam, built by one of three factories, into a media store query and wraps the
 * resulting cursor in a list that builds an Image or Video object for each row on request.
 * Pictures only use the images table and videos only use the video table. Both together use the
 * files table, filtered to the picture and video media types. An optional bucket id narrows any of
 * them. Rows are ordered by date taken, then id. The caller must close the list to release the
 * cursor; its methods are synchronized on the list.
 */
package com.alvaza.base.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Queries the device's media store for pictures, videos or both, newest or oldest first,
 * optionally within one bucket (folder).
 */
public class ImageManager {

    /**
     * Bit flags; allMedia ORs them to 3, which reaches the files-table branch in makeImageList.
     */
    private static final int INCLUDE_IMAGES = 1;
    private static final int INCLUDE_VIDEOS = 2;

    /**
     * What to list. mBucketId, when set, keeps the list to that bucket.
     */
    public static class ImageListParam {
        /**
         * Public and mutable: it is set after a factory call and before makeImageList, and an
         * empty value is ignored.
         */
        public String mBucketId;
        private final int mInclusion;
        private final boolean mDescending;
        /**
         * When set, makeImageList skips the query and returns an empty list.
         */
        private final boolean mIsEmptyImageList;

        private ImageListParam(int inclusion, boolean descending, boolean empty) {
            mInclusion = inclusion;
            mDescending = descending;
            mIsEmptyImageList = empty;
        }
    }

    /**
     * @param storageAvailable false gives an empty list
     */
    public static ImageListParam allPhotos(boolean storageAvailable) {
        // Pictures are always newest first.
        return new ImageListParam(INCLUDE_IMAGES, true, !storageAvailable);
    }

    /**
     * @param storageAvailable false gives an empty list
     * @param descending       newest first when true, oldest first when false
     */
    public static ImageListParam allVideos(boolean storageAvailable, boolean descending) {
        return new ImageListParam(INCLUDE_VIDEOS, descending, !storageAvailable);
    }

    /**
     * Pictures and videos together.
     *
     * @param storageAvailable false gives an empty list
     * @param descending       newest first when true, oldest first when false
     */
    public static ImageListParam allMedia(boolean storageAvailable, boolean descending) {
        return new ImageListParam(INCLUDE_IMAGES | INCLUDE_VIDEOS, descending, !storageAvailable);
    }

    /**
     * Runs the query. The list is empty (never null) when the store cannot be read.
     */
    public static IImageList makeImageList(ContentResolver resolver, ImageListParam param) {
        if (param.mIsEmptyImageList || resolver == null) {
            // A list over a null cursor reports count 0.
            return new CursorImageList(null);
        }
        Uri uri;
        List<String> projection = new ArrayList<>();
        projection.add(MediaStore.MediaColumns._ID);
        projection.add(MediaStore.MediaColumns.DATA);
        projection.add(MediaStore.MediaColumns.TITLE);
        projection.add(MediaStore.MediaColumns.MIME_TYPE);
        projection.add(MediaStore.MediaColumns.DATE_MODIFIED);
        projection.add(MediaStore.MediaColumns.WIDTH);
        projection.add(MediaStore.MediaColumns.HEIGHT);
        projection.add(MediaStore.Images.ImageColumns.DATE_TAKEN);
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        if (param.mInclusion == INCLUDE_IMAGES) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (param.mInclusion == INCLUDE_VIDEOS) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // The DURATION column is what getImageAt uses to detect videos when MEDIA_TYPE is
            // absent.
            projection.add(MediaStore.Video.VideoColumns.DURATION);
        } else {
            uri = MediaStore.Files.getContentUri("external");
            projection.add(MediaStore.Video.VideoColumns.DURATION);
            projection.add(MediaStore.Files.FileColumns.MEDIA_TYPE);
            where.append("(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?)");
            // The argument order matches the two placeholders above.
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        }
        if (!TextUtils.isEmpty(param.mBucketId)) {
            // AND is added only after an earlier clause. For example, allMedia with a bucket gives
            // "(media_type=? OR media_type=?) AND bucket_id=?" with three arguments.
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(MediaStore.Images.ImageColumns.BUCKET_ID + "=?");
            args.add(param.mBucketId);
        }
        // The id breaks ties between rows with the same date taken, giving a stable order such as
        // "datetaken DESC, _id DESC".
        String order = MediaStore.Images.ImageColumns.DATE_TAKEN + (param.mDescending ? " DESC" : " ASC")
                + ", " + MediaStore.MediaColumns._ID + (param.mDescending ? " DESC" : " ASC");
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, projection.toArray(new String[0]),
                    where.length() > 0 ? where.toString() : null,
                    args.isEmpty() ? null : args.toArray(new String[0]), order);
        } catch (RuntimeException e) {
            // A failed query is printed and becomes an empty list rather than an exception; a null
            // cursor from query does the same.
            e.printStackTrace();
        }
        return new CursorImageList(cursor);
    }

    /**
     * A list over a media store cursor; a null cursor is an empty list.
     */
    private static class CursorImageList implements IImageList {
        private Cursor mCursor;

        CursorImageList(Cursor cursor) {
            mCursor = cursor;
        }

        /**
         * All methods share one cursor position, so synchronizing keeps each move-then-read
         * together and keeps close from running in between.
         */
        @Override
        public synchronized int getCount() {
            return mCursor != null ? mCursor.getCount() : 0;
        }

        @Override
        public synchronized IImage getImageAt(int index) {
            // An out-of-range index or a closed list gives null.
            if (mCursor == null || !mCursor.moveToPosition(index)) {
                return null;
            }
            long id = getLong(MediaStore.MediaColumns._ID);
            String mimeType = getString(MediaStore.MediaColumns.MIME_TYPE);
            // MEDIA_TYPE is only projected in the mixed query; elsewhere -1 marks it absent.
            int mediaType = mCursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE) >= 0
                    ? (int) getLong(MediaStore.Files.FileColumns.MEDIA_TYPE) : -1;
            // In the mixed query MEDIA_TYPE alone decides, since every row there has a DURATION
            // column. In a videos-only query the DURATION column makes the row a Video, and in a
            // pictures-only query the row is an Image.
            boolean isVideo = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    || (mediaType < 0 && mCursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION) >= 0);
            Image image;
            if (isVideo) {
                image = new Video(getLong(MediaStore.Video.VideoColumns.DURATION));
            } else {
                image = new Image();
            }
            image.mId = id;
            image.mDataPath = getString(MediaStore.MediaColumns.DATA);
            image.mTitle = getString(MediaStore.MediaColumns.TITLE);
            image.mMimeType = mimeType;
            // A missing or NULL width or height reads as 0.
            image.mWidth = (int) getLong(MediaStore.MediaColumns.WIDTH);
            image.mHeight = (int) getLong(MediaStore.MediaColumns.HEIGHT);
            return image;
        }

        @Override
        public synchronized void close() {
            if (mCursor != null) {
                mCursor.close();
                // Cleared so later calls act as on an empty list and a second close does nothing.
                mCursor = null;
            }
        }

        private long getLong(String column) {
            int index = mCursor.getColumnIndex(column);
            // Gives 0 both for a column not in the projection and for SQL NULL.
            return index >= 0 && !mCursor.isNull(index) ? mCursor.getLong(index) : 0;
        }

        private String getString(String column) {
            int index = mCursor.getColumnIndex(column);
            // Gives null for a column not in the projection.
            return index >= 0 ? mCursor.getString(index) : null;
        }
    }

    private static class Image implements IImage {
        long mId;
        String mDataPath;
        String mTitle;
        String mMimeType;
        int mWidth;
        int mHeight;

        @Override
        public long getId() {
            return mId;
        }

        @Override
        public String getDataPath() {
            return mDataPath;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getMimeType() {
            return mMimeType;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public boolean isValid() {
            if (TextUtils.isEmpty(mDataPath)) {
                return false;
            }
            File file = new File(mDataPath);
            // A zero-length file counts as invalid, as does a missing one.
            return file.exists() && file.length() > 0;
        }

        @Override
        public String toString() {
            return mDataPath;
        }
    }

    private static class Video extends Image implements IVideo {
        private final long mDuration;

        /**
         * Only the duration is set here; getImageAt fills the other fields afterwards.
         */
        Video(long duration) {
            mDuration = duration;
        }

        @Override
        public long getDuration() {
            return mDuration;
        }
    }
}
