/*
 * Tests VdoPlayerPlugin end to end under Robolectric. The plugin is attached, view 1 is built
 * through the registered factory and shown in an Activity, and then the tests talk to it as Dart
 * does. Method calls go to the channel ending "_1" and their answers come back through Reply,
 * while events are read from the channel ending "events_1". invoked records the methods the plugin
 * calls toward Dart, and events records what reaches the stream. call() and clock() run the main
 * looper so that answers and timed playback arrive.
 */
package com.ralronia.flutter.vdoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.apiserver.ApiServer;
import standin.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class VdoPlayerPluginTest {

    private static ApiServer server;
    private final List<String> invoked = new ArrayList<>();
    /** What reached Dart's event stream: event maps, and "error CODE" for errors. */
    private final List<Object> events = new ArrayList<>();
    private BinaryMessenger messenger;

    @BeforeClass
    public static void startDeviceAndServer() throws Exception {
        AndroidKeyStoreProvider.install();
        server = new ApiServer();
        System.setProperty("aegis.api", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /** The engine attaches the plugin and builds view 1; Dart listens on its event channel. */
    @Before
    public void startPluginAndView() {
        // Records, by name, each method the plugin invokes toward Dart.
        messenger = new BinaryMessenger((channel, call) -> invoked.add(call.method));
        PlatformViewRegistry registry = new PlatformViewRegistry();
        new VdoPlayerPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger, registry));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // View id 1 fixes the "_1" suffix of both channel names used below. Map.of() gives the
        // view no creation arguments.
        activity.setContentView(registry.getFactory(VdoPlayerPlugin.VIEW_TYPE).create(activity, 1, Map.of()).getView());
        messenger.listen("com.ralronia.flutter.vdoplayerview.events_1", null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                events.add("error " + errorCode);
            }
        });
    }

    /** The answer to one Dart call; value is "notImplemented" or "error CODE" for those answers. */
    private static final class Reply implements MethodChannel.Result {
        Object value;
        boolean answered;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            success("error " + errorCode);
        }

        @Override
        public void notImplemented() {
            success("notImplemented");
        }
    }

    /** Calls a method of view 1 as Dart does and runs the main looper until it is answered. */
    private Object call(String method, Object arguments) throws InterruptedException {
        Reply reply = new Reply();
        messenger.send("com.ralronia.flutter.vdoplayerview_1", method, arguments, reply);
        // Runs at most 500 rounds of a 10 ms sleep and a looper idle, about 5 seconds. After that,
        // the assertion names the method that went unanswered.
        for (int i = 0; i < 500 && !reply.answered; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(method + " was never answered", reply.answered);
        return reply.value;
    }

    private static Map<String, Object> load(String otp, String playbackInfo) {
        // embedInfo uses the same otp and playbackInfo keys that VdoInitParamsToMap writes.
        return Map.of("restore", false, "embedInfo", Map.of("otp", otp, "playbackInfo", playbackInfo));
    }

    private Map<?, ?> lastEvent(String name) {
        Map<?, ?> found = null;
        // Error entries are plain strings, so the instanceof check skips them, and among the maps
        // the last one matching the name wins.
        for (Object event : events) {
            if (event instanceof Map && name.equals(((Map<?, ?>) event).get("name"))) found = (Map<?, ?>) event;
        }
        return found;
    }

    private static void clock(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void loadAnswersWithTheLoadResultAndPushesTheTracks() throws Exception {
        // The reply to load is a map, and its duration must be a Long, 20000L, for equality with
        // this map to hold.
        assertEquals(Map.of("loaded", true, "title", "Harbour at Dawn", "duration", 20000L),
                call("load", load("otp-plain-5d2c", "plain")));

        assertEquals(5, ((List<?>) lastEvent("onTracksChanged").get("available")).size());
        // onPlatformPlayerCreated comes from building the view, so it precedes the load's own
        // calls.
        assertEquals(List.of("onPlatformPlayerCreated", "onLoading", "onLoaded"), invoked.subList(0, 3));
    }

    @Test
    public void aBadOtpAnswersAnError() throws Exception {
        // A refused otp answers the method call with an error whose code is the server's HTTP
        // status.
        assertEquals("error 403", call("load", load("otp-wrong", "plain")));
    }

    @Test
    public void packUpThenRestoreResumesAtTheSavedPosition() throws Exception {
        call("load", load("otp-plain-5d2c", "plain"));
        call("setPlayWhenReady", true);
        clock(3);
        call("packUp", null);

        // A restore call carries no embedInfo. After packUp it reloads the saved state, so 3
        // seconds of play come back as position 3000 with the buffer at 20000.
        assertEquals(true, ((Map<?, ?>) call("load", Map.of("restore", true))).get("loaded"));
        assertEquals(Map.of("position", 3000L, "bufferedPosition", 20000L), call("getPlaybackAndBufferedPositions", null));
    }

    @Test
    public void restoreWithNothingSavedAnswersNothingLoaded() throws Exception {
        // On a fresh view nothing has been saved, so restore answers "loaded" as false rather than
        // an error.
        assertEquals(Map.of("loaded", false), call("load", Map.of("restore", true)));
    }

    @Test
    public void subtitleLanguagesAndUnknownMethods() throws Exception {
        call("load", load("otp-plain-5d2c", "plain"));

        // The video has captions only in en and fr. So "de" answers false, "fr" answers true, and
        // an unknown method such as rewind answers notImplemented.
        assertEquals(false, call("setSubtitleLanguage", "de"));
        assertEquals(true, call("setSubtitleLanguage", "fr"));
        assertEquals("notImplemented", call("rewind", null));
    }

    @Test
    public void playerEventsReachTheEventStream() throws Exception {
        call("load", load("otp-plain-5d2c", "plain"));
        call("setPlayWhenReady", true);
        assertEquals("ready", lastEvent("onPlayerStateChanged").get("playbackState"));
        assertEquals(true, lastEvent("onPlayerStateChanged").get("playWhenReady"));

        call("setPlaybackSpeed", 2.0);
        // The speed goes out as the Double 2.0 and comes back in the event as the Float 2f.
        assertEquals(2f, lastEvent("onPlaybackSpeedChanged").get("value"));
        // From 19000 ms, one second of play at either speed reaches the 20000 ms end.
        call("seek", 19000);
        clock(1);
        assertTrue(lastEvent("onMediaEnded") != null);

        events.clear();
        call("load", load("otp-attested-91fa", "attested"));
        // The licence refusal arrives after load has answered. It comes through the event stream's
        // error path, so the test polls for it for up to about 5 seconds.
        for (int i = 0; i < 500 && !events.contains("error 403"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events.contains("error 403"));
    }
}
