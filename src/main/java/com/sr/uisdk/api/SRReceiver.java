package com.sr.uisdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Results of the screen recorder for the app. The SDK sends them as local broadcasts, so a
 * subclass is registered with LocalBroadcastManager for ACTION_RECORD_SUCCESS and
 * ACTION_SHOT_SUCCESS.
 */
public abstract class SRReceiver extends BroadcastReceiver {
    /**
     * A recording was saved; param_sr_path holds its files (the main one and its split segments).
     */
    public static final String ACTION_RECORD_SUCCESS = "action_sr_record_success";
    /**
     * A screenshot was saved; param_sr_path holds its path.
     */
    public static final String ACTION_SHOT_SUCCESS = "action_sr_shot_success";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_RECORD_SUCCESS.equals(action)) {
            ArrayList<String> list = intent.getStringArrayListExtra("param_sr_path");
            if (list != null && !list.isEmpty()) {
                onRecordSuccess(context, list);
            }
        } else if (ACTION_SHOT_SUCCESS.equals(action)) {
            String path = intent.getStringExtra("param_sr_path");
            if (path != null) {
                onShotSuccess(context, path);
            }
        }
    }

    public abstract void onShotSuccess(Context context, String path);

    public abstract void onRecordSuccess(Context context, ArrayList<String> list);
}
