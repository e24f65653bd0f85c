// Stand-in for the Flutter engine's event channel (the engine is a host program, not rebuilt here).
package io.flutter.plugin.common;

/** A named stream of events from the plugin to Dart. */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.streamHandlers.put(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        /**
         * This stub never calls onCancel; the real engine calls it when Dart stops listening.
         */
        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);
    }
}
