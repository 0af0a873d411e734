// Stand-in for ExoPlayer 2's SimpleExoPlayer. It has no renderers and reads no media: prepare walks
// the states a player passes through (BUFFERING, then READY once an HLS source's playlist has been
// read for its length), stop goes back to IDLE, and each change is reported to the listeners on
// the main looper. The position is a clock that runs while the player is READY and playWhenReady
// is set.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ExoPlayer.EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long positionMs;
    private long durationMs = C.TIME_UNSET;
    private long positionSetAtMs = SystemClock.elapsedRealtime();

    SimpleExoPlayer() {
    }

    public void addListener(ExoPlayer.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ExoPlayer.EventListener listener) {
        listeners.remove(listener);
    }

    /** No renderer runs here, so these listeners never hear an event. */
    public void setAudioDebugListener(AudioRendererEventListener listener) {
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
    }

    public void setMetadataOutput(MetadataOutput output) {
    }

    public void prepare(MediaSource mediaSource) {
        setState(STATE_BUFFERING);
        new Thread(() -> {
            long duration = mediaSource instanceof HlsMediaSource ? ((HlsMediaSource) mediaSource).readDurationMs() : C.TIME_UNSET;
            handler.post(() -> {
                if (playbackState == STATE_BUFFERING) {
                    durationMs = duration;
                    setState(STATE_READY);
                }
            });
        }).start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = getCurrentPosition();
            positionSetAtMs = SystemClock.elapsedRealtime();
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void seekTo(long positionMs) {
        seekTo(0, positionMs);
    }

    public void seekTo(int windowIndex, long positionMs) {
        this.positionMs = positionMs;
        positionSetAtMs = SystemClock.elapsedRealtime();
    }

    public void stop() {
        setState(STATE_IDLE);
    }

    /** Drops the listeners and every report not yet delivered, as a released player is silent. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    /** The length read from the playlist; C.TIME_UNSET for a live one. */
    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        if (playWhenReady && playbackState == STATE_READY) {
            return positionMs + SystemClock.elapsedRealtime() - positionSetAtMs;
        }
        return positionMs;
    }

    /** A player that is READY (or ENDED) counts its buffer as full. */
    public int getBufferedPercentage() {
        return playbackState == STATE_READY || playbackState == STATE_ENDED ? 100 : 0;
    }

    private void setState(int state) {
        if (playbackState != state) {
            positionMs = getCurrentPosition();
            positionSetAtMs = SystemClock.elapsedRealtime();
            playbackState = state;
            notifyState();
        }
    }

    private void notifyState() {
        final boolean reportedPlayWhenReady = playWhenReady;
        final int reportedState = playbackState;
        handler.post(() -> {
            for (ExoPlayer.EventListener listener : listeners) {
                listener.onPlayerStateChanged(reportedPlayWhenReady, reportedState);
            }
        });
    }
}
