/*
 * Carries typed messages between the Android host and Flutter over binary message channels, in
 * both directions. Outgoing events (notification posted or removed, time change, time zone change
 * and notification-access change) go through PlatformEventApi. It sends each argument wrapped in a
 * one-element list and turns the reply into a success or error call on a Reply. Incoming requests
 * are served by registering a HostEventApi implementation with setUp, which installs one handler
 * per channel. Each handler replies with either a one-element result list or the three-entry error
 * list from wrapError. Both directions share the single PigeonCodec instance, which encodes the
 * message classes and NotificationType under their own type tags and leaves every other value to
 * the standard codec.
 */
package ble.bridge;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

/**
 * Communication between Flutter and Android
 */
public abstract class Pigeon {
    //region Reply
    /**
     * Reply from a Pigeon-generated flutter API call.
     */
    public interface Reply {
        /**
         * Successful communication.
         */
        void success();

        /**
         * Unsuccessful communication, carrying error information.
         *
         * @param error The error that occurred during communication.
         */
        void error(@NonNull Throwable error);
    }
    //endregion

    //region Flutter Error
    /**
     * Error class for passing custom error details to Flutter via a thrown PlatformException.
     */
    public static class FlutterError extends RuntimeException {
        /** The error code. */
        public final String code;
        /** The error details. Must be a datatype supported by the api codec. */
        public final Object details;

        /**
         * The message is kept as the RuntimeException message, so getMessage returns it. wrapError
         * reads code, message and details back in that order.
         */
        public FlutterError (@NonNull String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }
    //endregion

    //region Generic
    /**
     * Create an exception when a Flutter Channel is unavailable.
     *
     * @param channelName Name of the Channel which threw the exception.
     * @return Exception to be thrown.
     */
    @NonNull
    public static FlutterError channelError(@NonNull String channelName) {
        // Built when a reply to an outgoing call is not a List, for instance a null reply. The
        // code is always "channel-error", and the channel name is embedded in the message text.
        return new FlutterError(
                "channel-error",
                "Unable to establish connection on channel: " + channelName + ".",
                "");
    }

    /**
     * Helper that transfers error details from a RuntimeException, to be sent to Flutter.
     *
     * If the exception was a {@link FlutterError}, its code and details will be used.
     *
     * @param exception Any runtime exception.
     * @return ArrayList containing details about the exception.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public static ArrayList<Object> wrapError(@NonNull Throwable exception) {
        // The result always has three entries, which the reply handlers on this side read as an
        // error because there is more than one entry. A FlutterError keeps its own code, message
        // and details. Any other Throwable yields its toString as the code, its simple class name
        // as the message, and its cause plus the full stack trace as details. For example, new
        // IllegalStateException("x") gives ["java.lang.IllegalStateException: x",
        // "IllegalStateException", "Cause: null, Stacktrace: ..."].
        ArrayList<Object> errorList = new ArrayList<Object>(3);
        if (exception instanceof FlutterError) {
            FlutterError error = (FlutterError) exception;
            errorList.add(error.code);
            errorList.add(error.getMessage());
            errorList.add(error.details);
        } else {
            errorList.add(exception.toString());
            errorList.add(exception.getClass().getSimpleName());
            errorList.add("Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
        }
        return errorList;
    }
    //endregion

    /** Enum of possible notification types */
    public enum NotificationType {
        /**
         * Each index equals the constant's declaration position (OTHER is 0, LINK is 17).
         * PigeonCodec relies on this because it writes index but reads the value back with
         * values()[index]. Reordering or inserting a constant without keeping the two in step
         * would decode to a different type.
         */
        OTHER(0),
        CALL(1),
        SMS(2),
        QQ(3),
        WECHAT(4),
        NEWS(5),
        SKYPE(6),
        WHATSAPP(7),
        FACEBOOK(8),
        LINE(9),
        TWITTER(10),
        VIBER(11),
        SNAPCHAT(12),
        INSTAGRAM(13),
        OUTLOOK(14),
        EMAIL(15),
        GMAIL(16),
        LINK(17);

        /**
         * Number put on the wire for this type under the codec's tag 132.
         */
        public final int index;
        private NotificationType(final int index) {
            this.index = index;
        }
    }

    /** Generated class from Pigeon that represents data sent in messages. */
    public static final class BoolMessage {
        /**
         * A single Boolean wrapped so it travels as its own codec type. It may be null, and
         * nothing here checks it.
         */
        public Boolean enabled;

        public void setEnabled(Boolean setterArg) {
            this.enabled = setterArg;
        }

        /**
         * Encodes as a one-element list. fromList reads index 0, so the two must stay in step.
         */
        @NonNull
        public ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<Object>(1);
            toListResult.add(enabled);
            return toListResult;
        }
        /**
         * Casts the first entry to Boolean. An entry of another type throws ClassCastException,
         * and an empty list throws IndexOutOfBoundsException.
         */
        public static BoolMessage fromList(@NonNull ArrayList<Object> list) {
            BoolMessage pigeonResult = new BoolMessage();
            Object enabled = list.get(0);
            pigeonResult.setEnabled((Boolean)enabled);
            return pigeonResult;
        }
    }
    /** Generated class from Pigeon that represents data sent in messages. */
    public static final class TimeZoneMessage {
        /**
         * Time zone text returned by HostEventApi.getNativeTimeZone or passed to
         * sendTimeZoneChanged. Its format is not checked anywhere here.
         */
        public String timeZone;

        public void setTimeZone(String setterArg) {
            this.timeZone = setterArg;
        }

        @NonNull
        public ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<Object>(1);
            toListResult.add(timeZone);
            return toListResult;
        }
        /**
         * Mirrors toList by reading index 0 as a String.
         */
        public static TimeZoneMessage fromList(@NonNull ArrayList<Object> list) {
            TimeZoneMessage pigeonResult = new TimeZoneMessage();
            Object timeZone = list.get(0);
            pigeonResult.setTimeZone((String)timeZone);
            return pigeonResult;
        }
    }
    /** Generated class from Pigeon that represents data sent in messages. */
    public static final class NotificationEvent {
        /**
         * On the wire this field is nested inside the list and encoded separately under the
         * NotificationType tag.
         */
        public NotificationType type;

        public void setType(NotificationType setterArg) {
            this.type = setterArg;
        }

        public String title;

        public void setTitle(String setterArg) {
            this.title = setterArg;
        }

        public String text;

        public void setText(String setterArg) {
            this.text = setterArg;
        }

        /**
         * The order type, title, text is the wire order. fromList reads indices 0, 1 and 2 in the
         * same order.
         */
        @NonNull
        public ArrayList<Object> toList() {
            ArrayList<Object> toListResult = new ArrayList<Object>(3);
            toListResult.add(type);
            toListResult.add(title);
            toListResult.add(text);
            return toListResult;
        }
        /**
         * The type entry arrives already decoded to a NotificationType, because the codec reads it
         * as a nested tagged value. A raw Integer in that slot would fail the cast.
         */
        public static NotificationEvent fromList(@NonNull ArrayList<Object> list) {
            NotificationEvent pigeonResult = new NotificationEvent();
            Object type = list.get(0);
            pigeonResult.setType((NotificationType)type);
            Object title = list.get(1);
            pigeonResult.setTitle((String)title);
            Object text = list.get(2);
            pigeonResult.setText((String)text);
            return pigeonResult;
        }
    }
    /**
     * Extends StandardMessageCodec with tags 129 to 132 for the three message classes and
     * NotificationType. Every other value uses the standard encoding. Reader and writer must agree
     * on the tag for each type.
     */
    public static class PigeonCodec extends StandardMessageCodec {
        /**
         * One shared instance with no state, returned by both getCodec methods.
         */
        public static final PigeonCodec INSTANCE = new PigeonCodec();

        @Override
        public Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
            // The casts to byte are needed because tags above 127 arrive as negative bytes. For
            // example, 129 becomes -127, which matches the int 129 written by stream.write because
            // only its low eight bits are written.
            switch (type) {
                case (byte)129:
                    // The payload after a tag is a nested value, namely the list produced by
                    // toList, which fromList turns back into the object.
                    return TimeZoneMessage.fromList((ArrayList<Object>) readValue(buffer));
                case (byte)130:
                    return BoolMessage.fromList((ArrayList<Object>) readValue(buffer));
                case (byte)131:
                    return NotificationEvent.fromList((ArrayList<Object>) readValue(buffer));
                case (byte)132: {
                    Object value = readValue(buffer);
                    // A null payload gives null. Otherwise the Integer is used as an ordinal, so
                    // 16 yields values()[16], which is GMAIL. A number outside 0 to 17 throws
                    // ArrayIndexOutOfBoundsException.
                    return value == null ? null : NotificationType.values()[((Integer) value).intValue()];
                }
                default:
                    return super.readValueOfType(type, buffer);
            }
        }
        @Override
        public void writeValue(ByteArrayOutputStream stream, Object value) {
            // Writes one tag byte and then recursively writes the toList form, so nested fields
            // such as NotificationEvent.type get their own tag. The checks run in order, and
            // anything that matches none of them, including null, falls through to the standard
            // codec.
            if (value instanceof TimeZoneMessage) {
                stream.write(129);
                writeValue(stream, ((TimeZoneMessage) value).toList());
            } else 
            if (value instanceof BoolMessage) {
                stream.write(130);
                writeValue(stream, ((BoolMessage) value).toList());
            } else 
            if (value instanceof NotificationEvent) {
                stream.write(131);
                writeValue(stream, ((NotificationEvent) value).toList());
            } else 
            if (value instanceof NotificationType) {
                stream.write(132);
                // Writes the enum's index, which readValueOfType maps back through values().
                writeValue(stream, value == null ? null : ((NotificationType) value).index);
            } else 
{
                super.writeValue(stream, value);
            }
        }
    }


    /** Generated class from Pigeon that represents Flutter messages that can be called from Java.*/
    public static class PlatformEventApi {
        /**
         * Both fields are fixed at construction and reused by every send. Each send builds a new
         * channel on this messenger.
         */
        public final @NonNull BinaryMessenger binaryMessenger;
        public final @NonNull String messageChannelSuffix;

        /**
         * Uses no suffix, so the plain channel names apply.
         */
        public PlatformEventApi(@NonNull BinaryMessenger argBinaryMessenger){
            this(argBinaryMessenger, "");
        }
        public PlatformEventApi(@NonNull BinaryMessenger argBinaryMessenger, @NonNull String messageChannelSuffix) {
            this.binaryMessenger = argBinaryMessenger;
            // A non-empty suffix is appended with a leading dot, so suffix "a" turns a name ending
            // in "onTimeChanged" into one ending in "onTimeChanged.a". An empty suffix leaves the
            // names unchanged.
            this.messageChannelSuffix = messageChannelSuffix.isEmpty() ? "" : "." + messageChannelSuffix;
        }
        /** 通知发生变化 */
        public void sendNotificationPosted(@NonNull NotificationEvent eventArg, @NonNull Reply callback) {
            // Each send creates a fresh BasicMessageChannel for its name and the shared codec. No
            // channel object is kept between calls.
            String channelName = "dev.flutter.pigeon.lighting_app.LocalPlatformEventApi.onNotificationPosted" + messageChannelSuffix;
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
            // The event goes as a one-element argument list. The reply arrives asynchronously and
            // reaches the callback through handlePostedReply.
            channel.send(new ArrayList<Object>(Collections.singletonList(eventArg)), channelReply -> handlePostedReply(callback, channelName, channelReply));
        }
        public void sendNotificationRemoved(@NonNull NotificationEvent eventArg, @NonNull Reply callback) {
            String channelName = "dev.flutter.pigeon.lighting_app.LocalPlatformEventApi.onNotificationRemoved" + messageChannelSuffix;
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
            channel.send(new ArrayList<Object>(Collections.singletonList(eventArg)), channelReply -> handleRemovedReply(callback, channelName, channelReply));
        }
        /** 时间发生变化 */
        public void sendTimeChanged(@NonNull Reply callback) {
            String channelName = "dev.flutter.pigeon.lighting_app.LocalPlatformEventApi.onTimeChanged" + messageChannelSuffix;
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
            // This event has no argument, so null is sent instead of a list.
            channel.send(null, channelReply -> handleTimeChangedReply(callback, channelName, channelReply));
        }
        public void sendTimeZoneChanged(@NonNull TimeZoneMessage timeZoneArg, @NonNull Reply callback) {
            String channelName = "dev.flutter.pigeon.lighting_app.LocalPlatformEventApi.onTimeZoneChanged" + messageChannelSuffix;
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
            channel.send(new ArrayList<Object>(Collections.singletonList(timeZoneArg)), channelReply -> handleTimeZoneReply(callback, channelName, channelReply));
        }
        /** 通知权限发生变化 */
        public void sendEnableChanged(@NonNull BoolMessage enableArg, @NonNull Reply callback) {
            String channelName = "dev.flutter.pigeon.lighting_app.LocalPlatformEventApi.onNotificationEnableChanged" + messageChannelSuffix;
            BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
            channel.send(new ArrayList<Object>(Collections.singletonList(enableArg)), channelReply -> handleEnableChangedReply(callback, channelName, channelReply));
        }

        /** Codec used by PlatformEventApi. */
        public static @NonNull MessageCodec<Object> getCodec() {
            // Same codec as HostEventApi, so both directions encode the message classes
            // identically.
            return PigeonCodec.INSTANCE;
        }
        /**
         * A List with at most one entry counts as success; for example, an empty list or [null]
         * calls callback.success. A List with more entries is read as code, message and details
         * strings and is passed on as a FlutterError. Anything else, such as null, becomes
         * channelError(channelName).
         */
        public static void handlePostedReply(@NonNull Reply callback, @NonNull String channelName, Object message) {
            FlutterError error;
            if (message instanceof List) {
                List<Object> wrapped = (List<Object>)message;
                // An error reply carries three entries, while a successful reply to these calls,
                // which return nothing, carries at most one.
                if (wrapped.size() > 1) {
                    error = new FlutterError((String) wrapped.get(0), (String) wrapped.get(1), (String) wrapped.get(2));
                } else {
                    callback.success();
                    return;
                }
            } else {
                error = channelError(channelName);
            }
            callback.error(error);
        }
        /**
         * Same decoding as handlePostedReply, applied to the onNotificationRemoved reply.
         */
        public static void handleRemovedReply(@NonNull Reply callback, @NonNull String channelName, Object message) {
            FlutterError error;
            if (message instanceof List) {
                List<Object> wrapped = (List<Object>)message;
                if (wrapped.size() > 1) {
                    error = new FlutterError((String) wrapped.get(0), (String) wrapped.get(1), (String) wrapped.get(2));
                } else {
                    callback.success();
                    return;
                }
            } else {
                error = channelError(channelName);
            }
            callback.error(error);
        }
        /**
         * Same decoding as handlePostedReply, applied to the onTimeChanged reply.
         */
        public static void handleTimeChangedReply(@NonNull Reply callback, @NonNull String channelName, Object message) {
            FlutterError error;
            if (message instanceof List) {
                List<Object> wrapped = (List<Object>)message;
                if (wrapped.size() > 1) {
                    error = new FlutterError((String) wrapped.get(0), (String) wrapped.get(1), (String) wrapped.get(2));
                } else {
                    callback.success();
                    return;
                }
            } else {
                error = channelError(channelName);
            }
            callback.error(error);
        }
        /**
         * Same decoding as handlePostedReply, applied to the onTimeZoneChanged reply.
         */
        public static void handleTimeZoneReply(@NonNull Reply callback, @NonNull String channelName, Object message) {
            FlutterError error;
            if (message instanceof List) {
                List<Object> wrapped = (List<Object>)message;
                if (wrapped.size() > 1) {
                    error = new FlutterError((String) wrapped.get(0), (String) wrapped.get(1), (String) wrapped.get(2));
                } else {
                    callback.success();
                    return;
                }
            } else {
                error = channelError(channelName);
            }
            callback.error(error);
        }
        /**
         * Same decoding as handlePostedReply, applied to the onNotificationEnableChanged reply.
         */
        public static void handleEnableChangedReply(@NonNull Reply callback, @NonNull String channelName, Object message) {
            FlutterError error;
            if (message instanceof List) {
                List<Object> wrapped = (List<Object>)message;
                if (wrapped.size() > 1) {
                    error = new FlutterError((String) wrapped.get(0), (String) wrapped.get(1), (String) wrapped.get(2));
                } else {
                    callback.success();
                    return;
                }
            } else {
                error = channelError(channelName);
            }
            callback.error(error);
        }
    }
    /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
    public interface HostEventApi {

        /** Codec used by HostEventApi. */
        static @NonNull MessageCodec<Object> getCodec() {
            // Returns the same PigeonCodec instance as PlatformEventApi.getCodec.
            return PigeonCodec.INSTANCE;
        }

        /** Sets up an instance of `HostEventApi` to handle messages through the `binaryMessenger`. */
        static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable HostEventApi api) {
            // Registers without a suffix. Calling it again replaces the earlier handlers on the
            // same channels, and passing null removes them.
            setUpWithSuffix(binaryMessenger, "", api);
        }
        static void setUpWithSuffix(@NonNull BinaryMessenger binaryMessenger, @NonNull String messageChannelSuffix, @Nullable HostEventApi api) {
            // Same suffix rule as PlatformEventApi: suffix "b" gives channel names ending in ".b".
            messageChannelSuffix = messageChannelSuffix.isEmpty() ? "" : "." + messageChannelSuffix;
            {
                // Each block binds one host method to its own channel. The five blocks differ only
                // in the channel name and the api method they call.
                BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.lighting_app.LocalHostEventApi.getNativeTimeZone" + messageChannelSuffix, getCodec());
                if (api != null) {
                    // The incoming message is ignored, since none of the host methods take
                    // arguments.
                    channel.setMessageHandler((message, reply) -> {
                        ArrayList<Object> wrapped = new ArrayList<Object>();
                        try {
                            TimeZoneMessage output = api.getNativeTimeZone();
                            // On success the reply is a one-element list holding the result.
                            wrapped.add(0, output);
                        }
                        catch (Throwable exception) {
                            // Any Throwable, including an Error, is caught and turned into the
                            // three-entry error list. An exception from the implementation
                            // therefore goes back as an error reply instead of leaving the
                            // handler.
                            wrapped = wrapError(exception);
                        }
                        // Replies once per message, whether the call succeeded or failed.
                        reply.reply(wrapped);
                    });
                } else {
                    // With a null api the handler is removed, so this channel no longer has a
                    // handler on the host side.
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.lighting_app.LocalHostEventApi.enableNotificationAccessibility" + messageChannelSuffix, getCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        ArrayList<Object> wrapped = new ArrayList<Object>();
                        try {
                            BoolMessage output = api.enableNotificationAccessibility();
                            wrapped.add(0, output);
                        }
                        catch (Throwable exception) {
                            wrapped = wrapError(exception);
                        }
                        reply.reply(wrapped);
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.lighting_app.LocalHostEventApi.requestIgnoreBatteryOptimizations" + messageChannelSuffix, getCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        ArrayList<Object> wrapped = new ArrayList<Object>();
                        try {
                            BoolMessage output = api.requestIgnoreBatteryOptimizations();
                            wrapped.add(0, output);
                        }
                        catch (Throwable exception) {
                            wrapped = wrapError(exception);
                        }
                        reply.reply(wrapped);
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.lighting_app.LocalHostEventApi.isNotificationAccessibilityEnabled" + messageChannelSuffix, getCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        ArrayList<Object> wrapped = new ArrayList<Object>();
                        try {
                            BoolMessage output = api.isNotificationAccessibilityEnabled();
                            wrapped.add(0, output);
                        }
                        catch (Throwable exception) {
                            wrapped = wrapError(exception);
                        }
                        reply.reply(wrapped);
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.lighting_app.LocalHostEventApi.isIgnoringBatteryOptimizations" + messageChannelSuffix, getCodec());
                if (api != null) {
                    channel.setMessageHandler((message, reply) -> {
                        ArrayList<Object> wrapped = new ArrayList<Object>();
                        try {
                            BoolMessage output = api.isIgnoringBatteryOptimizations();
                            wrapped.add(0, output);
                        }
                        catch (Throwable exception) {
                            wrapped = wrapError(exception);
                        }
                        reply.reply(wrapped);
                    });
                } else {
                    channel.setMessageHandler(null);
                }
            }
        }
        /** 获取本地时区 */
        @NonNull TimeZoneMessage getNativeTimeZone();
        /** 启用通知权限 */
        @NonNull BoolMessage enableNotificationAccessibility();
        /** 请求忽略电池优化 */
        @NonNull BoolMessage requestIgnoreBatteryOptimizations();
        /** 通知权限 */
        @NonNull BoolMessage isNotificationAccessibilityEnabled();
        /** 忽略电池优化 */
        @NonNull BoolMessage isIgnoringBatteryOptimizations();
    }
}
