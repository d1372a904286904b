/*
 * Robolectric tests that feed notifications straight into NotificationListener and read them back
 * as NotificationEvent payloads on Dart's event channels. The Dart field is built before the
 * service, so its channel listeners already exist when onCreate runs and the creation's enable
 * event is recorded.
 */
package com.selririx.lighting_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;

import java.util.ArrayList;
import java.util.List;

import ble.bridge.Pigeon.BoolMessage;
import ble.bridge.Pigeon.NotificationEvent;
import ble.bridge.Pigeon.NotificationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {

    private final Dart dart = new Dart();
    private final ServiceController<NotificationListener> controller =
            Robolectric.buildService(NotificationListener.class).create();
    private final NotificationListener listener = controller.get();

    /**
     * A null title drops the extras Bundle entirely, so the listener's handling of missing extras
     * can be checked; otherwise title and text go in as plain Strings.
     */
    private static StatusBarNotification notification(String packageName, String title, String text) {
        Notification notification = new Notification();
        if (title == null) {
            notification.extras = null;
        } else {
            notification.extras.putString(Notification.EXTRA_TITLE, title);
            notification.extras.putString(Notification.EXTRA_TEXT, text);
        }
        return new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, 0);
    }

    private List<String> posted() {
        List<String> found = new ArrayList<>();
        for (Object event : dart.events("onNotificationPosted")) {
            NotificationEvent posted = (NotificationEvent) event;
            // Flattens each event into "type title text" so whole sequences compare at once; null
            // fields print as null.
            found.add(posted.type + " " + posted.title + " " + posted.text);
        }
        return found;
    }

    @Test
    public void postedAndRemovedNotificationsReachDart() {
        listener.onNotificationPosted(notification("com.whatsapp", "Anna", "Lights on?"));
        listener.onNotificationRemoved(notification("com.whatsapp", "Anna", "Lights on?"));
        assertEquals(List.of("WHATSAPP Anna Lights on?"), posted());
        // The removed event is expected to carry the same type and title as the posted one.
        NotificationEvent removed = (NotificationEvent) dart.events("onNotificationRemoved").get(0);
        assertEquals(NotificationType.WHATSAPP, removed.type);
        assertEquals("Anna", removed.title);
        StatusBarNotification styled = notification("com.whatsapp", "", "");
        // Blank Strings are replaced by SpannableStrings under the same keys; Bundle.getString
        // gives null for such values, so the listener must read them as CharSequence and convert
        // them.
        styled.getNotification().extras.putCharSequence(Notification.EXTRA_TITLE, new SpannableString("Ben"));
        styled.getNotification().extras.putCharSequence(Notification.EXTRA_TEXT, new SpannableString("Dim?"));
        listener.onNotificationPosted(styled);
        assertEquals(List.of("WHATSAPP Anna Lights on?", "WHATSAPP Ben Dim?"), posted());
    }

    @Test
    public void typeComesFromThePackageAndMissingExtrasGiveNulls() {
        // A package name holding both email and news is expected to be NEWS, while one holding
        // only email is EMAIL.
        listener.onNotificationPosted(notification("com.example.emailnews", "a", "b"));
        listener.onNotificationPosted(notification("com.example.email", "a", "b"));
        // An unknown package gives OTHER, and missing extras give null title and text rather than
        // an exception.
        listener.onNotificationPosted(notification("org.example.unknown", null, null));
        assertEquals(List.of("NEWS a b", "EMAIL a b", "OTHER null null"), posted());
    }

    @Test
    public void listenerCreationAndDestructionReachDart() {
        // destroy runs onDestroy after the onCreate done at field set-up, so exactly two changes
        // arrive: true from creation, then false.
        controller.destroy();
        List<Object> changes = dart.events("onNotificationEnableChanged");
        assertEquals(2, changes.size());
        assertEquals(true, ((BoolMessage) changes.get(0)).enabled);
        assertEquals(false, ((BoolMessage) changes.get(1)).enabled);
    }
}
