// Stand-in for Google Cast's RemoteMediaClient: the media control of a cast session. No session is
// ever made, so no client is either; the members are declared for the callers only.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public abstract class RemoteMediaClient {
    public interface MediaChannelResult extends Result {
    }

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public abstract PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, MediaLoadOptions options);

    public abstract PendingResult<MediaChannelResult> seek(long position);

    public abstract PendingResult<MediaChannelResult> togglePlayback();

    public abstract PendingResult<MediaChannelResult> stop();

    public abstract long getApproximateStreamPosition();

    public abstract boolean isPlaying();

    public abstract boolean isPaused();

    public abstract boolean isBuffering();

    public abstract void addListener(Listener listener);

    public abstract void removeListener(Listener listener);
}
