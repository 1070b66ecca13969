/*
 * Wraps the system NotificationManager for a single channel id: it creates a low-importance
 * channel on API 26 and later, then builds, posts and cancels notifications against it.
 */
package com.gt.android.BTServiceS8;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationHelper {
    private NotificationManager notificationManager;
    private String channelId;

    public NotificationHelper(Context context, String channelId, String channelName) {
        this.notificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        this.channelId = channelId;
        // Before API 26 channels do not exist, so only the id is stored for builder creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * On API 26 and later the builder is tied to the stored channel, which the constructor has
     * already created.
     */
    public Notification.Builder createBuilder(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, channelId)
            : new Notification.Builder(context);
    }

    public void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    public void showNotification(int id, Notification notification) {
        notificationManager.notify(id, notification);
    }

    /**
     * Produces a notification with only the builder's default settings.
     */
    public Notification buildNotification(Context context) {
        return createBuilder(context).getNotification();
    }
}
