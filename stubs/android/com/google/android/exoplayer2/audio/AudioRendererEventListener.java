// Stand-in for ExoPlayer 2's AudioRendererEventListener. No audio renderer runs, so it has no events.
package com.google.android.exoplayer2.audio;

public interface AudioRendererEventListener {
}
