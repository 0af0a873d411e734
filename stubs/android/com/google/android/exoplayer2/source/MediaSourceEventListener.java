// Stand-in for ExoPlayer 2's MediaSourceEventListener. Nothing is loaded, so it has no events.
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {
}
