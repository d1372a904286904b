/*
 * Keeps the app running as a service with an ongoing notification. On creation it builds that
 * notification and calls startForeground with notificationId. On Android O and later the
 * notification uses a quiet, low-importance channel named by channelId; below O it is a bare
 * Notification filled through its extras. On Android 12 and later it returns before
 * startForeground when a permission that MainActivity also checks is missing. onStartCommand asks
 * for the service to be recreated after its process is killed, and onBind hands out a LocalBinder
 * with no members.
 */
package com.selririx.lighting_app;

import androidx.core.content.ContextCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

public final class BackServer extends Service {

    /**
     * 本地通道
     */
    public final class LocalBinder extends Binder {

    }

    /**
     * 管道名称
     */
    public final String channelId = "lighting";

    /**
     * 前台通知ID
     */
    public final int notificationId = 991970060;


    /**
     * 显示通知
     */
    public final void showForegroundNotification() {
        Notification notification;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 管理通道
            NotificationManager manager = getSystemService(NotificationManager.class);
            // A channel already registered under this ID is fetched and reused; registering an
            // existing ID does not create a second channel.
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            if(channel == null) {
                // The channel is constructed with high importance, but setImportance below lowers
                // it before it is registered.
                channel = new NotificationChannel(channelId, getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_HIGH);
            }
            // 设置说明
            channel.setDescription(getString(R.string.app_name));
            // 设置声音
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            // Low importance together with no sound, lights or vibration keeps the ongoing
            // notification quiet.
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            // 创建通道
            manager.createNotificationChannel(channel);
            // 创建消息
            notification = new Notification.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setChannelId(channelId)
                    .build();
            // 缺少权限时不启动前台服务
            // Each permission is checked only from the release that has it.
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE) != PackageManager.PERMISSION_GRANTED)
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                // Returns without calling startForeground. MainActivity calls
                // startForegroundService only when the same check passes, so in this case
                // it has used plain startService and no foreground start is pending.
                return;
            }
        } else {
            // 自动以消息
            notification = new Notification();
            // The Builder that takes a channel ID exists only from O, so here a plain Notification
            // gets its title, text and icons through an extras Bundle.
            Bundle bundle = new Bundle();
            bundle.putString(Notification.EXTRA_TITLE, getString(R.string.app_name));
            bundle.putString(Notification.EXTRA_TEXT, getString(R.string.app_name));
            // Icon resources are stored as int IDs under the icon extra keys.
            bundle.putInt(Notification.EXTRA_SMALL_ICON, R.mipmap.ic_launcher);
            bundle.putInt(Notification.EXTRA_LARGE_ICON, R.mipmap.ic_launcher);
            notification.extras = bundle;
            notification.tickerText = getString(R.string.app_name);
        }
        // 启动前台服务
        startForeground(notificationId, notification);
    }


    /**
     * 绑定方法
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder. It adds nothing to Binder, so a bound client gets
        // no access to the service through it.
        return new LocalBinder();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The foreground start runs once per service instance, here and not in onStartCommand. A
        // service launched with startForegroundService must reach startForeground soon after,
        // which happens unless the permission check returns early.
        showForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after its process is killed, which
        // runs onCreate again and with it showForegroundNotification.
        return START_STICKY;
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        // Only delegates to the base implementation.
        return super.startForegroundService(service);
    }
}
