// Stand-in for the Flutter engine's plugin interface (the engine is a host program, not rebuilt here).
package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;

/** What the engine starts: each plugin is attached once the engine runs. */
public interface FlutterPlugin {

    /**
     * The real FlutterPlugin also declares onDetachedFromEngine; this stub leaves it out, so a
     * plugin is never detached.
     */
    void onAttachedToEngine(FlutterPluginBinding binding);

    /** What the engine hands a plugin. */
    class FlutterPluginBinding {
        private final BinaryMessenger binaryMessenger;
        private final PlatformViewRegistry platformViewRegistry;

        public FlutterPluginBinding(BinaryMessenger binaryMessenger, PlatformViewRegistry platformViewRegistry) {
            this.binaryMessenger = binaryMessenger;
            this.platformViewRegistry = platformViewRegistry;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }

        public PlatformViewRegistry getPlatformViewRegistry() {
            return platformViewRegistry;
        }
    }
}
