/*
 * Gives the app one shared entry point to the local database. A lazily created singleton wraps
 * AlexDb and forwards bean, user and video calls to its DAOs. If the database reference is null,
 * reads return null and counts return 0, so callers must handle those defaults.
 */
package com.ve.demo.dbhelper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ve.demo.model.MBean;
import com.ve.demo.model.MUserBean;
import com.ve.demo.model.VideoInfo;
import com.alvaza.base.lib.utils.ParcelableUtils;
import com.synerel.MenuType;
import com.synerel.model.UserResult;

import java.util.List;

public class DbHelper {
    private static DbHelper instance = null;
    private final AlexDb mAlexDb;
    private String TAG = "DbHelper";

    /**
     * Uses the application context so the singleton keeps no short-lived context.
     */
    private DbHelper(Context context) {
        mAlexDb = AlexDb.create(context.getApplicationContext());
    }

    /**
     * The inner check stops two threads that both passed the outer one from each creating a
     * helper. Later calls ignore their context argument.
     */
    public static DbHelper getInstance(Context context) {
        if (null == instance) {
            synchronized (DbHelper.class) {
                if (null == instance) {
                    instance = new DbHelper(context);
                }
            }
        }
        return instance;
    }

    public long insert(MBean list) {
        if (mAlexDb != null)
            return mAlexDb.beanDao().insert(list);
        return 0;
    }

    public int delete(MBean list) {
        if (mAlexDb != null)
            return mAlexDb.beanDao().delete(list);
        return 0;
    }

    public int deleteBeanById(int id) {
        if (mAlexDb != null)
            return mAlexDb.beanDao().deleteBeanById(id);
        return 0;
    }

    public int deleteUserByUseId(@NonNull String userId) {
        // An empty or null id returns 0 without touching the database.
        if (mAlexDb != null && !TextUtils.isEmpty(userId))
            return mAlexDb.userDao().deleteBeanById(userId);
        return 0;
    }

    public List<MBean> getBeanList(MenuType type) {
        if (mAlexDb != null)
            return mAlexDb.beanDao().getAllByType(type.ordinal());
        return null;
    }

    public List<MBean> getBeanList(MenuType type, int isMaterial) {
        if (mAlexDb != null)

            return mAlexDb.beanDao().getAllByType(type.ordinal(), isMaterial);
        return null;
    }

    public UserResult.UserInfoBean getUser(@NonNull String userId) {
        if (mAlexDb != null) {
            MUserBean mUserBean = mAlexDb.userDao().getByUserId(userId);
            // A missing row or empty stored text gives null; otherwise the text is turned back
            // into a UserInfoBean through its CREATOR.
            if (mUserBean != null && !TextUtils.isEmpty(mUserBean.getUserBeanText())) {
                return ParcelableUtils.toParcelObj(mUserBean.getUserBeanText(), UserResult.UserInfoBean.CREATOR);
            }
        }
        return null;
    }

    public List<MUserBean> getUserList() {
        if (mAlexDb != null)
            return mAlexDb.userDao().getAll();
        return null;
    }

    // update

    public void update(@NonNull MUserBean mUserBean) {
        // Writes through insert, whose REPLACE rule overwrites a row with the same key.
        if (mAlexDb != null && mUserBean != null)
            mAlexDb.userDao().insert(mUserBean);
    }

    // video list operate
    public List<VideoInfo> getVideoList(@NonNull String videoId) {
        if (mAlexDb != null)
            return mAlexDb.videoDao().getAll(videoId);
        return null;
    }

    public long insert(VideoInfo video) {
        if (mAlexDb != null)
            return mAlexDb.videoDao().insert(video);
        return 0;
    }


    public void put(VideoInfo video) {
        if (mAlexDb != null) {
            int num = mAlexDb.videoDao().update(video);
            Log.e(TAG, "put: " + num + " >" + video);
        }
    }

    public void put(MBean mBean) {
        if (mAlexDb != null) {
            // Matches by the bean's Id, and the row count is discarded.
            mAlexDb.beanDao().update(mBean);
        }
    }

    public int delete(VideoInfo video) {
        if (mAlexDb != null)

            return mAlexDb.videoDao().delete(video);
        return 0;
    }


}
