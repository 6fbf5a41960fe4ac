/*
 * Builds and posts the ongoing screen-recording notification. It uses a custom RemoteViews layout
 * whose start, stop and pause buttons fire PendingIntents from NoticationReceiver, and tapping its
 * body opens ScreenRecordActivity. buildNotification reads RecSdkManager's shooting and paused
 * state on each call, so show() has to be called again after a state change or to refresh the
 * duration text. startForeground, show and cancel share id 1, so show() replaces the foreground
 * notification in place and cancel() removes it.
 */
package com.sr.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.sr.uisdk.R;
import com.sr.uisdk.ScreenRecordActivity;

class RecordNotifier {
    private static RecordNotifier instance;
    /**
     * Id 1 differs from ShotNotifier's id 2, so a screenshot result never replaces the recording
     * notification.
     */
    private static int notificationId = 1;

    /**
     * Created lazily on the first call and reused afterwards; the instance holds no state of its
     * own.
     */
    public static RecordNotifier getInstance() {
        if (instance == null)
            instance = new RecordNotifier();
        return instance;
    }

    /**
     * Rebuilds the whole notification on every call; duration is only rendered while recording.
     */
    private Notification buildNotification(Context context, int duration) {
        String title = context.getString(R.string.sr_notification_info);

        Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
        builder.setContentTitle(title)
                .setSmallIcon(context.getApplicationInfo().icon);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_nitification);
        PendingIntent startIntent = NoticationReceiver.getStartPendingIntent(context);
        remoteViews.setOnClickPendingIntent(R.id.notification_start, startIntent);
        PendingIntent stopIntent = NoticationReceiver.getStopPendingIntent(context);
        remoteViews.setOnClickPendingIntent(R.id.notification_stop, stopIntent);
        PendingIntent pauseIntent = NoticationReceiver.getPausePendingIntent(context);
        remoteViews.setOnClickPendingIntent(R.id.notification_pause, pauseIntent);

        // setCustomContentView exists from API 24; older versions take the layout through
        // setContent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setCustomContentView(remoteViews);
        } else
            builder.setContent(remoteViews);
        // While shooting, the start button is hidden and recordLayout is shown, with the pause
        // icon swapped for a resume icon when paused. Otherwise only the start button shows, and
        // duration is ignored.
        if (RecSdkManager.isShooting()) {
            remoteViews.setViewVisibility(R.id.notification_start, View.GONE);
            remoteViews.setViewVisibility(R.id.recordLayout, View.VISIBLE);
            if (RecSdkManager.isPaused())
                remoteViews.setImageViewResource(R.id.notification_pause, R.drawable.icon_notification_record_resume);
            else
                remoteViews.setImageViewResource(R.id.notification_pause, R.drawable.icon_notification_record_pause);
            String timeText = TimeFormatter.formatDuration(duration, false, true);
            remoteViews.setTextViewText(R.id.notification_duration, timeText);
        } else {
            remoteViews.setViewVisibility(R.id.notification_start, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.recordLayout, View.GONE);
        }
        Intent intent = new Intent(context, ScreenRecordActivity.class);
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 0 and refreshes its
        // intent. Declaring mutability, here immutable, is required from Android 12.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(false);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setVibrate(new long[]{-1});

        // Channel "12" has minimum importance, no badge and is hidden on the lock screen. Creating
        // it again on later builds keeps the settings of an existing channel with that id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "12";
            String CHANNEL_ONE_NAME = "ScreenRecordVideo";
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
        // Assigned after build(), so the final defaults are DEFAULT_SOUND alone rather than
        // combined with the lights default given to the builder.
        notification.defaults = Notification.DEFAULT_SOUND;
        return notification;
    }

    /**
     * Must be called by the service being promoted; it becomes a foreground service tied to
     * notification id 1.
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
