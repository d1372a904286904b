/*
 * Stand-in for Flutter's MethodChannel, which no registry here serves. A call travels as the list
 * [method, arguments] in StandardMessageCodec; a success is answered as [result], an error as
 * [code, message, details], and notImplemented (or no handler) as null.
 */
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.List;

public class MethodChannel {

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        StandardMessageCodec codec = StandardMessageCodec.INSTANCE;
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            List<?> call = (List<?>) codec.decodeMessage(message);
            handler.onMethodCall(new MethodCall((String) call.get(0), call.get(1)), new Result() {
                @Override
                public void success(Object result) {
                    reply.reply(codec.encodeMessage(Arrays.asList(result)));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply.reply(codec.encodeMessage(Arrays.asList(errorCode, errorMessage, errorDetails)));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            });
        });
    }

    /**
     * Calls the handler on the other side of the channel, as Dart does.
     */
    public void invokeMethod(String method, Object arguments, Result callback) {
        StandardMessageCodec codec = StandardMessageCodec.INSTANCE;
        messenger.send(name, codec.encodeMessage(Arrays.asList(method, arguments)), reply -> {
            List<?> envelope = (List<?>) codec.decodeMessage(reply);
            if (envelope == null) {
                callback.notImplemented();
            } else if (envelope.size() == 1) {
                callback.success(envelope.get(0));
            } else {
                callback.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
