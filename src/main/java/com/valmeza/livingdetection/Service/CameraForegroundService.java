/*
 * Keeps the app in the foreground while the camera runs face recognition. onCreate posts a
 * low-importance notification and promotes the service with it, onStartCommand asks to be
 * restarted after a kill, and binding is refused.
 */
package com.valmeza.livingdetection.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class CameraForegroundService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // Below Android O notifications have no channel.
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification's channel has to exist before it can be shown.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("channel_id", "Camera", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this ,  "channel_id");
        }
        Notification notification = builder
                    .setContentTitle("正在使用摄像头")
                    .setContentText("人脸识别中")
                    .setSmallIcon(android.R.drawable.ic_menu_camera).build();
        // A foreground notification id must not be zero; id 1 is used each time the service is
        // created.
        startForeground(1 , notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Nullable
    @Override
    public int onStartCommand(Intent intent , int flags , int startId) {
        // START_STICKY lets the system recreate the service after killing it, and that runs
        // onCreate again, which re-posts the notification.
        return START_STICKY;
    }



}
