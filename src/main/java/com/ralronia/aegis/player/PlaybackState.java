/*
 * An immutable snapshot of load parameters and a position, which restore hands back to
 * VdoPlayer.load.
 */
package com.ralronia.aegis.player;

import lombok.AllArgsConstructor;

/**
 * What was loaded and the position in ms, for VdoPlayerView.restore.
 */
@AllArgsConstructor
public final class PlaybackState {
    public final VdoInitParams vdoInitParams;
    public final long position;
}
