// Stand-in for ExoPlayer 2's BandwidthMeter interface (a type only here).
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
