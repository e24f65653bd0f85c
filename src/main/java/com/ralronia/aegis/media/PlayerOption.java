/*
 * The immutable result of parsing a video's metadata. VdoPlayer takes duration as the timeline
 * length and turns captions into text tracks. The three lists are raw, and VdoPlayer casts the
 * elements of captions to Caption.
 */
package com.ralronia.aegis.media;

import com.ralronia.aegis.core.metadata.PlayerConfig;

import java.util.ArrayList;

import lombok.AllArgsConstructor;

/**
 * What the player shows for one loaded video; duration is in milliseconds.
 */
@AllArgsConstructor
@SuppressWarnings("rawtypes")
public final class PlayerOption {
    public final String embedInfo;
    public final String title;
    public final long duration;
    public final Double aspectRatio;
    public final boolean audioOnly;
    public final ArrayList chapters;
    public final ArrayList captions;
    public final ArrayList posters;
    public final PlayerConfig playerConfig;
    public final String scrubbingPreviewUrl;
}
