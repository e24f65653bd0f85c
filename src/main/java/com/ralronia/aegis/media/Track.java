/*
 * An immutable track whose id is its index among the player's available tracks.
 */
package com.ralronia.aegis.media;

import lombok.AllArgsConstructor;

/**
 * One selectable track of the loaded media.
 */
@AllArgsConstructor
public final class Track {
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_TEXT = 3;

    /** Selected, lets the player choose the video representation itself. */
    public static final Track SET_ADAPTIVE = new Track(-1, TYPE_VIDEO, null);
    /** Selected, turns captions off. */
    public static final Track DISABLE_CAPTIONS = new Track(-2, TYPE_TEXT, null);

    public final int id;
    public final int type;
    public final String language;
}
