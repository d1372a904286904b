/*
 * Receives status-bar notification events from the system and relays them as broadcasts limited to
 * the app's own package. A post or removal becomes a "NotificationPosted" or "NotificationRemoved"
 * broadcast, carrying a NotificationInfo with package name, title and text under the extra
 * "Notification". Creation and destruction of the service become "NotificationCreate" and
 * "NotificationDestroy" broadcasts.
 */
package com.selririx.lighting_app;

import model.NotificationInfo;

import util.LogUtil;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Objects;

public final class NotificationListener extends NotificationListenerService {

    /**
     * 发送状态广播
     */
    public final void sendStateBroadcast(boolean created) {
        Intent intent = new Intent(created ? "NotificationCreate" : "NotificationDestroy");
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * 发送通知广播
     */
    public final void sendNotificationBroadcast(boolean posted, String packageName, String title, String text) {
        Intent intent = new Intent(posted ? "NotificationPosted" : "NotificationRemoved");
        NotificationInfo info = new NotificationInfo();
        info.setPackageName(packageName);
        info.setTitle(title);
        info.setText(text);
        // Fields that could not be read stay null in the info, and the broadcast is still sent.
        intent.putExtra("Notification", info);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * 解析状态栏通知并发送通知广播
     */
    public final void handleStatusNotification(StatusBarNotification notification, boolean posted) {
        // Every level is null-checked, so a null notification, a null Notification or null extras
        // still produce a broadcast with null title and text. In the first case the package name
        // is null as well.
        Notification source = notification != null ? notification.getNotification() : null;
        Bundle extras = source != null ? source.extras : null;
        String title = null;
        String text = null;
        if(extras != null) {
            // Objects.toString with a null default turns a possibly styled CharSequence into a
            // plain String and keeps a missing extra as null.
            title = Objects.toString(extras.getCharSequence(Notification.EXTRA_TITLE), null);
            text = Objects.toString(extras.getCharSequence(Notification.EXTRA_TEXT), null);
        }
        sendNotificationBroadcast(posted, notification != null ? notification.getPackageName() : null, title, text);
    }


    /**
     * 服务被创建
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.log(NotificationListener.class, "onCreate");
        // Announces that the listener service is running; onDestroy sends the matching destroy
        // broadcast.
        sendStateBroadcast(true);
    }

    /**
     * 服务被销毁
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.log(NotificationListener.class, "onDestroy");
        sendStateBroadcast(false);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        super.onNotificationPosted(notification);
        // The base call and the log line come before the notification is relayed as a posted
        // broadcast.
        LogUtil.log(NotificationListener.class, "onNotificationPosted " + (notification != null ? notification.getPackageName() : null) + " " + (notification != null && notification.getNotification() != null ? notification.getNotification().tickerText : null) + "  999999 "  + (notification != null ? notification.getNotification() : null) + " ");
        handleStatusNotification(notification, true);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        super.onNotificationRemoved(notification);
        // The removal is logged and then relayed with posted set to false, so it goes out as
        // "NotificationRemoved".
        LogUtil.log(NotificationListener.class, "onNotificationRemoved " + (notification != null ? notification.getPackageName() : null) + " " + (notification != null && notification.getNotification() != null ? notification.getNotification().tickerText : null) + " " + (notification != null ? notification.getPackageName() : null) + " ");
        handleStatusNotification(notification, false);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }
}
