// Stand-in for the Flutter engine's platform view registry (the engine is a host program, not rebuilt here).
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

/** The platform view factories of an engine, by view type. */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    /** False when the type has a factory already. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** The engine's side: the factory that builds views of this type, or null. */
    public PlatformViewFactory getFactory(String viewTypeId) {
        // The public registry has no getFactory, because the engine looks factories up internally.
        return factories.get(viewTypeId);
    }
}
