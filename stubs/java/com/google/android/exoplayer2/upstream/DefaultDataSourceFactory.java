// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.upstream.DefaultDataSourceFactory (the
// served 2.19 lacks the API the library calls): HTTP(S) data sources sending the given user agent.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final String mUserAgent;

    /** Only HTTP(S) URIs are read here, so the context (for local files and assets) is not kept. */
    public DefaultDataSourceFactory(Context context, String userAgent) {
        mUserAgent = userAgent;
    }

    @Override public DataSource createDataSource() {
        return new DataSource() {
            private HttpURLConnection mConnection;

            @Override public InputStream open(Uri uri) throws IOException {
                // A non-HTTP URI fails this cast with ClassCastException, whereas ExoPlayer's
                // default source reads files and assets.
                mConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                mConnection.setRequestProperty("User-Agent", mUserAgent);
                int status = mConnection.getResponseCode();
                // Only 200 passes, whereas ExoPlayer accepts any 2xx code.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status + " for " + uri);
                }
                return mConnection.getInputStream();
            }

            @Override public void close() {
                if (mConnection != null) {
                    mConnection.disconnect();
                }
            }
        };
    }
}
