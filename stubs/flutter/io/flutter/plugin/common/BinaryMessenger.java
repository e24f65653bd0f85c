// Stand-in for the Flutter engine's messenger (the engine is a host program, not rebuilt here).
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Carries messages between the plugin and whoever plays Dart, by channel name. Arguments pass as
 * the Java objects of Flutter's standard codec: Integer, Long, Double, Boolean, String, Map, List.
 */
public class BinaryMessenger {

    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    final BiConsumer<String, MethodCall> dart;

    /** dart hears each invokeMethod call with its channel's name. */
    public BinaryMessenger(BiConsumer<String, MethodCall> dart) {
        this.dart = dart;
    }

    /** A call from Dart: handed to the channel's handler, which answers through result. */
    public void send(String channel, String method, Object arguments, MethodChannel.Result result) {
        // A channel with no handler throws NullPointerException here, where the real engine
        // answers Dart with an empty reply that surfaces as MissingPluginException.
        methodHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
    }

    /** Dart listens on an event channel: its events arrive at sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        streamHandlers.get(channel).onListen(arguments, sink);
    }
}
