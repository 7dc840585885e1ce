// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.source.hls.HlsMediaSource (the served
// 2.19 lacks the API the library calls): reads the HLS media playlist at its URI for the duration.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class HlsMediaSource implements MediaSource {

    private final Uri mManifestUri;
    private final DataSource.Factory mDataSourceFactory;

    /** No loading events are reported, so the event handler and listener are not kept. */
    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        mManifestUri = manifestUri;
        mDataSourceFactory = dataSourceFactory;
    }

    /**
     * The duration is the sum of the #EXTINF segment durations; a playlist without #EXT-X-ENDLIST
     * is live and still growing, so it has none.
     */
    @Override public long loadDurationMs() throws IOException {
        // A master playlist is not followed to its variants as ExoPlayer's source follows it: with
        // no #EXTINF or #EXT-X-ENDLIST lines, it reads as live and gives C.TIME_UNSET.
        DataSource dataSource = mDataSourceFactory.createDataSource();
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(dataSource.open(mManifestUri), StandardCharsets.UTF_8));
            if (!"#EXTM3U".equals(reader.readLine())) {
                throw new IOException("Not an HLS playlist: " + mManifestUri);
            }
            double seconds = 0;
            boolean ended = false;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    seconds += Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma));
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    ended = true;
                }
            }
            return ended ? Math.round(seconds * 1000) : C.TIME_UNSET;
        } finally {
            dataSource.close();
        }
    }
}
