/*
 * Registers a factory under VIEW_TYPE when Flutter attaches the plugin, and that factory builds a
 * VdoPlayerPlatformView for each view Dart creates. Every view is given the engine's
 * BinaryMessenger, which is read once at attach time and shared by all views, together with its
 * own view id and its creation arguments as a map.
 */
package com.ralronia.flutter.vdoplayer;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * The plugin's start: Flutter attaches it to the engine, and it registers the factory that makes a
 * VdoPlayerPlatformView for each player view that Dart builds.
 */
public class VdoPlayerPlugin implements FlutterPlugin {

    /**
     * The view type Dart must name when it creates the view, and the key under which the test
     * looks up the factory in the registry.
     */
    public static final String VIEW_TYPE = "com.ralronia.flutter.vdoplayerview";

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        BinaryMessenger messenger = binding.getBinaryMessenger();
        binding.getPlatformViewRegistry().registerViewFactory(VIEW_TYPE, new PlatformViewFactory() {
            @Override
            @SuppressWarnings("unchecked")
            public PlatformView create(Context context, int viewId, Object args) {
                // The cast is unchecked. A null args passes through as null, while args that are
                // not a Map throw ClassCastException here.
                return new VdoPlayerPlatformView(context, viewId, messenger, (Map<String, Object>) args);
            }
        });
    }
}
