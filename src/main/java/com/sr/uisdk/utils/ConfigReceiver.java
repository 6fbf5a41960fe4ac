package com.sr.uisdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered at run time for ACTION_CONFIGURATION_CHANGED (rotation, screen size); the floating
 * windows re-lay themselves out in onConfigChanged.
 */
public abstract class ConfigReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            onConfigChanged();
        }
    }

    public abstract void onConfigChanged();
}
