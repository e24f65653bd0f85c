/*
 * The contract for a host that hands out its VdoPlayer through listener callbacks. VdoPlayerView
 * answers initialize synchronously, always with wasRestored false.
 */
package com.ralronia.aegis.player;

import com.ralronia.aegis.media.ErrorDescription;

/**
 * Where a VdoPlayer lives; initialize hands the player to the listener.
 */
public interface PlayerHost {

    void initialize(InitializationListener listener);

    interface InitializationListener {
        void onInitializationSuccess(PlayerHost playerHost, VdoPlayer player, boolean wasRestored);

        void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription);

        void onDeInitializationSuccess();
    }
}
