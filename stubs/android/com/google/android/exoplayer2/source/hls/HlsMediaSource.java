// Stand-in for ExoPlayer 2's HlsMediaSource: an HLS stream by its URL. Only its media playlist is
// read, for the length of the stream: the sum of its segments (#EXTINF) when the playlist ends
// (#EXT-X-ENDLIST, a recording), and unknown for a live playlist, as the real player has it.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public final class HlsMediaSource implements MediaSource {
    private final Uri manifestUri;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
            MediaSourceEventListener eventListener) {
        this.manifestUri = manifestUri;
    }

    /** Reads the playlist (off the main thread): its length in ms, or C.TIME_UNSET when live or unread. */
    public long readDurationMs() {
        double seconds = 0;
        try {
            URLConnection connection = new URL(manifestUri.toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
                    if (line.startsWith("#EXT-X-ENDLIST")) return Math.round(seconds * 1000);
                }
            }
        } catch (IOException | RuntimeException e) {
            // not read: the length stays unknown
        }
        return C.TIME_UNSET;
    }
}
