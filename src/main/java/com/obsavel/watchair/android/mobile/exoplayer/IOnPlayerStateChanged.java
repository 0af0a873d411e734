package com.obsavel.watchair.android.mobile.exoplayer;

/**
 * Callback for a player's state changes: playWhenReady and one of the ExoPlayer.STATE_* values.
 */
public interface IOnPlayerStateChanged {
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState);
}
