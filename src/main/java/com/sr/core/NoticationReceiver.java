/*
 * Turns taps on notification actions into recording commands. The three static factories build
 * immutable broadcast PendingIntents that target this receiver, each with its own action and
 * request code (0, 1 and 2), so they remain separate entries. onReceive maps start and stop
 * directly to SdkEntry2 calls. One shared pause/continue action toggles on RecSdkManager's static
 * flags.
 */
package com.sr.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sr.uisdk.api.SdkEntry2;
import com.alvaza.base.lib.utils.LogUtil;

public class NoticationReceiver extends BroadcastReceiver {

    public static PendingIntent getStartPendingIntent(Context context) {
        Intent intent = new Intent(context, NoticationReceiver.class);
        intent.setAction("action_sr_start");
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and updates its extras, while
        // FLAG_IMMUTABLE stops the holder from changing the wrapped intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getStopPendingIntent(Context context) {
        Intent intent = new Intent(context, NoticationReceiver.class);
        intent.setAction("action_sr_stop");
        return PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getPausePendingIntent(Context context) {
        Intent intent = new Intent(context, NoticationReceiver.class);
        intent.setAction("action_sr_pause|continue");
        return PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.i("NoticationReceiver", "onReceive: " + action +" >" + RecSdkManager.isShooting() +" >" + RecSdkManager.isPaused());
        if ("action_sr_start".equals(action)){
            SdkEntry2.startRecord(context);
        } else if ("action_sr_stop".equals(action)) {
            SdkEntry2.stopRecording(context);
        } else if ("action_sr_pause|continue".equals(action)) {
            // The toggle reads RecSdkManager's in-process flags. When they report not shooting the
            // tap does nothing; otherwise the paused flag decides between pause and resume.
            if (RecSdkManager.isShooting()) {
                if (!RecSdkManager.isPaused()) {
                    SdkEntry2.pauseRecording(context);
                } else {
                    SdkEntry2.resumeRecording(context);
                }
            }
        }
    }
}
