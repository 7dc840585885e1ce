// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.upstream.DataSource (the served 2.19
// lacks the API the library calls): a source of bytes at a URI, as the stand-in HLS source reads it.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * ExoPlayer's open takes a DataSpec and returns a length.
 */
public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the data at the URI; fails with an IOException when it can't be read. */
    InputStream open(Uri uri) throws IOException;

    void close();
}
