package com.synerel.utils;

import android.content.Context;
import android.util.Log;

import com.synerel.model.KV;

/**
 * Records the app's usage events (screens opened, choices made) with their parameters. Events go
 * to the log; no analytics server is attached.
 */
public class EventUtils {
    private static final String TAG = "EventUtils";

    public static void onEvent(Context context, String eventId) {
        onEvent(context, eventId, new KV[0]);
    }

    public static void onEvent(Context context, String eventId, KV v) {
        onEvent(context, eventId, new KV[]{v});
    }

    /**
     * Logged as "eventId {key=value, ...}"; null parameters are skipped.
     */
    public static void onEvent(Context context, String eventId, KV... values) {
        StringBuilder sb = new StringBuilder(eventId).append(" {");
        boolean first = true;
        if (values != null) {
            for (KV kv : values) {
                if (kv == null) {
                    continue;
                }
                if (!first) {
                    sb.append(", ");
                }
                sb.append(kv.getKey()).append('=').append(kv.getValue());
                first = false;
            }
        }
        Log.i(TAG, sb.append('}').toString());
    }
}
