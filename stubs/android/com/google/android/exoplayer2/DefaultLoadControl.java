// Stand-in for ExoPlayer 2's DefaultLoadControl: nothing is loaded, so it has nothing to control.
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
}
