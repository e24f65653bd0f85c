// Stand-in for the Flutter engine's platform view factory (the engine is a host program, not rebuilt here).
package io.flutter.plugin.platform;

import android.content.Context;

/** Makes a platform view each time Dart builds one of its type. */
public abstract class PlatformViewFactory {
    /**
     * The real factory is built with a codec that decodes args; here args arrive as given.
     */
    public abstract PlatformView create(Context context, int viewId, Object args);
}
