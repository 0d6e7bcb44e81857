/*
 * Each call makes sure a channel exists on Android 8 and later, then posts a new notification. The
 * app's label is the title and the message is expandable text.
 */
package com.belrito.android.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Posts plain text notifications to the status bar.
 */
public class Notifications {

    private static final String CHANNEL_ID = "general";
    /**
     * Increments on every post, so each notification gets its own id and none replaces another;
     * the synchronized show keeps two threads from taking the same id.
     */
    private static int nextId = 1;

    public static synchronized void show(Context context, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists does not duplicate it, so doing it on every
            // post leaves one channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message));
        manager.notify(nextId++, builder.build());
    }
}
