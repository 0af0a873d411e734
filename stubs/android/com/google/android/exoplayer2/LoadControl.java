// Stand-in for ExoPlayer 2's LoadControl interface (a type only here).
package com.google.android.exoplayer2;

public interface LoadControl {
}
