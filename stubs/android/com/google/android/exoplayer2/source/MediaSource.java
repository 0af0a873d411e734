// Stand-in for ExoPlayer 2's MediaSource interface (a type only here).
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
