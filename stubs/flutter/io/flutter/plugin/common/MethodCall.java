// Stand-in for the Flutter engine's method call (the engine is a host program, not rebuilt here).
package io.flutter.plugin.common;

/** One call on a method channel: the method's name and its arguments. */
public final class MethodCall {
    public final String method;
    /**
     * The real class also offers argument(key) and arguments() getters, which are absent here.
     */
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
