// Stand-in for ExoPlayer 2's MetadataOutput. No metadata is read, so it has no events.
package com.google.android.exoplayer2.metadata;

public interface MetadataOutput {
}
