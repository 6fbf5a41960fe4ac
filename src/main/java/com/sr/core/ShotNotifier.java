/*
 * Posts a one-line screenshot result notification whose title is a string resource. It uses its
 * own minimum-importance channel "13" under id 2, so it neither replaces nor is replaced by the
 * recording notification. Each call rebuilds the notification, and show() replaces any earlier
 * result still on screen.
 */
package com.sr.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

class ShotNotifier {
    private static ShotNotifier instance;
    private static int notificationId = 2;

    public static ShotNotifier getInstance() {
        if (instance == null) {
            instance = new ShotNotifier();
        }
        return instance;
    }

    /**
     * resId must name a string resource. No content intent is set, and auto-cancel removes the
     * notification when the user taps it.
     */
    public Notification buildNotification(Context context, int resId) {
        String title = context.getString(resId);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(title)
                .setSmallIcon(context.getApplicationInfo().icon);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setVibrate(new long[]{-1});
        // Re-creating channel "13" on each build keeps the user settings of an existing channel
        // with that id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "13";
            String CHANNEL_ONE_NAME = "ScreenRecordShot";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            builder.setChannelId(CHANNEL_ONE_ID);
        }
        Notification notification = builder.build();
        // Assigned after build(), so only DEFAULT_SOUND remains in the final defaults.
        notification.defaults = Notification.DEFAULT_SOUND;
        return notification;
    }

    /**
     * The int parameter is passed on as the title's string resource id.
     */
    public void startForeground(Service service, int duration) {
        Notification notification = buildNotification(service, duration);
        service.startForeground(notificationId, notification);
    }

    public void cancel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);

    }

    public void show(Context context, int duration) {
        Notification notification = buildNotification(context, duration);
        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }
}
