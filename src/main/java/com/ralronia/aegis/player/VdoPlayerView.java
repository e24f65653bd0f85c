/*
 * An Android view that owns at most one VdoPlayer, created on the first initialize and reused
 * after that. packUp, getLastPlaybackState and restore pass through to that player, and the first
 * two do nothing before initialize.
 */
package com.ralronia.aegis.player;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view that hosts one VdoPlayer.
 */
public class VdoPlayerView extends FrameLayout implements PlayerHost {

    private VdoPlayer player;

    public VdoPlayerView(Context context) {
        super(context);
    }

    @Override
    public void initialize(InitializationListener listener) {
        if (player == null) {
            player = new VdoPlayer();
        }
        // Always reports wasRestored false, even when the player already existed.
        listener.onInitializationSuccess(this, player, false);
    }

    /** Stops and unloads; the player can load again. */
    public void packUp() {
        if (player != null) {
            player.stop();
        }
    }

    /** What is loaded and where, or null when nothing is. */
    public PlaybackState getLastPlaybackState() {
        return player == null ? null : player.getPlaybackState();
    }

    /** Loads the saved media again and resumes at its position. */
    public void restore(PlaybackState playbackState) {
        // The player exists only after initialize, so restore needs initialize to have run. The
        // position is clamped to the new duration once the metadata arrives.
        player.load(playbackState.vdoInitParams, playbackState.position);
    }
}
