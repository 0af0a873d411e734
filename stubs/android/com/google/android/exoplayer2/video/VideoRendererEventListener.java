// Stand-in for ExoPlayer 2's VideoRendererEventListener. No video renderer runs, so it has no events.
package com.google.android.exoplayer2.video;

public interface VideoRendererEventListener {
}
