/*
 * ARouter interceptor that lets every route through when AppConfig reports international mode or a
 * logged-in user. Otherwise it blocks only the export route.
 */
package com.synerel.interceptor;

import android.content.Context;
import android.util.Log;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Interceptor;
import com.alibaba.android.arouter.facade.callback.InterceptorCallback;
import com.alibaba.android.arouter.facade.template.IInterceptor;
import com.synerel.AppConfig;

/**
 * Registered with ARouter under the name "login"; the priority sets its place among the
 * interceptors.
 */
@Interceptor(priority = 6, name = "login")
public class LoginInterceptorImpl implements IInterceptor {

    private static final String TAG = "LoginInterceptorImpl";

    @Override
    public void process(Postcard postcard, InterceptorCallback callback) {
        String path = postcard.getPath();
        Log.e(TAG, "process: " + path + " >" + AppConfig.isLogin());
        if (AppConfig.isInternational()) {
            callback.onContinue(postcard);
        } else if (AppConfig.isLogin()) {
            callback.onContinue(postcard);
        } else {
            // Without a login only "/uisdk/export" is stopped, and it is interrupted with a null
            // throwable; every other path continues unchanged.
            switch (path) {
                case "/uisdk/export": {
                    callback.onInterrupt(null);
                    break;
                }
                default:
                    callback.onContinue(postcard);
                    break;
            }
        }
    }

    @Override
    public void init(Context context) {
        Log.e(TAG, "init: " + this);
    }

}
