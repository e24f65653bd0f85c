/*
 * The two strings a load sends to the metadata API; the licence request sends the otp as well.
 */
package com.ralronia.aegis.player;

import lombok.AllArgsConstructor;

/**
 * What the API needs to play one video: its one-time password and playback info.
 */
@AllArgsConstructor
public final class VdoInitParams {
    public final String otp;
    public final String playbackInfo;
}
