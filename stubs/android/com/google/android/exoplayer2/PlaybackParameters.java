// Stand-in for ExoPlayer 2's PlaybackParameters (a callback parameter type only here).
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
