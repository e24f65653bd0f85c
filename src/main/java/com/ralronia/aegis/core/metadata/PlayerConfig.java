/*
 * An immutable bundle of one video's id, theme and PlayerControls.
 */
package com.ralronia.aegis.core.metadata;

import lombok.AllArgsConstructor;

/**
 * The player configuration of one video: its id, theme and controls.
 */
@AllArgsConstructor
public final class PlayerConfig {
    public final String id;
    public final String theme;
    public final PlayerControls controls;
}
