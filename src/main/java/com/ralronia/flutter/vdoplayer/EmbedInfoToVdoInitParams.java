/*
 * Reads "otp" and "playbackInfo" from the map Dart sends. A missing key leaves that field null,
 * and a value that is not a string fails the cast with ClassCastException.
 */
package com.ralronia.flutter.vdoplayer;

import com.ralronia.aegis.player.VdoInitParams;

import java.util.Map;

/**
 * Turns the embedInfo map that Dart sends ("otp", "playbackInfo") into VdoInitParams.
 */
class EmbedInfoToVdoInitParams {
    private final Map<String, Object> embedInfo;

    EmbedInfoToVdoInitParams(Map<String, Object> embedInfo) {
        this.embedInfo = embedInfo;
    }

    VdoInitParams convert() {
        return new VdoInitParams((String) embedInfo.get("otp"), (String) embedInfo.get("playbackInfo"));
    }
}
