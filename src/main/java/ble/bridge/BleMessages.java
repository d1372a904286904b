/*
 * Defines the Bluetooth LE traffic between Flutter and Android: five message classes, a codec that
 * tags them, a sender for events going to Dart, and a handler interface for calls coming from
 * Dart. Each message class flattens its fields into a list in a fixed order with toList and
 * rebuilds itself from that order with fromList. BleCodec writes a tag byte before that list so
 * the reader knows which class to rebuild. PlatformEventApi sends each event on its own channel
 * named after the event. HostEventApi.setUp registers one handler per method and turns the
 * handler's return value or exception into a reply list. Both sides encode with the shared
 * BleCodec.INSTANCE.
 */
package ble.bridge;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

/**
 * Bluetooth LE communication between Flutter and Android. Errors travel as in {@link Pigeon}.
 */
public abstract class BleMessages {
    //region Reply
    /**
     * Reply from a Pigeon-generated flutter API call; replies are read as Pigeon's.
     */
    public interface Reply extends Pigeon.Reply {
    }
    //endregion

    /**
     * Integers from Dart arrive as Integer when they fit 32 bits, else as Long.
     */
    private static Long toLong(Object value) {
        // A null stays null, and any other value must be a Number: Integer 5 and Long 5 both give
        // 5L, and a String throws ClassCastException.
        return value == null ? null : ((Number) value).longValue();
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static final class BleData {
        /**
         * Carries the service UUID.
         */
        public String deviceAddress;

        public void setDeviceAddress(String setterArg) {
            this.deviceAddress = setterArg;
        }

        public String characteristicUuid;

        public void setCharacteristicUuid(String setterArg) {
            this.characteristicUuid = setterArg;
        }

        public byte[] data;

        public void setData(byte[] setterArg) {
            this.data = setterArg;
        }

        public Boolean enabled;

        public void setEnabled(Boolean setterArg) {
            this.enabled = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            // The order deviceAddress, characteristicUuid, data, enabled is the wire layout.
            // fromList reads the same indexes, so reordering only one side swaps fields.
            ArrayList<Object> toListResult = new ArrayList<Object>(4);
            toListResult.add(deviceAddress);
            toListResult.add(characteristicUuid);
            toListResult.add(data);
            toListResult.add(enabled);
            return toListResult;
        }

        /**
         * Needs at least four elements: a shorter list throws IndexOutOfBoundsException, and an
         * element of the wrong type throws ClassCastException. data is cast straight to byte[].
         */
        public static BleData fromList(@NonNull ArrayList<Object> list) {
            BleData pigeonResult = new BleData();
            pigeonResult.setDeviceAddress((String) list.get(0));
            pigeonResult.setCharacteristicUuid((String) list.get(1));
            pigeonResult.setData((byte[]) list.get(2));
            pigeonResult.setEnabled((Boolean) list.get(3));
            return pigeonResult;
        }
    }
    /** Generated class from Pigeon that represents data sent in messages. */
    public static final class BluetoothState {
        public Boolean enabled;

        public void setEnabled(Boolean setterArg) {
            this.enabled = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            // The list holds one element, so enabled sits at index 0 for fromList.
            ArrayList<Object> toListResult = new ArrayList<Object>(1);
            toListResult.add(enabled);
            return toListResult;
        }

        public static BluetoothState fromList(@NonNull ArrayList<Object> list) {
            BluetoothState pigeonResult = new BluetoothState();
            // A null enabled passes through as null. It is not read as false.
            pigeonResult.setEnabled((Boolean) list.get(0));
            return pigeonResult;
        }
    }
    /** Generated class from Pigeon that represents data sent in messages. */
    public static final class DeviceInfo {
        public String deviceAddress;

        public void setDeviceAddress(String setterArg) {
            this.deviceAddress = setterArg;
        }

        public String deviceName;

        public void setDeviceName(String setterArg) {
            this.deviceName = setterArg;
        }

        public Long rssi;

        public void setRssi(Long setterArg) {
            this.rssi = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            // deviceAddress, deviceName, rssi, in the order fromList reads them back.
            ArrayList<Object> toListResult = new ArrayList<Object>(3);
            toListResult.add(deviceAddress);
            toListResult.add(deviceName);
            toListResult.add(rssi);
            return toListResult;
        }

        public static DeviceInfo fromList(@NonNull ArrayList<Object> list) {
            DeviceInfo pigeonResult = new DeviceInfo();
            pigeonResult.setDeviceAddress((String) list.get(0));
            pigeonResult.setDeviceName((String) list.get(1));
            // rssi goes through toLong because a small value such as -40 arrives as Integer, which
            // a direct cast to Long would reject.
            pigeonResult.setRssi(toLong(list.get(2)));
            return pigeonResult;
        }
    }
    /** Generated class from Pigeon that represents data sent in messages. */
    public static final class MtuState {
        public Boolean connected;

        public void setConnected(Boolean setterArg) {
            this.connected = setterArg;
        }

        public Long mtu;

        public void setMtu(Long setterArg) {
            this.mtu = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            // connected at index 0 and mtu at index 1, matching fromList.
            ArrayList<Object> toListResult = new ArrayList<Object>(2);
            toListResult.add(connected);
            toListResult.add(mtu);
            return toListResult;
        }

        public static MtuState fromList(@NonNull ArrayList<Object> list) {
            MtuState pigeonResult = new MtuState();
            pigeonResult.setConnected((Boolean) list.get(0));
            // An mtu such as 247 arrives as Integer, and toLong widens it to 247L.
            pigeonResult.setMtu(toLong(list.get(1)));
            return pigeonResult;
        }
    }
    /** Generated class from Pigeon that represents data sent in messages. */
    public static final class ScanRequest {
        public String filterName;

        public void setFilterName(String setterArg) {
            this.filterName = setterArg;
        }

        public Boolean allowDuplicates;

        public void setAllowDuplicates(Boolean setterArg) {
            this.allowDuplicates = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            // filterName first, then allowDuplicates. Either may be null.
            ArrayList<Object> toListResult = new ArrayList<Object>(2);
            toListResult.add(filterName);
            toListResult.add(allowDuplicates);
            return toListResult;
        }

        public static ScanRequest fromList(@NonNull ArrayList<Object> list) {
            ScanRequest pigeonResult = new ScanRequest();
            // Missing values stay null here rather than taking a default. Any default is up to the
            // code that reads the request.
            pigeonResult.setFilterName((String) list.get(0));
            pigeonResult.setAllowDuplicates((Boolean) list.get(1));
            return pigeonResult;
        }
    }
    /**
     * Adds tags 129 to 133 for the five message classes; every other tag goes to
     * StandardMessageCodec.
     */
    public static class BleCodec extends StandardMessageCodec {
        /**
         * One shared instance serves PlatformEventApi and HostEventApi, so both encode the five
         * classes with the same tags.
         */
        public static final BleCodec INSTANCE = new BleCodec();

        @Override
        public Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
            // The tag arrives as a signed byte, so the cases compare against (byte)129 and up.
            // (byte)129 is -127. After the tag comes a nested list, which readValue decodes before
            // fromList rebuilds the object.
            switch (type) {
                case (byte)129:
                    return BleData.fromList((ArrayList<Object>) readValue(buffer));
                case (byte)130:
                    return BluetoothState.fromList((ArrayList<Object>) readValue(buffer));
                case (byte)131:
                    return DeviceInfo.fromList((ArrayList<Object>) readValue(buffer));
                case (byte)132:
                    return MtuState.fromList((ArrayList<Object>) readValue(buffer));
                case (byte)133:
                    return ScanRequest.fromList((ArrayList<Object>) readValue(buffer));
                default:
                    // Tags other than 129 to 133 fall through to the standard types, such as
                    // lists, strings, numbers and byte arrays.
                    return super.readValueOfType(type, buffer);
            }
        }
        @Override
        public void writeValue(ByteArrayOutputStream stream, Object value) {
            // The instanceof checks run before super.writeValue because StandardMessageCodec has
            // no encoding for these classes and rejects them.
            if (value instanceof BleData) {
                // stream.write keeps only the low byte of 129, which is the same value
                // readValueOfType matches as (byte)129.
                stream.write(129);
                // This recursive call passes the field list back through this method. The list
                // itself goes to the standard encoding, and any message object inside it would get
                // its own tag.
                writeValue(stream, ((BleData) value).toList());
            } else
            if (value instanceof BluetoothState) {
                stream.write(130);
                writeValue(stream, ((BluetoothState) value).toList());
            } else
            if (value instanceof DeviceInfo) {
                stream.write(131);
                writeValue(stream, ((DeviceInfo) value).toList());
            } else
            if (value instanceof MtuState) {
                stream.write(132);
                writeValue(stream, ((MtuState) value).toList());
            } else
            if (value instanceof ScanRequest) {
                stream.write(133);
                writeValue(stream, ((ScanRequest) value).toList());
            } else
{
                // Any value that is not one of the five classes uses the standard encoding
                // unchanged.
                super.writeValue(stream, value);
            }
        }
    }


    /** Generated class from Pigeon that represents Flutter messages that can be called from Java.*/
    public static class PlatformEventApi {
        /**
         * Sends Bluetooth events from Android to Flutter; each send reports back exactly once
         * through its Reply.
         */
        public final @NonNull BinaryMessenger binaryMessenger;

        /**
         * The messenger is kept and used for every send, one channel per event.
         */
        public PlatformEventApi(@NonNull BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }
        /** 开始扫描 */
        public void sendScanBegin(@NonNull Reply callback) {
            // Events without a payload send a null message rather than an empty list.
            send("onScanBegin", null, callback);
        }
        /** 扫描结束 */
        public void sendScanOver(@NonNull Reply callback) {
            send("onScanOver", null, callback);
        }
        /** 发现设备 */
        public void sendScanDeviceFound(@NonNull DeviceInfo deviceArg, @NonNull Reply callback) {
            // The DeviceInfo goes out as a one-element list that BleCodec writes with tag 131.
            send("onScanDeviceFound", deviceArg, callback);
        }
        /** 连接状态 */
        public void sendDeviceConnected(@NonNull BluetoothState stateArg, @NonNull Reply callback) {
            send("onDeviceConnected", stateArg, callback);
        }
        /** 服务发现 */
        public void sendServicesDiscovered(@NonNull BluetoothState stateArg, @NonNull Reply callback) {
            send("onServicesDiscovered", stateArg, callback);
        }
        public void sendMtuChanged(@NonNull MtuState mtuArg, @NonNull Reply callback) {
            send("onMtuChanged", mtuArg, callback);
        }
        /** 读取数据 */
        public void sendBleDataRead(@NonNull BleData dataArg, @NonNull Reply callback) {
            send("onBleDataRead", dataArg, callback);
        }
        /** 接收数据 */
        public void sendBleDataReceiver(@NonNull BleData dataArg, @NonNull Reply callback) {
            send("onBleDataReceiver", dataArg, callback);
        }
        /** 蓝牙开关状态 */
        public void sendBluetoothAdapterState(@NonNull BluetoothState stateArg, @NonNull Reply callback) {
            send("onBluetoothAdapterState", stateArg, callback);
        }

        /**
         * The argument travels as a one-element list; a method without one sends null.
         */
        private void send(@NonNull String method, @Nullable Object arg, @NonNull Reply callback) {
            // The channel name is the fixed prefix plus the event name, e.g.
            // "dev.flutter.pigeon.lighting_app.PlatformEventApi.onScanBegin". A renamed event goes
            // out on a different channel.
            String channelName = "dev.flutter.pigeon.lighting_app.PlatformEventApi." + method;
            // A channel is built for each send rather than kept in a field.
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
            // For sendMtuChanged the message is [mtuArg]. For sendScanOver it is null.
            ArrayList<Object> message = arg == null ? null : new ArrayList<Object>(Collections.singletonList(arg));
            // Decoding the reply from Dart and calling callback are left to
            // Pigeon.PlatformEventApi.handlePostedReply, which also receives the channel name.
            channel.send(message, channelReply -> Pigeon.PlatformEventApi.handlePostedReply(callback, channelName, channelReply));
        }

        /** Codec used by PlatformEventApi. */
        public static @NonNull MessageCodec<Object> getCodec() {
            // Returning the shared instance keeps the event tags identical to the ones
            // HostEventApi decodes.
            return BleCodec.INSTANCE;
        }
    }
    /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
    public interface HostEventApi {

        /** Codec used by HostEventApi. */
        static @NonNull MessageCodec<Object> getCodec() {
            // The same codec PlatformEventApi uses, so a BleData decoded here has the tag 129
            // layout that PlatformEventApi sends.
            return BleCodec.INSTANCE;
        }

        /**
         * Registers one handler per method; a null api clears them all. Methods without an
         * argument answer [null].
         */
        static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable HostEventApi api) {
            // Each lambda casts args.get(0) to the method's type. A null or empty argument list
            // throws inside call.apply, and the private setUp catches that and replies with an
            // error.
            setUp(binaryMessenger, "connDevice", api == null ? null : args -> api.connDevice((DeviceInfo) args.get(0)));
            // disConnDevice, closeConnDevice and isBluetoothOpen ignore args. Their BluetoothState
            // becomes the reply's only element.
            setUp(binaryMessenger, "disConnDevice", api == null ? null : args -> api.disConnDevice());
            setUp(binaryMessenger, "closeConnDevice", api == null ? null : args -> api.closeConnDevice());
            setUp(binaryMessenger, "isBluetoothOpen", api == null ? null : args -> api.isBluetoothOpen());
            // Methods returning void return null from the lambda, so their success reply is the
            // one-element list [null].
            setUp(binaryMessenger, "startDeviceScan", api == null ? null : args -> {
                api.startDeviceScan((ScanRequest) args.get(0));
                return null;
            });
            setUp(binaryMessenger, "stopDeviceScan", api == null ? null : args -> {
                api.stopDeviceScan();
                return null;
            });
            setUp(binaryMessenger, "registerCallbacks", api == null ? null : args -> {
                api.registerCallbacks();
                return null;
            });
            setUp(binaryMessenger, "requestScanUpdates", api == null ? null : args -> {
                api.requestScanUpdates();
                return null;
            });
            // requestMtu and the three characteristic calls each take one typed argument and
            // answer with a BluetoothState.
            setUp(binaryMessenger, "requestMtu", api == null ? null : args -> api.requestMtu((MtuState) args.get(0)));
            setUp(binaryMessenger, "setCharacteristicNotification", api == null ? null : args -> api.setCharacteristicNotification((BleData) args.get(0)));
            setUp(binaryMessenger, "readCharacteristic", api == null ? null : args -> api.readCharacteristic((BleData) args.get(0)));
            setUp(binaryMessenger, "writeBleDataToDevice", api == null ? null : args -> api.writeBleDataToDevice((BleData) args.get(0)));
        }

        /**
         * Success replies with the one-element list [output], and failure with Pigeon.wrapError's
         * three-element list.
         */
        private static void setUp(@NonNull BinaryMessenger binaryMessenger, @NonNull String method, @Nullable Function<List<Object>, Object> call) {
            // E.g. "dev.flutter.pigeon.lighting_app.HostEventApi.connDevice". The name must match
            // the one Dart sends on.
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.lighting_app.HostEventApi." + method, getCodec());
            // A null call unregisters the handler for that channel instead of registering one.
            if (call != null) {
                channel.setMessageHandler((message, reply) -> {
                    // The list starts empty, so add(0, output) gives [output]. A null output still
                    // takes the slot.
                    ArrayList<Object> wrapped = new ArrayList<Object>();
                    try {
                        wrapped.add(0, call.apply((List<Object>) message));
                    }
                    catch (Throwable exception) {
                        // The list is replaced, not added to, so a failing call replies with only
                        // Pigeon.wrapError's list.
                        wrapped = Pigeon.wrapError(exception);
                    }
                    // Each message gets one reply, on success and on failure alike.
                    reply.reply(wrapped);
                });
            } else {
                channel.setMessageHandler(null);
            }
        }
        /** 连接设备 */
        @NonNull BluetoothState connDevice(DeviceInfo deviceInfo);
        /** 断开连接 */
        @NonNull BluetoothState disConnDevice();
        /** 关闭连接 */
        @NonNull BluetoothState closeConnDevice();
        /** 蓝牙是否打开 */
        @NonNull BluetoothState isBluetoothOpen();
        /** 开始扫描 */
        void startDeviceScan(ScanRequest request);
        /** 停止扫描 */
        void stopDeviceScan();
        /**
         * Takes no argument and returns nothing, so Dart receives [null] once it has run.
         */
        void registerCallbacks();
        void requestScanUpdates();
        /**
         * The requested size is read from mtuState.mtu, and the reply is a BluetoothState like the
         * other connection calls.
         */
        @NonNull BluetoothState requestMtu(MtuState mtuState);
        /** 设置通知 */
        @NonNull BluetoothState setCharacteristicNotification(BleData bleData);
        /** 读取特征值 */
        @NonNull BluetoothState readCharacteristic(BleData bleData);
        /** 写入数据 */
        @NonNull BluetoothState writeBleDataToDevice(BleData bleData);
    }
}
