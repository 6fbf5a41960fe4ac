/*
 * Receives screenshot and recording completion callbacks from the SR SDK and routes the output
 * paths by platform level. On Android M and later the paths go to a new FloatSRVideoHelper, which
 * is initialised before it shows its floating window. On older versions a recording is announced
 * with a toast and each path is stored through SDKUtils.insertScreenVideo.
 */
package com.ve.demo.receiver;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.sr.uisdk.api.SRReceiver;
import com.ve.demo.R;
import com.ve.demo.utils.FloatSRVideoHelper;
import com.ve.demo.utils.SDKUtils;
import com.dalrivio.publik.utils.CommonUtils;

import java.util.ArrayList;

public class MySRReceiver extends SRReceiver {
    private static final String TAG = "MySRReceiver";

    @Override
    public void onShotSuccess(Context context, String path) {
        // Below Android M a screenshot path is neither shown nor stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> list = new ArrayList<>();
            list.add(path);
            FloatSRVideoHelper helper = new FloatSRVideoHelper();
            helper.init(context);
            helper.showFloatingWindow(list);
        }
    }

    @Override
    public void onRecordSuccess(Context context, ArrayList<String> ress) {
        Log.e(TAG, "onRecordSuccess: " + ress);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FloatSRVideoHelper helper = new FloatSRVideoHelper();
            helper.init(context);
            helper.showFloatingWindow(ress);
        } else {
            CommonUtils.showShortToast(context, context.getString(R.string.sr_record_success));
            for (int i = 0; i < ress.size(); i++) {
                SDKUtils.insertScreenVideo(context, ress.get(i));
            }
        }
    }
}
