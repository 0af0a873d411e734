// Stand-in for ExoPlayer 2's DefaultTrackSelector. There are no tracks to select here.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
