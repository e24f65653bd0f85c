/*
 * load first clears the previous media, then asks the API for metadata on a single background
 * thread. It posts the parsed options and tracks back to the main thread. When the metadata
 * enforces hardware attestation, a licence request follows, and its success moves the player from
 * buffering to ready. Position is extrapolated from a base position, the uptime clock at which
 * that base was taken, and the speed. rebase fixes that base before each change, and a main-thread
 * tick reports progress and detects the end. A generation counter drops results that belong to a
 * superseded or stopped load.
 */
package com.ralronia.aegis.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ralronia.aegis.core.i.ApiClient;
import com.ralronia.aegis.core.i.ApiResponse;
import com.ralronia.aegis.core.metadata.MetaParser;
import com.ralronia.aegis.core.o.KeyAttestation;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The player: loads a video's metadata from the API, keeps its tracks and plays it on the clock.
 * No frames are decoded; the position follows the clock times the speed. Every listener call
 * arrives on the main thread.
 */
public class VdoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    /** The reason onTimelineChanged gives: a new media was loaded. */
    public static final int TIMELINE_CHANGE_REASON_LOADED = 0;

    /**
     * The upper bound on the gap between progress reports while playing.
     */
    private static final long PROGRESS_INTERVAL_MS = 1000;

    /**
     * Copy-on-write, so a listener added during a delivery does not disturb that delivery's
     * iteration.
     */
    private final List<PlaybackEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so the requests of successive loads run one after another, never in
     * parallel.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final ApiClient api = new ApiClient(null);
    /**
     * Kept as one Runnable so that removeCallbacks matches what postDelayed queued. A fresh
     * this::tick would be a different object and would never be removed.
     */
    private final Runnable tick = this::tick;

    /**
     * Raised by every unload. Background work captures it when the load starts, and onMain drops
     * any result whose captured value no longer matches.
     */
    private int loadGeneration;
    private VdoInitParams vdoInitParams;
    private PlayerOption currentMedia;
    private Track[] availableTracks = new Track[0];
    private final List<Track> selectedTracks = new ArrayList<>();
    private int playbackState = STATE_IDLE;
    /**
     * Unlike the media fields, playWhenReady and playbackSpeed survive unload, so a new load keeps
     * the previous play intent and speed.
     */
    private boolean playWhenReady;
    private float playbackSpeed = 1f;
    private long duration;
    /**
     * basePosition is the media position in ms at uptime baseTime. getCurrentTime extrapolates
     * from that pair.
     */
    private long basePosition;
    private long baseTime;
    /**
     * Wall-clock ms spent playing, not media ms: two seconds of play at speed 1.5 add 2000, not
     * 3000.
     */
    private long totalPlayed;

    public void addPlaybackEventListener(PlaybackEventListener listener) {
        listeners.add(listener);
    }

    public void load(VdoInitParams params) {
        load(params, 0);
    }

    /**
     * Package-private so that VdoPlayerView.restore can start at a saved position. The generation
     * is read after unload has raised it, so only this load's results get through onMain.
     */
    void load(VdoInitParams params, long startPosition) {
        unload();
        vdoInitParams = params;
        int generation = loadGeneration;
        emit(l -> l.onLoading(params));
        network.execute(() -> fetch(params, startPosition, generation));
    }

    /** Off the main thread: metadata, tracks and, where enforced, the attested licence. */
    private void fetch(VdoInitParams params, long startPosition, int generation) {
        try {
            String request = new JSONObject().put("otp", params.otp).put("playbackInfo", params.playbackInfo).toString();
            ApiResponse answer = api.post("metadata", request);
            // A refused answer keeps its HTTP code; a request that never reached a server arrives
            // from ApiClient with code 0.
            if (!answer.isSuccessful()) {
                onMain(generation, () -> emit(l -> l.onLoadError(params, new ErrorDescription(answer.getCode(), answer.getErrorMessage()))));
                return;
            }
            MetaParser metadata = new MetaParser(answer.getBody());
            PlayerOption option = metadata.buildPlayerOption(request, null);
            String mpd = metadata.getMpd();
            // Falls back to getDashManifest when getMpd gives null. If both are null, readTracks
            // throws and the catch reports a load error with code 0.
            if (mpd == null) {
                mpd = metadata.getDashManifest();
            }
            List<Track> selected = new ArrayList<>();
            Track[] tracks = readTracks(mpd, option.captions, selected);
            boolean attested = metadata.isEnforceHardwareAttestation();
            // This is posted before the licence request starts, and the main handler runs posts in
            // order. loaded therefore runs before any licence result can switch the state.
            onMain(generation, () -> loaded(params, option, tracks, selected, startPosition, attested));
            if (attested) {
                license(params, metadata.getLicenseServers(), generation);
            }
        } catch (Exception e) {
            onMain(generation, () -> emit(l -> l.onLoadError(params, new ErrorDescription(0, e.toString()))));
        }
    }

    /**
     * One track a Representation of the MPD's video and audio sets, then one a caption. The first
     * audio track and the default caption's go into selected.
     */
    private static Track[] readTracks(String mpd, List<?> captions, List<Track> selected) throws Exception {
        List<Track> tracks = new ArrayList<>();
        NodeList sets = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(mpd.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("AdaptationSet");
        for (int i = 0; i < sets.getLength(); i++) {
            Element set = (Element) sets.item(i);
            // getAttribute gives "" for a missing attribute, so either attribute alone can decide
            // the type: contentType "video" or mimeType "audio/mp4" both work. Sets of any other
            // kind get type 0 and add no tracks.
            String kind = set.getAttribute("contentType") + set.getAttribute("mimeType");
            int type = kind.startsWith("video") ? Track.TYPE_VIDEO : kind.startsWith("audio") ? Track.TYPE_AUDIO : 0;
            // Counts every Representation under the set, one track each, and all of a set's tracks
            // share its lang.
            int representations = set.getElementsByTagName("Representation").getLength();
            for (int r = 0; type != 0 && r < representations; r++) {
                // Ids are positions in the list. Example: a video set with 3 Representations, an
                // audio set with 1 and two captions give ids 0 to 2 for video, 3 for audio and 4
                // to 5 for text.
                Track track = new Track(tracks.size(), type, set.getAttribute("lang"));
                // Only audio tracks have been added to selected at this point, so this picks the
                // first audio track of the whole MPD.
                if (type == Track.TYPE_AUDIO && selected.isEmpty()) {
                    selected.add(track);
                }
                tracks.add(track);
            }
        }
        if (captions != null) {
            for (Object caption : captions) {
                Track track = new Track(tracks.size(), Track.TYPE_TEXT, ((Caption) caption).lang);
                // Every caption marked default is selected, so more than one text track can be
                // selected.
                if (((Caption) caption).isDefault) {
                    selected.add(track);
                }
                tracks.add(track);
            }
        }
        return tracks.toArray(new Track[0]);
    }

    private void loaded(VdoInitParams params, PlayerOption option, Track[] tracks, List<Track> selected,
                        long startPosition, boolean attested) {
        currentMedia = option;
        duration = option.duration;
        availableTracks = tracks;
        selectedTracks.addAll(selected);
        // Clamps a restored position to the new duration: 90000 ms into a 60000 ms video starts at
        // 60000.
        basePosition = Math.min(startPosition, duration);
        emit(l -> l.onMetaDataLoaded(option));
        emit(l -> l.onTimelineChanged(new VdoTimeLine(duration), TIMELINE_CHANGE_REASON_LOADED));
        emit(l -> l.onLoaded(params));
        emit(l -> l.onTracksChanged(getAvailableTracks(), getSelectedTracks()));
        // Attested media waits in buffering until the licence is granted. changeState also sets
        // the clock base and starts ticking if playWhenReady is on.
        changeState(attested ? STATE_BUFFERING : STATE_READY);
    }

    /** Asks the licence server to grant the licence to a key attested on the otp. */
    private void license(VdoInitParams params, String licenseServer, int generation) {
        // licenseServer goes through api.post, so it can be a path under the base URL or a whole
        // URL.
        ErrorDescription error;
        try {
            KeyAttestation attestation = new KeyAttestation(params.otp);
            String request = new JSONObject().put("otp", params.otp)
                    .put("certificateChain", new JSONArray(attestation.getCertificateChain()))
                    .put("signature", attestation.sign(params.otp)).toString();
            ApiResponse answer = api.post(licenseServer, request);
            if (answer.isSuccessful()) {
                JSONObject granted = new JSONObject(answer.getBody());
                // The player becomes ready only when decrypt gives a non-null result. A missing
                // field makes getString throw, and the catch handles it.
                if (attestation.decrypt(granted.getString("wrappedKey"), granted.getString("iv"), granted.getString("ct")) != null) {
                    onMain(generation, () -> changeState(STATE_READY));
                    return;
                }
                error = new ErrorDescription(answer.getCode(), "The licence could not be opened");
            } else {
                error = new ErrorDescription(answer.getCode(), answer.getErrorMessage());
            }
        } catch (Exception e) {
            error = new ErrorDescription(0, e.toString());
        }
        ErrorDescription licenceError = error;
        // Licence failures go to onError, not onLoadError, so the media stays loaded but in
        // buffering.
        onMain(generation, () -> emit(l -> l.onError(params, licenceError)));
    }

    /** Runs a load's result on the main thread, unless another load or a stop came since. */
    private void onMain(int generation, Runnable result) {
        mainHandler.post(() -> {
            // The comparison runs on the main thread when the post is handled. A stop or new load
            // made before then makes the result stale.
            if (generation == loadGeneration) {
                result.run();
            }
        });
    }

    private void emit(Consumer<PlaybackEventListener> event) {
        for (PlaybackEventListener listener : listeners) {
            event.accept(listener);
        }
    }

    /** Stops and unloads; the player is idle and can load again. */
    void stop() {
        unload();
        // unload changes the state without an event; this call announces idle.
        changeState(STATE_IDLE);
    }

    private void unload() {
        // Raising the generation first makes every pending result of the previous load stale.
        loadGeneration++;
        mainHandler.removeCallbacks(tick);
        vdoInitParams = null;
        currentMedia = null;
        availableTracks = new Track[0];
        selectedTracks.clear();
        duration = 0;
        basePosition = 0;
        totalPlayed = 0;
        playbackState = STATE_IDLE;
    }

    PlaybackState getPlaybackState() {
        // Non-null from the start of a load, before metadata arrives, with position 0 until then.
        return vdoInitParams == null ? null : new PlaybackState(vdoInitParams, getCurrentTime());
    }

    private boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    /** Takes the position as it is now as the new base of the clock, before anything changes. */
    private void rebase() {
        // Callers run this before changing speed, state or playWhenReady. Otherwise the time since
        // the last base would be replayed at the new values.
        long now = SystemClock.uptimeMillis();
        // Read before baseTime moves, so it extends the old base. Example: base 2000 at time
        // 10000, speed 1.5 and now 12000 give 5000, and totalPlayed grows by 2000 if playing.
        basePosition = getCurrentTime();
        if (isPlaying()) {
            totalPlayed += now - baseTime;
        }
        baseTime = now;
    }

    private void changeState(int state) {
        rebase();
        playbackState = state;
        schedule();
        // Sent even when the state is unchanged; setPlayWhenReady relies on this to report a play
        // or pause.
        emit(l -> l.onPlayerStateChanged(playWhenReady, state));
    }

    /** The next progress report: a second ahead, or at the end where that comes sooner. */
    private void schedule() {
        mainHandler.removeCallbacks(tick);
        if (isPlaying()) {
            // Media ms left divided by speed gives real ms left. Example: 500 ms left at 1.5 gives
            // ceil(333.3) = 334, so the last tick lands on the end rather than before it.
            long toEnd = (long) Math.ceil((duration - basePosition) / playbackSpeed);
            mainHandler.postDelayed(tick, Math.min(PROGRESS_INTERVAL_MS, toEnd));
        }
    }

    private void tick() {
        long position = getCurrentTime();
        // getCurrentTime stops at duration, so reaching the end shows as equality.
        if (position >= duration) {
            // The rebase inside changeState happens while the player still counts as playing, so
            // the final stretch is added to totalPlayed. The ended state then stops the ticks.
            changeState(STATE_ENDED);
            VdoInitParams params = vdoInitParams;
            emit(l -> l.onMediaEnded(params));
            return;
        }
        emit(l -> l.onProgress(position));
        emit(l -> l.onBufferUpdate(getBufferedTime()));
        schedule();
    }

    public void seekTo(long position) {
        rebase();
        // Clamped to 0..duration. Before any load the duration is 0, so every seek lands at 0.
        basePosition = Math.max(0, Math.min(position, duration));
        // Seeking back from the end returns to ready; seeking exactly to the end leaves the player
        // ended.
        if (playbackState == STATE_ENDED && basePosition < duration) {
            changeState(STATE_READY);
        }
        schedule();
        emit(l -> l.onSeekTo(basePosition));
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        rebase();
        this.playWhenReady = playWhenReady;
        // The state is the same, but this restarts or cancels the ticks and tells listeners about
        // the new flag.
        changeState(playbackState);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public long getDuration() {
        return duration;
    }

    public void setPlaybackSpeed(float speed) {
        rebase();
        playbackSpeed = speed;
        // The end time depends on the speed, so the pending tick is recomputed.
        schedule();
        emit(l -> l.onPlaybackSpeedChanged(speed));
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    /** The position in ms: the clock times the speed since the last change, up to the duration. */
    public long getCurrentTime() {
        if (!isPlaying()) {
            return basePosition;
        }
        // Example: base 1000 plus 2000 ms of clock at speed 1.5 gives 4000; the product is
        // truncated to whole ms.
        return Math.min(duration, basePosition + (long) ((SystemClock.uptimeMillis() - baseTime) * playbackSpeed));
    }

    /** Nothing is fetched to decode, so the whole loaded media counts as buffered. */
    public long getBufferedTime() {
        return duration;
    }

    /** "totalPlayed": the ms spent playing since the load; null for any other name. */
    public String getPlaybackProperty(String name) {
        if ("totalPlayed".equals(name)) {
            // Adds the running stretch that rebase has not yet folded in: 3000 stored plus 1200
            // since baseTime reads "4200".
            return String.valueOf(totalPlayed + (isPlaying() ? SystemClock.uptimeMillis() - baseTime : 0));
        }
        return null;
    }

    /** Each track takes the place of the selected one of its type; the two special tracks clear it. */
    public void setSelectedTracks(Track[] tracks) {
        for (Track track : tracks) {
            // At most one track stays selected per type, so a later track of the same type in the
            // array replaces an earlier one.
            selectedTracks.removeIf(selected -> selected.type == track.type);
            // SET_ADAPTIVE has the video type and DISABLE_CAPTIONS the text type, so each one only
            // clears its own type.
            if (track != Track.SET_ADAPTIVE && track != Track.DISABLE_CAPTIONS) {
                selectedTracks.add(track);
            }
        }
        emit(l -> l.onTracksChanged(getAvailableTracks(), getSelectedTracks()));
    }

    public Track[] getAvailableTracks() {
        // A copy of the array, so callers cannot reorder the player's own; the Track objects
        // themselves are shared.
        return availableTracks.clone();
    }

    public Track[] getSelectedTracks() {
        return selectedTracks.toArray(new Track[0]);
    }

    /** The loaded media, or null before a load. */
    public PlayerOption getCurrentMedia() {
        return currentMedia;
    }

    public interface PlaybackEventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onSeekTo(long position);

        void onProgress(long position);

        void onBufferUpdate(long bufferedPosition);

        void onPlaybackSpeedChanged(float speed);

        void onLoading(VdoInitParams vdoInitParams);

        void onLoaded(VdoInitParams vdoInitParams);

        void onMetaDataLoaded(PlayerOption playerOption);

        void onTimelineChanged(VdoTimeLine vdoTimeLine, int reason);

        void onLoadError(VdoInitParams vdoInitParams, ErrorDescription errorDescription);

        void onMediaEnded(VdoInitParams vdoInitParams);

        void onError(VdoInitParams vdoInitParams, ErrorDescription errorDescription);

        void onTracksChanged(Track[] available, Track[] selected);
    }
}
