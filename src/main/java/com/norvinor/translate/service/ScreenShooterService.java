/*
 * Puts itself in the foreground as soon as it is started, showing a low-importance notification,
 * and refuses binding by returning null.
 */
package com.norvinor.translate.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * The foreground service that Android requires while the translator holds a screen-capture
 * projection; it only shows its notification.
 */
public class ScreenShooterService extends Service {
    private static final String CHANNEL_ID = "aiwu_translate";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // Android 8 and later need a notification channel. Creating one again with the same ID
        // does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "翻译", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setContentTitle("翻译")
                .setContentText("截图翻译运行中")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .build();
        // From Android 10 on, the foreground type must name media projection so that screen
        // capture is allowed while this service runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, notification);
        }
        // Not sticky: if the process is killed, the system does not restart the service by itself.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
