// Stand-in for ExoPlayer 2's TrackGroupArray (a callback parameter type only here).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
