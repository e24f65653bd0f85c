// Stand-in for the Flutter engine's platform view (the engine is a host program, not rebuilt here).
package io.flutter.plugin.platform;

import android.view.View;

/** An Android view that Flutter shows among its widgets. */
public interface PlatformView {
    View getView();

    void dispose();
}
