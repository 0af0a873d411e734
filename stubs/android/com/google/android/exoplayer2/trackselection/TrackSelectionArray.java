// Stand-in for ExoPlayer 2's TrackSelectionArray (a callback parameter type only here).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
