/*
 * A timeline's length in milliseconds, as VdoPlayer reports it on each load.
 */
package com.ralronia.aegis.player;

import lombok.AllArgsConstructor;

/**
 * The timeline of the loaded media: one period of durationMs.
 */
@AllArgsConstructor
public final class VdoTimeLine {
    public final long durationMs;
}
