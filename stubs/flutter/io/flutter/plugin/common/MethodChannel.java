// Stand-in for the Flutter engine's method channel (the engine is a host program, not rebuilt here).
package io.flutter.plugin.common;

/** A named channel of method calls both ways between the plugin and Dart. */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.methodHandlers.put(name, handler);
    }

    /** Calls a method on the Dart side of this channel. */
    public void invokeMethod(String method, Object arguments) {
        // Runs the dart callback at once, on the caller's thread and with raw objects, where the
        // engine encodes the call and delivers it asynchronously.
        messenger.dart.accept(name, new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The one answer to a call from Dart. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
