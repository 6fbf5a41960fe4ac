/*
 * Keeps one shared instance holding the application context and the current draft,
 * mShortVideoInfo, and reads and writes drafts through DraftDbManager. init must run first:
 * without a context, getLastEditingShortVideoInfo returns null and continueShortVideoEdit does
 * nothing. The last editing draft is the first result of queryDrafts(0); continueShortVideoEdit
 * reopens it through SdkEntry.onEditDraft and clearEditingShortVideo deletes it. SdkEntry sets the
 * current draft through onShortVideoEdit, setShortVideo and syncToDB.
 */
package com.dalrivio.pro.api;

import android.content.Context;

import androidx.annotation.Keep;

import com.alvaza.exception.InvalidArgumentException;
import com.dalrivio.api.IShortVideoInfo;
import com.dalrivio.publik.cache.DraftDbManager;
import com.dalrivio.publik.model.ShortVideoInfoImp;

import java.util.List;

@Keep
public class VEAPI {

    private final static String TAG = "VEAPI";
    private static VEAPI instance = null;

    public static VEAPI getInstance() {
        if (instance == null) {
            instance = new VEAPI();
        }
        return instance;
    }

    private Context mContext;
    private ShortVideoInfoImp mShortVideoInfo;

    public void init(Context context) {
        // Keeping the application context avoids holding on to the caller's Activity in this
        // long-lived instance.
        this.mContext = context.getApplicationContext();
        DraftDbManager.getInstance().init(context);
    }

    public boolean existsEditingShortVideo() {
        return getLastEditingShortVideoInfo() != null;
    }

    public void continueShortVideoEdit(Context context, int requestCode) {
        if (mContext == null) {
            return;
        }
        ShortVideoInfoImp shortVideoInfo = getLastEditingShortVideoInfo();
        if (shortVideoInfo != null) {
            try {
                SdkEntry.onEditDraft(context, shortVideoInfo, requestCode);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteEditVideo() {
        // Drafts of video type 1 are kept; other types are deleted and the current draft is
        // cleared.
        if (mShortVideoInfo != null && mShortVideoInfo.getVideoType() != 1) {
            DraftDbManager.getInstance().init(mContext);
            DraftDbManager.getInstance().deleteDraft(mShortVideoInfo.getId());
            mShortVideoInfo = null;
        }
    }

    public void clearEditingShortVideo() {
        // Replaces the current draft with the latest editing one from the database, so that one is
        // deleted instead.
        mShortVideoInfo = getLastEditingShortVideoInfo();
        deleteEditVideo();
    }

    private ShortVideoInfoImp getLastEditingShortVideoInfo() {
        if (mContext == null) {
            return null;
        }
        DraftDbManager.getInstance().init(mContext);
        List<IShortVideoInfo> list = DraftDbManager.getInstance().queryDrafts(0);
        if (list != null && list.size() > 0) {
            // Only the first result of the query is used.
            return (ShortVideoInfoImp) list.get(0);
        }
        return null;
    }

    public ShortVideoInfoImp getShortVideoInfo() {
        return mShortVideoInfo;
    }

    public void syncToDB() {
        syncToDB(mContext, mShortVideoInfo);
    }

    public void syncToDB(Context context, ShortVideoInfoImp shortVideoInfo) {
        if (shortVideoInfo != null) {
            // Saving another draft also makes it the current one.
            if (mShortVideoInfo != shortVideoInfo) {
                mShortVideoInfo = shortVideoInfo;
            }
            DraftDbManager.getInstance().init(context);
            DraftDbManager.getInstance().saveDraft(shortVideoInfo);
        }
    }

    //创建一个显示编辑视频
    public void onShortVideoEdit() {
        // The new draft is built from the current time in milliseconds and 0f.
        mShortVideoInfo = new ShortVideoInfoImp(System.currentTimeMillis(), 0f);
        mShortVideoInfo.createBasePath();
        // This save relies on DraftDbManager having been initialised earlier, as creatShortVideo
        // does through init.
        DraftDbManager.getInstance().saveDraft(mShortVideoInfo);
        // An id of -1 after saving makes it fall back to the latest editing draft from the
        // database.
        if (mShortVideoInfo.getId() == -1) {
            mShortVideoInfo = getLastEditingShortVideoInfo();
        }
    }

    public void setShortVideo(ShortVideoInfoImp info) {
        mShortVideoInfo = info;
    }
}
