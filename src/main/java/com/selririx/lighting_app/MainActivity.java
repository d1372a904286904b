/*
 * Hosts the Flutter UI. When the engine is configured it registers the plugins and the Bluetooth
 * bridge, and it answers a single method-channel call that reports the device's HTTP proxy. On
 * creation it starts BackServer, in the foreground on Android O and later when the permissions
 * BackServer also checks are granted, and otherwise as a plain started service. The BlePlugin
 * created in configureFlutterEngine is kept in a field so onDestroy can call unregisterReceivers
 * on it.
 */
package com.selririx.lighting_app;

import bluetooth.BlePlugin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class MainActivity extends FlutterActivity {
    /**
     * 维护BlePlugin插件实例，保证在Activity销毁时，能够调用unregisterReceivers方法
     * */
    public BlePlugin plugin;

    /**
     * Flutter传递数据
     * Android传递数据
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // 注册生成的插件。
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // 注册蓝牙功能。
        plugin = new BlePlugin(this, flutterEngine);

        // 代理设置
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), channelName)
                .setMethodCallHandler((call, result) -> {
                    // channelName is an instance field initialised at construction, so it is set
                    // before this handler is registered even though it is declared further down.
                    if("getSystemProxy".equals(call.method)) {
                        try {
                            // Any exception from getSystemProxy is reported as a null result, the
                            // same value as having no proxy. This call never answers with an
                            // error.
                            result.success(getSystemProxy());
                        } catch (Exception ignore) {
                            result.success(null);
                        }
                    } else {
                        // Any other method name is answered as not implemented.
                        result.notImplemented();
                    }
                });
    }

    /**
     * 获取手机代理
     */
    public final Map getSystemProxy() {
        try {
            // 创建一个测试 URI（用于获取对应协议的代理）
            URI testUri = new URI("https://app.vendor.example");

            // 获取系统代理选择器
            ProxySelector selector = ProxySelector.getDefault();
            // getDefault can return null when no selector is installed, and then the method falls
            // through to null.
            if (selector != null) {
                // 选择代理
                List<Proxy> proxies = selector.select(testUri);
                if (proxies != null && !proxies.isEmpty()) {
                    for (Proxy proxy : proxies) {
                        // Proxy.NO_PROXY has type DIRECT and SOCKS proxies have their own type, so
                        // both are passed over.
                        if (proxy.type() == Proxy.Type.HTTP) {
                            // 提取代理地址和端口
                            SocketAddress address = proxy.address();
                            if (address instanceof InetSocketAddress) {
                                InetSocketAddress inetSocketAddress = (InetSocketAddress) address;
                                String hostName = inetSocketAddress.getHostName();
                                int port = inetSocketAddress.getPort();
                                // A null host or a port of 0 or less sends the loop on to the next
                                // proxy.
                                if (hostName != null && port > 0) {
                                    // Builds a read-only map that the method channel's standard
                                    // codec sends like any other Map.
                                    return MapsKt.mapOf(TuplesKt.to("host", hostName), TuplesKt.to("port", port));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { }
        return null; // 未设置代理
    }

    /**
     * 代理通道名称
     */
    public final String channelName = "com.selririx.lighting_app/proxy";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        // startForegroundService exists only from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each permission is checked only from the release that has it.
            if((Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE) == PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
                // This is the negation of the check in BackServer.showForegroundNotification.
                // FOREGROUND_SERVICE_CONNECTED_DEVICE must be granted on Android 14 and later,
                // BLUETOOTH_CONNECT on Android 12 and later, and only then does the service start
                // in the foreground. On Android 13, for example, only BLUETOOTH_CONNECT is
                // checked.
                startForegroundService(new Intent(this, BackServer.class));
                // Returning here keeps startService below from also being called.
                return;
            } else {
                // Both fallback branches build the same intent for startService below.
                intent = new Intent(this, BackServer.class);
            }
        } else {
            intent = new Intent(this, BackServer.class);
        }
        // Without the permissions that the release has, or below O, the service starts as a plain
        // background service.
        startService(intent);
    }

    /**
     * 实例回收
     */
    @Override
    public void onDestroy() {
        // The base destroy runs first, then the Bluetooth receivers are unregistered.
        super.onDestroy();
        // plugin stays null if configureFlutterEngine never ran for this activity.
        if(plugin!=null){
            plugin.unregisterReceivers();
        }
    }
}
