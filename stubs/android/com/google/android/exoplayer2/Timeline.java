// Stand-in for ExoPlayer 2's Timeline (a callback parameter type only here).
package com.google.android.exoplayer2;

public abstract class Timeline {
}
