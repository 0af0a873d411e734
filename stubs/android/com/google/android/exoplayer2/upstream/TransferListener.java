// Stand-in for ExoPlayer 2's TransferListener interface (a type only here).
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
