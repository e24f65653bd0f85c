/*
 * Bridges a native video player view into a Flutter platform view by passing Dart method calls to
 * the player and player callbacks back to Dart. The constructor creates the view, registers a
 * method channel and an event channel keyed by the view id, and starts asynchronous player
 * initialization. The player field is set only when initialization succeeds, and until then
 * onMethodCall returns without doing anything. A load call leaves its Result in loadResult, which
 * onLoaded later completes or onLoadError fails. Player callbacks reach Dart either as
 * invokeMethod calls or as maps on the event sink, which exists only while Dart listens.
 */
package com.ralronia.flutter.vdoplayer;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlaybackState;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.player.VdoTimeLine;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the platform view, the handler for its own method channel and the player's playback
 * listener, so one object holds all state shared between those roles.
 */
class VdoPlayerPlatformView implements PlatformView, MethodChannel.MethodCallHandler, VdoPlayer.PlaybackEventListener {

    private static final String TAG = "VdoPlayerPlatformView";

    private final VdoPlayerView vdoPlayerView;
    private final MethodChannel methodChannel;
    private final EventChannel eventChannel;
    /**
     * Set in onListen and cleared in onCancel; every emission checks it for null, so events are
     * dropped while no Dart listener is subscribed.
     */
    private EventChannel.EventSink playerEventSink;
    /**
     * Stays null until onInitializationSuccess, so every method that uses the player checks it
     * first.
     */
    private VdoPlayer vdoPlayer;
    /**
     * Snapshot saved by the "packUp" call and used once by a later "load" with restore true, which
     * clears it.
     */
    private PlaybackState lastPlaybackState;
    /**
     * Pending reply for the latest "load"; onLoaded or onLoadError answers it and then nulls it,
     * so each stored Result gets at most one reply.
     */
    private MethodChannel.Result loadResult;
    /**
     * Last speed the player reported, starting at normal speed 1; onLoaded applies it again to
     * newly loaded media.
     */
    private float currentPlaybackSpeed = 1f;

    VdoPlayerPlatformView(Context context, int id, BinaryMessenger messenger, final Map<String, Object> arguments) {
        vdoPlayerView = new VdoPlayerView(context);
        // The id suffix gives each view instance its own channels, and Dart must build the same
        // names to reach this one.
        methodChannel = new MethodChannel(messenger, "com.ralronia.flutter.vdoplayerview_" + id);
        methodChannel.setMethodCallHandler(this);
        eventChannel = new EventChannel(messenger, "com.ralronia.flutter.vdoplayerview.events_" + id);
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                playerEventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                playerEventSink = null;
            }
        });

        // On success the listener is attached before the field is set, and Dart is told
        // "onPlatformPlayerCreated" only after that, so commands Dart sends in response find a
        // ready player.
        vdoPlayerView.initialize(new PlayerHost.InitializationListener() {
            @Override
            public void onInitializationSuccess(PlayerHost playerHost, VdoPlayer initializedPlayer, boolean wasRestored) {
                Log.i(TAG, "init success");
                initializedPlayer.addPlaybackEventListener(VdoPlayerPlatformView.this);
                vdoPlayer = initializedPlayer;
                methodChannel.invokeMethod("onPlatformPlayerCreated", id);
            }

            @Override
            public void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription) {
                // On failure vdoPlayer stays null, so every later Dart call is ignored.
                Log.e(TAG, "init failure");
            }

            @Override
            public void onDeInitializationSuccess() {
            }
        });
    }

    @Override
    public View getView() {
        return vdoPlayerView;
    }

    @Override
    public void dispose() {
        // Handlers are detached after packing up, so no further Dart calls or stream subscriptions
        // reach this view.
        vdoPlayerView.packUp();
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Calls that arrive before initialization return without replying to result.
        if (vdoPlayer == null) {
            // player not initialized
            return;
        }
        switch (methodCall.method) {
            case "packUp": {
                // The state is captured before packing up so a later restoring load can resume
                // from it.
                lastPlaybackState = vdoPlayerView.getLastPlaybackState();
                vdoPlayerView.packUp();
                result.success(null);
                break;
            }
            case "load": {
                Map<String, Object> callArguments = (Map<String, Object>) methodCall.arguments;
                // Unboxing throws NullPointerException if the "restore" key is missing.
                final boolean restore = (Boolean) callArguments.get("restore");
                if (restore) {
                    // With no saved state the reply is sent at once with loadResultMap(null)
                    // instead of waiting for onLoaded.
                    if (lastPlaybackState == null) {
                        result.success(MessageUtils.loadResultMap(null));
                    } else {
                        // The snapshot is used once, and the reply is held back until onLoaded, as
                        // with a fresh load.
                        vdoPlayerView.restore(lastPlaybackState);
                        lastPlaybackState = null;
                        loadResult = result;
                    }
                    break;
                }
                Map<String, Object> embedInfo = (Map<String, Object>) callArguments.get("embedInfo");
                // The Dart embedInfo map is converted to init params, and the reply is held in
                // loadResult until the player reports the outcome.
                VdoInitParams vdoInitParams = new EmbedInfoToVdoInitParams(embedInfo).convert();
                Log.i("ReceivedParams", "[" + vdoInitParams.playbackInfo + "]");
                vdoPlayer.load(vdoInitParams);
                loadResult = result;
                break;
            }
            case "seek": {
                int position = (Integer) methodCall.arguments;
                vdoPlayer.seekTo(position);
                result.success(null);
                break;
            }
            case "setPlayWhenReady": {
                boolean playWhenReady = (Boolean) methodCall.arguments;
                vdoPlayer.setPlayWhenReady(playWhenReady);
                result.success(null);
                break;
            }
            case "getPlayWhenReady": {
                result.success(vdoPlayer.getPlayWhenReady());
                break;
            }
            case "setVideoTrack":
            case "setAudioTrack": {
                // Video and audio selection share setTrack, which searches every available track
                // by id; an unknown id changes nothing but still replies success.
                int trackId = (Integer) methodCall.arguments;
                setTrack(trackId);
                result.success(null);
                break;
            }
            case "stop": {
                // Unlike "packUp", this leaves lastPlaybackState as it was.
                this.vdoPlayerView.packUp();
                result.success(null);
                break;
            }
            case "getDuration": {
                result.success(vdoPlayer.getDuration());
                break;
            }
            case "setSubtitleLanguage": {
                String language = (String) methodCall.arguments;
                // Replies true only when a track was selected or captions were disabled.
                result.success(setSubtitleLanguage(language));
                break;
            }
            case "setPlaybackSpeed": {
                // Dart doubles arrive as Double and are narrowed to float, e.g. 1.5 becomes 1.5f;
                // currentPlaybackSpeed changes only when the player reports the new speed.
                float playbackSpeed = (float) (double) (Double) methodCall.arguments;
                vdoPlayer.setPlaybackSpeed(playbackSpeed);
                result.success(null);
                break;
            }
            case "getPlaybackAndBufferedPositions": {
                Map<String, Object> response = new HashMap<>();
                long position = vdoPlayer.getCurrentTime();
                long bufferedPosition = vdoPlayer.getBufferedTime();
                // Negative times are clamped, e.g. -1 becomes 0L, so Dart never receives a
                // negative position.
                response.put("position", position < 0 ? 0L : position);
                response.put("bufferedPosition", bufferedPosition < 0 ? 0L : bufferedPosition);
                result.success(response);
                break;
            }
            case "getPlaybackProperty": {
                String playbackProperty = (String) methodCall.arguments;
                result.success(vdoPlayer.getPlaybackProperty(playbackProperty));
                break;
            }
            case "setAdaptive": {
                // Track.SET_ADAPTIVE is passed on its own as the selection.
                vdoPlayer.setSelectedTracks(new Track[]{Track.SET_ADAPTIVE});
                result.success(null);
                break;
            }
            default: {
                result.notImplemented();
            }
        }
    }

    /**
     * Reported only on the event stream, with the numeric state turned into a name by
     * MessageUtils.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playerEventSink != null) {
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("name", "onPlayerStateChanged");
            eventMap.put("playWhenReady", playWhenReady);
            eventMap.put("playbackState", MessageUtils.playerStateName(playbackState));
            playerEventSink.success(eventMap);
        }
    }

    @Override
    public void onSeekTo(long position) {
        // Seek, progress and buffer updates go over the method channel only, never the event sink.
        methodChannel.invokeMethod("onSeekTo", position);
    }

    @Override
    public void onProgress(long position) {
        methodChannel.invokeMethod("onProgress", position);
    }

    @Override
    public void onBufferUpdate(long bufferedPosition) {
        methodChannel.invokeMethod("onBufferUpdate", bufferedPosition);
    }

    @Override
    public void onPlaybackSpeedChanged(float speed) {
        // Stored even with no listener, so onLoaded can apply the speed again.
        currentPlaybackSpeed = speed;
        if (playerEventSink != null) {
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("name", "onPlaybackSpeedChanged");
            eventMap.put("value", speed);
            playerEventSink.success(eventMap);
        }
    }

    @Override
    public void onLoading(VdoInitParams vdoInitParams) {
        Log.i(TAG, "onLoading");
        Map<String, Object> argMap = VdoInitParamsToMap.convert(vdoInitParams);
        methodChannel.invokeMethod("onLoading", argMap);
    }

    @Override
    public void onLoaded(VdoInitParams vdoInitParams) {
        Log.i(TAG, "onLoaded");
        Map<String, Object> argMap = VdoInitParamsToMap.convert(vdoInitParams);
        methodChannel.invokeMethod("onLoaded", argMap);

        // The speed is applied before replying only when a load is pending; e.g. a speed of 1.5
        // carries over to media that starts at 1.0.
        if (loadResult != null) {
            if (vdoPlayer != null) {
                // re-apply the last known playback speed to the newly loaded media
                if (vdoPlayer.getPlaybackSpeed() != currentPlaybackSpeed) {
                    vdoPlayer.setPlaybackSpeed(currentPlaybackSpeed);
                }
                loadResult.success(MessageUtils.loadResultMap(vdoPlayer.getCurrentMedia()));
                loadResult = null;
            }
        }

        // After each load the current tracks go out on the stream in the same shape that
        // onTracksChanged uses.
        if (playerEventSink != null) {
            if (vdoPlayer != null) {
                Track[] available = vdoPlayer.getAvailableTracks();
                Track[] selected = vdoPlayer.getSelectedTracks();
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put("name", "onTracksChanged");
                eventMap.put("available", MessageUtils.trackMapList(available));
                eventMap.put("selected", MessageUtils.trackMapList(selected));
                playerEventSink.success(eventMap);
            }
        }
    }

    @Override
    public void onMetaDataLoaded(PlayerOption playerOption) {
    }

    @Override
    public void onTimelineChanged(VdoTimeLine vdoTimeLine, int reason) {
    }

    @Override
    public void onLoadError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
        Log.e(TAG, "onLoadError " + errorDescription);
        if (loadResult != null) {
            // The numeric error code is sent as a string, because the Result error code is a
            // String.
            loadResult.error(errorDescription.errorCode + "", errorDescription.errorMsg, null);
            loadResult = null;
        }
    }

    @Override
    public void onMediaEnded(VdoInitParams vdoInitParams) {
        // Media end is reported on both the method channel and the event stream.
        Map<String, Object> argMap = VdoInitParamsToMap.convert(vdoInitParams);
        methodChannel.invokeMethod("onMediaEnded", argMap);

        if (playerEventSink != null) {
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("name", "onMediaEnded");
            playerEventSink.success(eventMap);
        }
    }

    @Override
    public void onError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
        Map<String, Object> mapArguments = new HashMap<>();
        mapArguments.put("embedInfo", VdoInitParamsToMap.convert(vdoInitParams));
        mapArguments.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
        methodChannel.invokeMethod("onError", mapArguments);

        if (playerEventSink != null) {
            // Sent with EventSink.error, so Dart receives it as a stream error, not as a named
            // event map.
            playerEventSink.error(errorDescription.errorCode + "", errorDescription.errorMsg, null);
        }
    }

    @Override
    public void onTracksChanged(Track[] available, Track[] selected) {
        // The same track lists are built twice, once for the method channel and once for the event
        // map.
        Map<String, Object> channelMap = new HashMap<>();
        channelMap.put("available", MessageUtils.trackMapList(available));
        channelMap.put("selected", MessageUtils.trackMapList(selected));
        methodChannel.invokeMethod("onTracksChanged", channelMap);

        if (playerEventSink != null) {
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("name", "onTracksChanged");
            eventMap.put("available", MessageUtils.trackMapList(available));
            eventMap.put("selected", MessageUtils.trackMapList(selected));
            playerEventSink.success(eventMap);
        }
    }

    /**
     * The first track whose id matches is selected alone; if none matches, the selection is left
     * unchanged.
     */
    private void setTrack(int trackId) {
        if (vdoPlayer == null) {
            return;
        }
        Track destinationTrack = null;
        Track[] availableTracks = vdoPlayer.getAvailableTracks();
        for (Track track : availableTracks) {
            if (track.id == trackId) {
                destinationTrack = track;
                break;
            }
        }

        if (destinationTrack != null) {
            vdoPlayer.setSelectedTracks(new Track[]{destinationTrack});
        }
    }

    private boolean setSubtitleLanguage(String language) {
        if (vdoPlayer == null) {
            return false;
        }
        // A null language turns captions off; otherwise the first text track whose language
        // matches exactly is selected. The match is case-sensitive, so "en" does not match "EN"
        // and the method returns false.
        if (language == null) {
            vdoPlayer.setSelectedTracks(new Track[]{Track.DISABLE_CAPTIONS});
            return true;
        }
        Track[] availableTracks = vdoPlayer.getAvailableTracks();
        for (Track track : availableTracks) {
            if (track.type == Track.TYPE_TEXT && language.equals(track.language)) {
                vdoPlayer.setSelectedTracks(new Track[]{track});
                return true;
            }
        }
        return false;
    }
}
