/*
 * Robolectric tests of the app's start and shutdown as seen through Dart: which permissions make
 * BackServer start and run in the foreground, that the Pigeon and proxy channels answer, and that
 * destroying the activity stops broadcast events and detaches the BLE host API while the local
 * host API keeps answering. ForegroundStarts, installed for the whole class by @Config, keeps
 * startForegroundService intents in a static list that setUp clears before each test, so a test
 * can tell a foreground start from a plain one.
 */
package com.selririx.lighting_app;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import util.LogUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ForegroundStarts.class)
public class MainActivityTest {

    /** Records the intents given to startForegroundService, which Robolectric treats as startService. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ForegroundStarts extends ShadowContextImpl {
        /**
         * Static because Robolectric creates the shadow itself; the list outlives each test, hence
         * the clear in setUp.
         */
        static final List<Intent> intents = new ArrayList<>();

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent service) {
            intents.add(service);
            // Calling super keeps Robolectric's own record, so getNextStartedService still sees
            // the intent.
            return super.startForegroundService(service);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ForegroundStarts.intents.clear();
    }

    private void grantBoth() {
        // A foreground start needs both; other tests grant only one of them to reach the plain
        // path.
        shadowOf(app).grantPermissions(FOREGROUND_SERVICE_CONNECTED_DEVICE, BLUETOOTH_CONNECT);
    }

    @Test
    public void startSilencesLogsRegistersChannelsAndStartsBackServerInForeground() {
        grantBoth();
        Dart dart = new Dart();
        LogUtil.log(MainActivityTest.class, "silenced");
        // Once the activity has started, LogUtil is expected to drop messages, so nothing appears
        // under this tag.
        assertTrue(ShadowLog.getLogsForTag("MainActivityTest").isEmpty());
        assertNotNull(dart.local("getNativeTimeZone"));
        // Non-null answers show that both the local and the BLE host APIs are registered; an
        // unregistered channel gets a null reply, which Dart.call cannot unwrap.
        assertNotNull(dart.ble("isBluetoothOpen", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackServer.class.getName(), started.getComponent().getClassName());
        // Intent does not override equals, so this requires the very same intent to be the one and
        // only foreground start.
        assertEquals(List.of(started), ForegroundStarts.intents);
    }

    @Test
    public void startWithoutBothPermissionsStartsBackServerPlainly() {
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT);
        new Dart();
        assertEquals(BackServer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(ForegroundStarts.intents.isEmpty());
    }

    @Test
    public void backServerGoesForegroundWithBothPermissions() {
        grantBoth();
        // create() runs onCreate only, so the foreground notification checked below must come from
        // onCreate.
        BackServer server = Robolectric.buildService(BackServer.class).create().get();
        Notification notification = shadowOf(server).getLastForegroundNotification();
        assertEquals(server.notificationId, shadowOf(server).getLastForegroundNotificationId());
        assertEquals("lighting", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                app.getSystemService(NotificationManager.class).getNotificationChannel("lighting").getImportance());
        assertTrue(server.onBind(new Intent()) instanceof BackServer.LocalBinder);
        // A null intent, as the system passes when it restarts a sticky service, must still be
        // accepted.
        assertEquals(Service.START_STICKY, server.onStartCommand(null, 0, 1));
    }

    @Test
    public void backServerStaysInBackgroundWithoutBothPermissions() {
        shadowOf(app).grantPermissions(FOREGROUND_SERVICE_CONNECTED_DEVICE);
        BackServer server = Robolectric.buildService(BackServer.class).create().get();
        // Without BLUETOOTH_CONNECT, the foreground-service permission alone posts no foreground
        // notification.
        assertNull(shadowOf(server).getLastForegroundNotification());
    }

    @Test
    public void onAndroid13BackServerGoesForegroundWithoutTheAndroid14Permission() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field read at run time, so it is swapped through reflection and
        // restored in finally to keep later tests on the configured level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.TIRAMISU);
        try {
            shadowOf(app).grantPermissions(BLUETOOTH_CONNECT);
            new Dart();
            // On Android 13 BLUETOOTH_CONNECT alone gives a foreground start, since
            // FOREGROUND_SERVICE_CONNECTED_DEVICE only exists from Android 14.
            assertEquals(1, ForegroundStarts.intents.size());
            BackServer server = Robolectric.buildService(BackServer.class).create().get();
            assertNotNull(shadowOf(server).getLastForegroundNotification());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Answers the given proxies for every URI, so the test decides what the app's proxy lookup
     * sees.
     */
    private static ProxySelector selector(Proxy... proxies) {
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(proxies);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }

    /**
     * Turns each outcome into one value: the result, "error " and the code, or "notImplemented".
     * Reading answer.get(0) right after invokeMethod works only because the in-process messenger
     * replies before invokeMethod returns.
     */
    private static Object getSystemProxy(MethodChannel channel, String method) {
        List<Object> answer = new ArrayList<>();
        channel.invokeMethod(method, null, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer.add("error " + errorCode);
            }

            @Override
            public void notImplemented() {
                answer.add("notImplemented");
            }
        });
        return answer.get(0);
    }

    @Test
    public void proxyQueryAnswersTheFirstUsableHttpProxyOrNull() {
        MethodChannel channel = new MethodChannel(new Dart().messenger, "com.selririx.lighting_app/proxy");
        ProxySelector saved = ProxySelector.getDefault();
        try {
            ProxySelector.setDefault(selector(
                    new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("socks.lan", 1080)),
                    new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("zero.lan", 0)),
                    new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.lan", 3128))));
            // The SOCKS entry is skipped as not HTTP and the HTTP entry with port 0 as unusable,
            // so the third entry is answered as a host and port map.
            assertEquals(Map.of("host", "proxy.lan", "port", 3128), getSystemProxy(channel, "getSystemProxy"));
            ProxySelector.setDefault(selector(Proxy.NO_PROXY));
            // NO_PROXY is of type DIRECT, so no HTTP proxy remains and the answer is null.
            assertNull(getSystemProxy(channel, "getSystemProxy"));
        } finally {
            ProxySelector.setDefault(saved);
        }
        // Any other method name on the proxy channel is answered as not implemented.
        assertEquals("notImplemented", getSystemProxy(channel, "getProxy"));
    }

    @Test
    public void destroyDetachesTheBleHostApiAndUnregistersThePluginReceiver() {
        Dart dart = new Dart();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(1, dart.events("onTimeChanged").size());
        dart.controller.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // Still one: after destroy the broadcast no longer reaches Dart.
        assertEquals(1, dart.events("onTimeChanged").size());
        List<ByteBuffer> replies = new ArrayList<>();
        // Sent raw because the BLE handler is expected to be gone; the messenger then replies
        // null, which Dart.call could not unwrap.
        dart.messenger.send("dev.flutter.pigeon.lighting_app.HostEventApi.isBluetoothOpen", null, replies::add);
        assertEquals(Collections.singletonList(null), replies);
        assertNotNull(dart.local("getNativeTimeZone"));
    }
}
