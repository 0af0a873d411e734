// Stand-in for ExoPlayer 2's AudioCapabilities (a callback parameter type only here).
package com.google.android.exoplayer2.audio;

public final class AudioCapabilities {
}
