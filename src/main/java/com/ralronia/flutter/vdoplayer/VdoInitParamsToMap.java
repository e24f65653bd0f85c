/*
 * Copies the otp and playbackInfo fields of a VdoInitParams into a new HashMap on every call, so
 * callers may change the map freely.
 */
package com.ralronia.flutter.vdoplayer;

import com.ralronia.aegis.player.VdoInitParams;

import java.util.HashMap;
import java.util.Map;

/**
 * VdoInitParams as the embedInfo map that Dart sent, under the same keys.
 */
class VdoInitParamsToMap {

    static Map<String, Object> convert(VdoInitParams vdoInitParams) {
        Map<String, Object> map = new HashMap<>();
        map.put("otp", vdoInitParams.otp);
        map.put("playbackInfo", vdoInitParams.playbackInfo);
        return map;
    }
}
