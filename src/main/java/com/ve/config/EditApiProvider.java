package com.ve.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvaza.exception.InvalidArgumentException;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.publik.utils.StoragePaths;
import com.ve.media.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's way into the full editor and its drafts. The editor and its draft store join with
 * their own issue; until then the calls that need them check their input and the SDK state and
 * log that the editor is missing, and the draft list is empty.
 */
public class EditApiProvider {
    private static final String TAG = "EditApiProvider";
    private static EditApiProvider sInstance;

    private String mSpaceName;
    private String mWatermarkPath;

    public static synchronized EditApiProvider getInstance() {
        if (sInstance == null) {
            sInstance = new EditApiProvider();
        }
        return sInstance;
    }

    public static EditApiProvider getEditApi() {
        return getInstance();
    }

    /**
     * Work space folder (under the app's external files) and the watermark of edited videos.
     */
    public static void configure(Context context, String spaceName, String watermarkPath) {
        EditApiProvider api = getInstance();
        api.mSpaceName = spaceName;
        api.mWatermarkPath = watermarkPath;
        api.initEditApi(context);
    }

    /**
     * (Re)creates the editor's folders, e.g. after the cache was cleared.
     */
    public void initEditApi(Context context) {
        File dir = TextUtils.isEmpty(mSpaceName) ? null : context.getExternalFilesDir(mSpaceName);
        StoragePaths.initStorage(context, dir);
    }

    /**
     * Extra of the result intent that holds the exported file.
     */
    public String getResultKey() {
        return "edit_result";
    }

    /**
     * Bytes in the editor's temporary and thumbnail folders.
     */
    public long getCacheSize() {
        long size = 0;
        if (StoragePaths.getTempDir() != null) {
            size += getFolderSize(new File(StoragePaths.getTempDir()));
        }
        if (StoragePaths.getThumbnailDir() != null) {
            size += getFolderSize(new File(StoragePaths.getThumbnailDir()));
        }
        return size;
    }

    private long getFolderSize(File f) {
        File[] files = f.listFiles();
        if (files == null) {
            return 0;
        }
        long size = 0;
        for (File file : files) {
            size += file.isDirectory() ? getFolderSize(file) : file.length();
        }
        return size;
    }

    /**
     * Opens the editor, which starts with picking media.
     */
    public void openEditor(Context context, int requestCode) {
        if (BaseSdkEntry.appKeyIsInvalid(context)) {
            return;
        }
        Log.w(TAG, "openEditor: the editor is not in this build, request " + requestCode
                + ", watermark " + mWatermarkPath);
    }

    /**
     * Opens the editor with these media.
     */
    public void editMedia(Context context, ArrayList<String> paths, int requestCode) throws InvalidArgumentException {
        if (paths == null || paths.isEmpty()) {
            throw new InvalidArgumentException("paths is empty");
        }
        if (BaseSdkEntry.appKeyIsInvalid(context)) {
            return;
        }
        Log.w(TAG, "editMedia: the editor is not in this build, request " + requestCode + " " + paths);
    }

    /**
     * Saved drafts, newest first; empty while the draft store is not in the build.
     */
    public List<MediaInfo> getDraftList(Context context) {
        return new ArrayList<>();
    }

    /**
     * Reopens a draft in the editor.
     */
    public void editDraft(Context context, MediaInfo draft, int requestCode) throws InvalidArgumentException {
        if (draft == null) {
            throw new InvalidArgumentException("draft is null");
        }
        Log.w(TAG, "editDraft: the editor is not in this build, draft " + draft.getId());
    }

    /**
     * Deletes a draft and its files; false when it was not deleted.
     */
    public boolean deleteDraft(Context context, MediaInfo draft) {
        return false;
    }
}
