package com.ve.config;

import android.content.Context;
import android.text.TextUtils;

import com.alvaza.exception.InvalidArgumentException;
import com.dalrivio.api.IShortVideoInfo;
import com.dalrivio.pro.api.SdkEntry;
import com.dalrivio.publik.utils.StoragePaths;
import com.ve.media.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's way into the full editor and its drafts: the pro SDK entry.
 */
public class EditApiProvider {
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
     * Opens the editor, which starts with picking media: the album, whose picks ("album_result")
     * come back to the caller under requestCode, which hands them on to editMedia.
     */
    public void openEditor(Context context, int requestCode) {
        SdkEntry.openAlbum(context, 0, requestCode);
    }

    /**
     * Opens the editor with these media.
     */
    public void editMedia(Context context, ArrayList<String> paths, int requestCode) throws InvalidArgumentException {
        if (paths == null || paths.isEmpty()) {
            throw new InvalidArgumentException("paths is empty");
        }
        SdkEntry.editMedia(context, paths, requestCode);
    }

    /**
     * Saved drafts, newest first.
     */
    public List<MediaInfo> getDraftList(Context context) {
        List<MediaInfo> list = new ArrayList<>();
        List<IShortVideoInfo> drafts = SdkEntry.getDraftList(context);
        if (drafts != null) {
            for (IShortVideoInfo info : drafts) {
                list.add(new MediaInfo(info.getId(), info.getCover(), info.getDuration()));
            }
        }
        return list;
    }

    /**
     * The saved draft of this list item, or null when it is gone.
     */
    private IShortVideoInfo findDraft(Context context, MediaInfo draft) {
        List<IShortVideoInfo> drafts = SdkEntry.getDraftList(context);
        if (drafts != null) {
            for (IShortVideoInfo info : drafts) {
                if (info.getId() == draft.getId()) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Reopens a draft in the editor.
     */
    public void editDraft(Context context, MediaInfo draft, int requestCode) throws InvalidArgumentException {
        if (draft == null) {
            throw new InvalidArgumentException("draft is null");
        }
        IShortVideoInfo info = findDraft(context, draft);
        if (info == null) {
            throw new InvalidArgumentException("draft " + draft.getId() + " is gone");
        }
        SdkEntry.onEditDraft(context, info, requestCode);
    }

    /**
     * Deletes a draft and its files; false when it was not deleted.
     */
    public boolean deleteDraft(Context context, MediaInfo draft) {
        IShortVideoInfo info = findDraft(context, draft);
        return info != null && SdkEntry.deleteDraft(context, info);
    }
}
