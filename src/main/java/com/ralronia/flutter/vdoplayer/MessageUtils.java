/*
 * Converts player values into the plain maps, lists and strings sent over the platform channels: a
 * load result, state names, track lists and error maps. Each map is freshly built from the value's
 * public fields, so Dart always sees the same keys. Map order is not fixed, since HashMap is used.
 */
package com.ralronia.flutter.vdoplayer;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Player values as the maps and names that Dart receives.
 */
class MessageUtils {

    /** "loaded", and the media's title and duration in ms when there is one. */
    static Map<String, Object> loadResultMap(PlayerOption media) {
        Map<String, Object> map = new HashMap<>();
        // With null media the map holds only "loaded": false.
        map.put("loaded", media != null);
        if (media != null) {
            map.put("title", media.title);
            // Duration is in milliseconds, as a long.
            map.put("duration", media.duration);
        }
        return map;
    }

    static String playerStateName(int playbackState) {
        switch (playbackState) {
            case VdoPlayer.STATE_IDLE:
                return "idle";
            case VdoPlayer.STATE_BUFFERING:
                return "buffering";
            case VdoPlayer.STATE_READY:
                return "ready";
            case VdoPlayer.STATE_ENDED:
                return "ended";
            // Any other number becomes "unknown" instead of failing.
            default:
                return "unknown";
        }
    }

    static List<Map<String, Object>> trackMapList(Track[] tracks) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Track track : tracks) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", track.id);
            // The type stays the numeric Track constant: 1 audio, 2 video, 3 text.
            map.put("type", track.type);
            map.put("language", track.language);
            list.add(map);
        }
        return list;
    }

    static Map<String, Object> errorInfoMap(ErrorDescription errorDescription) {
        Map<String, Object> map = new HashMap<>();
        // errorDescription must be non-null, since its fields are read directly.
        map.put("errorCode", errorDescription.errorCode);
        map.put("errorMsg", errorDescription.errorMsg);
        return map;
    }
}
