// Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory. No HTTP data source is ever opened.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    public DefaultHttpDataSourceFactory(String userAgent, TransferListener<? super DataSource> listener) {
    }
}
