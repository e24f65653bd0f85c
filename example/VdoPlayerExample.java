/*
 * Drives the plugin from the Dart side under Robolectric. The run installs the key store provider,
 * starts an API server and points aegis.api at it, then attaches the plugin to a messenger and a
 * view registry. It creates view 1 inside an activity, listens to that view's event channel and
 * sends a fixed series of method calls. Each call waits on the main looper for its reply, so the
 * printed replies, invokeMethod calls and events are the whole record of the run.
 */
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ralronia.flutter.vdoplayer.VdoPlayerPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.apiserver.ApiServer;
import standin.keystore.AndroidKeyStoreProvider;

/**
 * The Flutter plugin from its start, under Robolectric: this class does the host's part (device key
 * store, API server, engine) and plays Dart, printing every reply, invokeMethod call and event.
 * Run: mvn -B test -Dtest=VdoPlayerExample [-Dotp=... -DplaybackInfo=...]
 */
@RunWith(RobolectricTestRunner.class)
public class VdoPlayerExample {

    private BinaryMessenger messenger;

    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        // try-with-resources closes the server when the run ends, even when a call throws.
        try (ApiServer server = new ApiServer()) {
            // ApiClient reads aegis.api when it is constructed, so this is set before the plugin
            // can create any player. A single URL with no commas means there are no fallback
            // hosts.
            System.setProperty("aegis.api", server.url());
            messenger = new BinaryMessenger((channel, call) ->
                    System.out.println("invokeMethod " + call.method + " " + call.arguments));
            PlatformViewRegistry registry = new PlatformViewRegistry();
            new VdoPlayerPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger, registry));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // View id 1 is created here with no creation arguments, and its view becomes the
            // activity's content. The channels used below carry the same "_1" suffix.
            activity.setContentView(registry.getFactory(VdoPlayerPlugin.VIEW_TYPE).create(activity, 1, Map.of()).getView());
            messenger.listen("com.ralronia.flutter.vdoplayerview.events_1", null, new EventChannel.EventSink() {
                @Override
                public void success(Object event) {
                    System.out.println("event " + event);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    System.out.println("event error " + errorCode + " " + errorMessage);
                }
            });

            Map<String, Object> embedInfo = Map.of("otp", System.getProperty("otp", "otp-plain-5d2c"),
                    "playbackInfo", System.getProperty("playbackInfo", "plain"));
            call("load", Map.of("restore", false, "embedInfo", embedInfo));
            call("setPlayWhenReady", true);
            // Robolectric's paused main looper only moves its clock when told to. Three seconds
            // here let the one-second progress ticks of a playing video run.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            call("getPlaybackAndBufferedPositions", null);
            call("setSubtitleLanguage", "fr");
            call("setVideoTrack", 1);
            call("setAdaptive", null);
            call("setPlaybackSpeed", 1.5);
            call("seek", 5000);
            call("getDuration", null);
            call("getPlaybackProperty", "totalPlayed");
            call("packUp", null);
            call("load", Map.of("restore", true));
        }
    }

    /** Sends a call from Dart to view 1 and runs the main looper until it is answered. */
    private void call(String method, Object arguments) throws InterruptedException {
        boolean[] answered = {false};
        messenger.send("com.ralronia.flutter.vdoplayerview_1", method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("reply " + method + " " + result);
                answered[0] = true;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Errors and notImplemented go through success, so they print as replies and also
                // end the wait.
                success("error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                success("notImplemented");
            }
        });
        // This tries at most 500 rounds of 10 ms, about five seconds, and then returns even
        // without a reply. The sleep gives the player's network thread time to post its result,
        // and idle runs whatever was posted.
        for (int i = 0; i < 500 && !answered[0]; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }
}
