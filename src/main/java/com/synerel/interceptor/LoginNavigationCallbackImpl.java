/*
 * Navigation callback that only logs each ARouter outcome, writing lost and interrupted routes at
 * error level and found and arrived routes at info level.
 */
package com.synerel.interceptor;

import android.content.Context;
import android.util.Log;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.callback.NavigationCallback;
import com.alvaza.base.lib.utils.LogUtil;

public class LoginNavigationCallbackImpl implements NavigationCallback {
    private static final String TAG = "LoginNavigationCallback";

    private int rccode;
    private Context mContext;

    public LoginNavigationCallbackImpl(Context context, int requestCode) {
        rccode = requestCode;
        mContext = context;
    }

    @Override
    public void onFound(Postcard postcard) {
        LogUtil.i(TAG, "onFound: " + postcard);
    }

    @Override
    public void onLost(Postcard postcard) {
        Log.e(TAG, "onLost: " + postcard);
    }

    @Override
    public void onArrival(Postcard postcard) {
        LogUtil.i(TAG, "onArrival: " + postcard);
    }

    /**
     * Runs when an interceptor stops the route, such as the login check on the export path; it
     * logs the path together with the whole postcard.
     */
    @Override
    public void onInterrupt(Postcard postcard) {
        Log.e(TAG, "onInterrupt: " + postcard.getPath() + " >" + postcard);
        postcard.getExtras();
    }
}
