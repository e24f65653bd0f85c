/*
 * Drives VdoPlayerView and its VdoPlayer under Robolectric against a local ApiServer, whose URL is
 * passed in through the aegis.api system property. A dynamic proxy records every listener call
 * into events as its name followed by its arguments, and the tests read results back with last()
 * and names(). waitFor() runs the main looper while a load works on another thread, and play()
 * advances Robolectric's clock so that playback moves by exact seconds. Each test starts from a
 * newly initialized view whose player has the recording playback listener attached and whose event
 * list has been cleared.
 */
package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.apiserver.ApiServer;
import standin.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class VdoPlayerViewTest {

    /**
     * Static, because the server starts once for the whole class and is closed after its last
     * test.
     */
    private static ApiServer server;
    /** Each listener call: its name, then its arguments. */
    private final List<Object[]> events = new ArrayList<>();
    private VdoPlayerView view;
    private VdoPlayer player;

    @BeforeClass
    public static void startDeviceAndServer() throws Exception {
        AndroidKeyStoreProvider.install();
        server = new ApiServer();
        // Set before any test builds a view, and every test's expected answers come from this
        // server.
        System.setProperty("aegis.api", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /** A listener of the given type that records every call and checks it is on the main thread. */
    private <T> T recorder(Class<T> type) {
        // The assertion runs inside the proxy handler, so a listener call made off the main thread
        // throws AssertionError into the caller.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            List<Object> event = new ArrayList<>(List.of(method.getName()));
            // Proxy passes null args for a method without parameters, so an empty array stands in
            // for it. This keeps event[0] as the name and event[1] onward as the arguments in
            // every case.
            event.addAll(Arrays.asList(args == null ? new Object[0] : args));
            events.add(event.toArray());
            return null;
        }));
    }

    @Before
    public void initialize() {
        view = new VdoPlayerView(RuntimeEnvironment.getApplication());
        view.initialize(recorder(PlayerHost.InitializationListener.class));
        // In the success event, index 1 is the view, index 2 is the player, and index 3 is a flag
        // expected to be false.
        Object[] success = last("onInitializationSuccess");
        assertSame(view, success[1]);
        assertEquals(false, success[3]);
        player = (VdoPlayer) success[2];
        player.addPlaybackEventListener(recorder(VdoPlayer.PlaybackEventListener.class));
        // Clears the initialization events so each test sees only the events its own steps cause.
        events.clear();
    }

    /**
     * Scans the whole list, so the latest matching event wins. Returns null when none has arrived.
     */
    private Object[] last(String name) {
        Object[] found = null;
        for (Object[] event : events) {
            if (event[0].equals(name)) found = event;
        }
        return found;
    }

    private List<Object> names() {
        return events.stream().map(event -> event[0]).collect(Collectors.toList());
    }

    /** Runs the main looper until the event comes from the load's thread. */
    private Object[] waitFor(String name) throws InterruptedException {
        // Runs at most 1000 rounds of a 10 ms sleep and a looper idle, about 10 seconds in all.
        // The sleep gives the load's thread time to post, and the idle delivers what it posted. If
        // the event never arrives the method returns null, and the caller fails.
        for (int i = 0; i < 1000 && last(name) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return last(name);
    }

    private static String describe(Object tracks) {
        // Prints each track as type:language, joined by commas. For example, "1:en,3:en".
        return Arrays.stream((Track[]) tracks).map(t -> t.type + ":" + t.language).collect(Collectors.joining(","));
    }

    private void loadPlain() throws InterruptedException {
        // This otp is the one the plain video's file holds, so the server answers with its
        // metadata.
        player.load(new VdoInitParams("otp-plain-5d2c", "plain"));
        waitFor("onPlayerStateChanged");
    }

    private void play(int seconds) {
        // idleFor moves the paused main looper's clock forward and runs whatever falls due. The
        // tests expect the playback position to follow that clock one to one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void loadsTheVideoWithTheRightOtp() throws Exception {
        player.load(new VdoInitParams("otp-plain-5d2c", "plain"));
        // Only onLoading has arrived by the time load returns. Everything else comes later, from
        // the load's thread.
        assertEquals(List.of("onLoading"), names());

        waitFor("onPlayerStateChanged");
        assertEquals(List.of("onLoading", "onMetaDataLoaded", "onTimelineChanged", "onLoaded", "onTracksChanged",
                "onPlayerStateChanged"), names());
        // Five tracks are available: two of type 2, then 1:en, 3:en and 3:fr. Of these, 1:en and
        // 3:en start out selected.
        assertEquals("2:,2:,1:en,3:en,3:fr", describe(last("onTracksChanged")[1]));
        assertEquals("1:en,3:en", describe(last("onTracksChanged")[2]));
        assertEquals(VdoPlayer.STATE_READY, last("onPlayerStateChanged")[2]);
        assertEquals(20000L, player.getDuration());
        assertEquals("Harbour at Dawn", player.getCurrentMedia().title);
    }

    @Test
    public void aWrongOtpIsALoadError() throws Exception {
        player.load(new VdoInitParams("otp-wrong", "plain"));

        // The 403 status and the message are exactly what ApiServer answers for a wrong otp, so
        // both reach the ErrorDescription unchanged.
        ErrorDescription error = (ErrorDescription) waitFor("onLoadError")[2];
        assertEquals(403, error.errorCode);
        assertEquals("The otp is not valid for this video", error.errorMsg);
        assertNull(player.getCurrentMedia());
        assertNull(last("onLoaded"));
    }

    @Test
    public void playsOnTheClockSeeksChangesSpeedAndEnds() throws Exception {
        loadPlain();
        player.setPlayWhenReady(true);
        play(3);

        // Three seconds at speed 1 give a position of 3000 ms, and the buffer is reported full at
        // the 20000 ms duration.
        assertEquals(3000L, last("onProgress")[1]);
        assertEquals(20000L, last("onBufferUpdate")[1]);
        assertEquals("3000", player.getPlaybackProperty("totalPlayed"));
        assertNull(player.getPlaybackProperty("unknown"));

        player.seekTo(10000);
        assertEquals(10000L, last("onSeekTo")[1]);
        player.setPlaybackSpeed(2f);
        assertEquals(2f, last("onPlaybackSpeedChanged")[1]);
        play(4);
        // From 10000 ms, four seconds at speed 2 give 10000 + 4 × 2000 = 18000 ms, which is still
        // short of the 20000 ms end.
        assertEquals(18000L, player.getCurrentTime());
        assertNull(last("onMediaEnded"));

        play(1);
        // One more second at speed 2 reaches 20000 ms. Playback ends there, and the current time
        // stays at exactly the duration.
        assertEquals(VdoPlayer.STATE_ENDED, last("onPlayerStateChanged")[2]);
        assertEquals("otp-plain-5d2c", ((VdoInitParams) last("onMediaEnded")[1]).otp);
        assertEquals(20000L, player.getCurrentTime());
    }

    @Test
    public void trackChoicesReplaceOrClearTheSelection() throws Exception {
        loadPlain();
        Track[] available = player.getAvailableTracks();

        // Picking a type-2 track adds it to the end of the selection. Picking 3:fr then takes the
        // place of 3:en, so each type holds at most one choice. SET_ADAPTIVE drops the type-2
        // choice, and DISABLE_CAPTIONS drops the type-3 one.
        player.setSelectedTracks(new Track[]{available[1]});
        assertEquals("1:en,3:en,2:", describe(last("onTracksChanged")[2]));
        player.setSelectedTracks(new Track[]{available[4]});
        assertEquals("1:en,2:,3:fr", describe(player.getSelectedTracks()));
        player.setSelectedTracks(new Track[]{Track.SET_ADAPTIVE});
        assertEquals("1:en,3:fr", describe(player.getSelectedTracks()));
        player.setSelectedTracks(new Track[]{Track.DISABLE_CAPTIONS});
        assertEquals("1:en", describe(last("onTracksChanged")[2]));
    }

    @Test
    public void packUpThenRestoreResumesWhereItWas() throws Exception {
        loadPlain();
        player.setPlayWhenReady(true);
        play(4);
        // The state must be saved before packUp, since packUp leaves getLastPlaybackState null.
        PlaybackState saved = view.getLastPlaybackState();

        view.packUp();
        assertEquals(VdoPlayer.STATE_IDLE, last("onPlayerStateChanged")[2]);
        assertNull(player.getCurrentMedia());
        assertNull(view.getLastPlaybackState());

        events.clear();
        view.restore(saved);
        waitFor("onPlayerStateChanged");
        assertTrue(names().contains("onLoaded"));
        // Restoring reloads the video at the saved 4000 ms and resumes playing, so one second
        // later progress reads 5000 ms.
        assertEquals(4000L, player.getCurrentTime());
        play(1);
        assertEquals(5000L, last("onProgress")[1]);
    }

    @Test
    public void theAttestedVideoAsksForItsLicenceWithASignedCertificateChain() throws Exception {
        // The attested video's metadata loads, but ApiServer's /license always answers 403. So
        // onError follows onLoaded, and the player stays buffering.
        player.load(new VdoInitParams("otp-attested-91fa", "attested"));

        ErrorDescription error = (ErrorDescription) waitFor("onError")[2];
        assertEquals(403, error.errorCode);
        assertEquals(VdoPlayer.STATE_BUFFERING, last("onPlayerStateChanged")[2]);
        assertTrue(names().indexOf("onLoaded") < names().indexOf("onError"));

        // The server keeps the last licence request body, a JSON object. Its certificateChain[0]
        // must verify a SHA256withRSA/PSS signature over the otp's UTF-8 bytes.
        JSONObject request = new JSONObject(server.lastLicenseRequest);
        byte[] leaf = Base64.getDecoder().decode(request.getJSONArray("certificateChain").getString(0));
        Signature verifier = Signature.getInstance("SHA256withRSA/PSS");
        verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(leaf)));
        verifier.update("otp-attested-91fa".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(request.getString("signature"))));
    }
}
