package com.selririx.lighting_app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import ble.bridge.BleMessages;
import ble.bridge.Pigeon;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the Dart side of the started app: records what the app sends on the event channels and
 * calls its host APIs, all through the engine's messenger.
 */
public final class Dart {
    private static final String PREFIX = "dev.flutter.pigeon.lighting_app.";

    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    private final List<Object[]> events = new ArrayList<>();

    public Dart() {
        listen("LocalPlatformEventApi.", Pigeon.PlatformEventApi.getCodec(), "onNotificationPosted",
                "onNotificationRemoved", "onTimeChanged", "onTimeZoneChanged", "onNotificationEnableChanged");
        listen("PlatformEventApi.", BleMessages.PlatformEventApi.getCodec(), "onScanBegin", "onScanOver",
                "onScanDeviceFound", "onDeviceConnected", "onServicesDiscovered", "onMtuChanged", "onBleDataRead",
                "onBleDataReceiver", "onBluetoothAdapterState");
    }

    private void listen(String api, MessageCodec<Object> codec, String... names) {
        for (String name : names) {
            new BasicMessageChannel<>(messenger, PREFIX + api + name, codec).setMessageHandler((message, reply) -> {
                events.add(new Object[] {name, message == null ? null : ((List<?>) message).get(0)});
                reply.reply(new ArrayList<>());
            });
        }
    }

    /**
     * What the app sent on the named event channel so far, after the main looper ran; a null
     * stands for an event without an argument.
     */
    public List<Object> events(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> found = new ArrayList<>();
        for (Object[] event : events) {
            if (event[0].equals(name)) {
                found.add(event[1]);
            }
        }
        return found;
    }

    /** Calls a method of LocalHostEventApi (Pigeon) and answers its output. */
    public Object local(String method) {
        return call(PREFIX + "LocalHostEventApi." + method, null, Pigeon.HostEventApi.getCodec());
    }

    /** Calls a method of BleMessages' HostEventApi and answers its output. */
    public Object ble(String method, Object arg) {
        return call(PREFIX + "HostEventApi." + method, arg == null ? null : List.of(arg), BleMessages.HostEventApi.getCodec());
    }

    private Object call(String channel, Object message, MessageCodec<Object> codec) {
        List<Object> reply = new ArrayList<>();
        new BasicMessageChannel<>(messenger, channel, codec).send(message, reply::add);
        List<?> wrapped = (List<?>) reply.get(0);
        if (wrapped.size() > 1) {
            throw new AssertionError("error reply " + wrapped);
        }
        return wrapped.get(0);
    }
}
