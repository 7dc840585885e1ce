/*
 * Performs GET or POST requests over HttpURLConnection with a disk cache in front. request() looks
 * up an entry keyed by method and uri. It returns that entry without contacting the server while
 * the entry is younger than maxAgeInCacheWithoutRequesting, drops it once it is older than
 * maxAgeInCache, and otherwise revalidates it with If-Modified-Since and If-None-Match. A 304
 * reply serves the cached body. A 200 reply is either streamed into the cache and reopened from
 * there, or handed back as the live connection stream when caching is off. init() runs on every
 * request but builds the shared User-Agent and FileCache only once, and thread interruption is
 * checked between stages and on every read chunk.
 */
package tv.tok.vp.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tv.tok.vp.utils.IOUtils;

public class HttpClient {

    /**
     * 30 MiB, i.e. 31,457,280 bytes, given to FileCache as its size limit.
     */
    private static final long MAX_CACHE_SIZE = 30 * 1024 * 1024;
    /**
     * The L suffix makes the product a long: 2,592,000,000 ms exceeds Integer.MAX_VALUE
     * (2,147,483,647), so int arithmetic would overflow.
     */
    private static final long DEFAULT_CACHE_EXPIRE_TIME = 30L * 24 * 60 * 60 * 1000;     // 30 days
    private static final String LOG_TAG = "TOKVP.HttpClient";
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int READ_TIMEOUT_MILLIS = 10000;

    /**
     * Guards inited, fileCache and sUserAgent so that concurrent first requests build them only
     * once.
     */
    private static final Object INIT_LOCK = new Object();
    private static boolean inited = false;
    private static FileCache fileCache = null;
    private static String sUserAgent = null;

    /**
     * The inited check happens under INIT_LOCK. The User-Agent is the default WebView agent,
     * extended with " codename/version" when the manifest meta-data has app_codename and the
     * package has a versionName. Any failure while reading these, such as a null metaData bundle,
     * is printed and only leaves the suffix out.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void init(Context context) {
        synchronized (INIT_LOCK) {
            if (!inited) {
                // prepare user agent string
                PackageManager pm = context.getPackageManager();
                String pkg = context.getPackageName();
                String codename = null;
                String version = null;
                try {
                    ApplicationInfo appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
                    codename = appInfo.metaData.getString("app_codename");
                    if (codename != null) {
                        try {
                            PackageInfo pkgInfo = pm.getPackageInfo(pkg, 0);
                            version = pkgInfo.versionName;
                        }
                        catch (PackageManager.NameNotFoundException ex) {
                            // ignore
                        }
                    }
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
                sUserAgent = WebSettings.getDefaultUserAgent(context);
                // Falls back to the agent of a newly built WebView; Looper.prepare() first gives
                // the current thread a Looper for that construction.
                if (sUserAgent == null) {
                    Looper.prepare();
                    sUserAgent = new WebView(context).getSettings().getUserAgentString();
                }
                if (codename != null && version != null) {
                    sUserAgent += (" " + codename + "/" + version);
                }

                // init cache
                fileCache = new FileCache(context, "tokvp-http-client", MAX_CACHE_SIZE);

                // Set last, so if anything above throws, inited stays false and the next request
                // retries the whole setup.
                inited = true;
            }
        }
    }

    /**
     * Same as the fuller overloads with default Options: a cached GET with no params and no
     * progress listener.
     */
    @NonNull
    public static Response request(Context context, String url) throws InterruptedException, IOException {
        return request(context, url, new Options());
    }

    @NonNull
    public static Response request(Context context, String uri, Options options) throws InterruptedException, IOException {
        return request(context, uri, options, null);
    }

    /**
     * The returned stream is open. Throws IOException on a status other than 200 (or 304 for a
     * cached entry), when useNetwork is false and no fresh entry was served, or on a read failure.
     * Throws InterruptedException when the thread is interrupted between stages.
     */
    @NonNull
    public static Response request(Context context, String uri, Options options, ProgressListener progressListener)
            throws InterruptedException, IOException {
        init(context);

        long accessTime = System.currentTimeMillis();
        final String cacheKey = options.method.name() + " " + uri;

        Log.d(LOG_TAG, "Request: " + cacheKey);

        // get from cache if available
        FileCache.Entry cacheEntry = null;
        if (options.useCache) {
            try {
                cacheEntry = fileCache.get(cacheKey);
            }
            catch (IOException e) {
                // A failed read counts as a corrupt entry: it is deleted and the request goes on
                // as a cache miss.
                e.printStackTrace();

                // remove bad objects from cache
                fileCache.delete(cacheKey);
            }
        }
        checkInterruption();

        // use cache entry directly if still fresh, otherwise invalidate it
        if (cacheEntry != null) {
            Log.d(LOG_TAG, "Cache entry found for \"" + cacheKey + "\"");

            // With the default 60,000 ms, an entry last accessed 30 s ago is returned with no
            // request. One accessed 2 days ago skips this branch, is inside the default 30-day
            // maxAgeInCache, and goes on to revalidation. A value of -1 turns either check off.
            if (options.maxAgeInCacheWithoutRequesting > -1 &&
                accessTime - cacheEntry.getAccessedTimestamp() <= options.maxAgeInCacheWithoutRequesting) {

                // cache entry age still below threshold: use it
                Log.d(LOG_TAG, "No request will be performed, using fresh cache contents");
                Response ret = new Response();
                ret.inputStream = cacheEntry.getInputStream();
                // -1 means unknown length. A stored Length, written only for a non-negative
                // content length, replaces it, and an unparsable or negative value falls back to
                // -1.
                ret.length = -1;
                if (cacheEntry.getHeaders().containsKey("Length")) {
                    try {
                        ret.length = Integer.parseInt(cacheEntry.getHeaders().get("Length"));
                    }
                    catch (NumberFormatException e) {
                        // ignore
                    }
                    if (ret.length < -1)
                        ret.length = -1;
                }
                return ret;
            }
            else if (options.maxAgeInCache > -1 &&
                    accessTime - cacheEntry.getAccessedTimestamp() > options.maxAgeInCache) {

                // cache entry too old, do not use
                Log.d(LOG_TAG, "Cache entry found, but it is discarded since too old");
                // Nulling the entry makes the rest behave as a cache miss: no conditional headers
                // are sent and no 304 handling happens.
                IOUtils.safeClose(cacheEntry.getInputStream());
                cacheEntry = null;
            }
            else {
                // cache entry still valid, but will be validated by the server
                Log.d(LOG_TAG, "Cache entry found, but its validity has to be checked with the server");
            }
        }

        // prepare query string
        String queryString = buildQueryString(options.params);

        // if params are relative to a GET request, append the query string to the url
        if (queryString != null && Method.GET.equals(options.method)) {
            int qmIndex = uri.indexOf('?');
            if (qmIndex == -1)
                uri += ('?' + queryString);
            else if (qmIndex == uri.length() - 1)
                uri += queryString;
            else
                uri += ('&' + queryString);
        }

        // send actual request to server
        checkInterruption();
        // A fresh entry would already have been returned, so with useNetwork false this throws
        // even when a revalidatable entry was found; that entry's stream is closed first.
        if (!options.useNetwork) {
            if (cacheEntry != null)
                IOUtils.safeClose(cacheEntry.getInputStream());
            throw new IOException("useNetwork is false, but no local copy in cache is found");
        }

        //    -> initialize connection
        HttpURLConnection.setFollowRedirects(true);
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(uri).openConnection();
        urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        urlConnection.setReadTimeout(READ_TIMEOUT_MILLIS);
        urlConnection.setRequestMethod(options.method.name());

        //    ->  set Accept-Language header
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        if (lang != null && lang.length() > 0) {
            String country = locale.getCountry();
            if (country != null && country.length() > 0) {
                // A locale of Italian language and Italy country yields "it-IT,it;q=0.8"; with no
                // country the value is just "it".
                lang = lang + '-' + country.toUpperCase(locale) + "," + lang + ";q=0.8";
            }
            urlConnection.setRequestProperty("Accept-Language", lang);
        }

        //    -> set User-Agent header
        urlConnection.setRequestProperty("User-Agent", sUserAgent);

        //    -> set If-Modified-Since and If-None-Match request headers when revalidating caches
        if (cacheEntry != null) {
            Map<String, String> cacheHeaders = cacheEntry.getHeaders();
            if (cacheHeaders != null) {
                // The server's Date header, stored when the body was downloaded, is reused as the
                // If-Modified-Since value.
                String lastModified = cacheHeaders.get("Date");
                if (lastModified != null) {
                    urlConnection.setRequestProperty("If-Modified-Since", lastModified);
                    Log.d(LOG_TAG, "Client request If-Modified-Since header value: " + lastModified);
                }
                String eTag = cacheHeaders.get("Etag");
                if (eTag != null) {
                    urlConnection.setRequestProperty("If-None-Match", eTag);
                    Log.d(LOG_TAG, "Client request If-None-Match header value: " + eTag);
                }
            }
        }

        //    -> set Cache-Control header
        urlConnection.setRequestProperty("Cache-Control", "max-age=0");

        //    -> set custom headers
        if (options.customHeaders != null && options.customHeaders.size() > 0) {
            // Applied after the defaults, and setRequestProperty overwrites, so a custom header
            // with the same name replaces User-Agent, Cache-Control or Accept-Language.
            for (Map.Entry<String, String> customHeader : options.customHeaders.entrySet()) {
                urlConnection.setRequestProperty(customHeader.getKey(), customHeader.getValue());
            }
        }

        //    -> write parameters in POST request's body
        if (queryString != null && Method.POST.equals(options.method)) {
            // Params become a form-encoded body only for POST; a POST without params sends no
            // body.
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            BufferedWriter bw = null;
            try {
                bw = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
                bw.write(queryString);
                bw.flush();
            }
            finally {
                IOUtils.safeClose(bw);
            }
        }

        checkInterruption();

        //    ->  get response code
        int respCode = urlConnection.getResponseCode();

        //    -> if 304 (cache validated) then use cache
        if (cacheEntry != null) {
            // Only a 304 counts as validation. A 200 falls through to a fresh download, and any
            // other code closes the entry and throws below.
            if (respCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // we have a validated cache entry: use it
                Log.d(LOG_TAG, "Cache entry has been validated by the server, using cached contents");
                // Restarts the freshness window, so the next request within
                // maxAgeInCacheWithoutRequesting is served without contacting the server.
                cacheEntry.refreshAccessedTimestamp();
                Response ret = new Response();
                ret.inputStream = cacheEntry.getInputStream();
                ret.length = -1;
                if (cacheEntry.getHeaders().containsKey("Length")) {
                    try {
                        ret.length = Integer.parseInt(cacheEntry.getHeaders().get("Length"));
                    }
                    catch (NumberFormatException e) {
                        // ignore
                    }
                    if (ret.length < -1)
                        ret.length = -1;
                }
                return ret;
            }
            else
                Log.d(LOG_TAG, "Cache entry has not been validated by the server, new contents will be downloaded");
        }

        //    -> close cache entry if exists
        if (cacheEntry != null) {
            IOUtils.safeClose(cacheEntry.getInputStream());
        }

        //    ->  check status code
        if (respCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("response code " + respCode);
        }
        //    ->  parse response headers
        int length = urlConnection.getContentLength();
        // getContentLength() gives -1 when the server sends no length. With caching on, the body
        // is copied into a new cache entry and then reopened from the cache rather than returned
        // from the socket.
        if (options.useCache) {

            // Progress is 5 once the headers arrive, then maps downloaded bytes onto 5..100. For
            // example, 512 of 1024 bytes reports 50 to the sub-listener, which passes on 5 +
            // round(95 * 0.5) = 53.
            if (progressListener != null)
                progressListener.notifyProgress(5);

            // Only Length, Date and Etag are kept; they feed the length parsing and the
            // conditional headers of later requests.
            Map<String, String> cachedHeaders = new HashMap<>();
            if (length >= 0)
                cachedHeaders.put("Length", String.valueOf(length));
            String lastModified = urlConnection.getHeaderField("Date");
            String eTag = urlConnection.getHeaderField("Etag");
            Log.d(LOG_TAG, "Server response Date header value: " + lastModified);
            Log.d(LOG_TAG, "Server response Etag header value: " + eTag);
            if (lastModified != null)
                cachedHeaders.put("Date", lastModified);
            if (eTag != null)
                cachedHeaders.put("Etag", eTag);
            InputStream in = null;
            OutputStream out = null;
            boolean complete = false;

            try {
                in = urlConnection.getInputStream();
                out = fileCache.put(cacheKey, cachedHeaders);

                ProgressListener downloadProgressListener =
                        (progressListener != null ? progressListener.getSubProgressListener(5, 100) : null);
                int bytesRead = 0, downloadedSize = 0;
                byte[] buffer = new byte[1024];
                while ((bytesRead = in.read(buffer)) != -1) {
                    // abort if a thread interruption has been requested
                    checkInterruption();

                    out.write(buffer, 0, bytesRead);

                    // update download progress
                    downloadedSize += bytesRead;
                    // No download progress is reported when the length is unknown (-1) or zero.
                    if (length > 0 && downloadProgressListener != null) {
                        downloadProgressListener.notifyProgress(Math.round(downloadedSize * 100.0f / length));
                    }
                }
                complete = true;
            }
            catch (InterruptedException e) {
                // Rethrown unchanged so that the generic catch below does not wrap an interruption
                // into an IOException.
                throw e;
            }
            catch (Exception e) {
                Log.w(LOG_TAG, "error while reading response body", e);
                throw new IOException("error while reading response body", e);
            }
            finally {
                IOUtils.safeClose(in);
                IOUtils.safeClose(out);
                // Closing commits the entry, so a body cut short by an interruption or a read error
                // is deleted again rather than served to the next reader.
                if (out != null && !complete)
                    fileCache.delete(cacheKey);
            }
            Log.d(LOG_TAG, "Cache entry has been created or updated for " + cacheKey);

            checkInterruption();

            if (progressListener != null)
                progressListener.notifyProgress(100);

            try {
                Response ret = new Response();
                // The caller gets a stream over the stored copy. Any failure to reopen it becomes
                // an IOException.
                ret.inputStream = fileCache.get(cacheKey).getInputStream();
                ret.length = length;
                return ret;
            }
            catch (Exception ex) {
                throw new IOException("unable to retrieve fresh cache entry!");
            }
        }
        else {
            try {
                Response ret = new Response();
                // Without caching, the connection's own stream is handed over open, and the caller
                // reads and closes it.
                ret.inputStream = urlConnection.getInputStream();
                ret.length = length;
                return ret;
            }
            catch (Exception ex) {
                Log.w(LOG_TAG, "error while reading response body", ex);
                throw new IOException("error while reading response body", ex);
            }
        }
    }


    /**
     * The params URL-encoded as "k=v&k2=v2", or null when there are none. Keys and values are
     * encoded in map iteration order. URLEncoder turns spaces into '+'.
     */
    public static String buildQueryString(Map<String, String> params) throws UnsupportedEncodingException {
        if (params == null || params.size() == 0)
            return null;
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (stringBuilder.length() > 0)
                stringBuilder.append('&');
            // Encoding uses UTF-8, so a comma becomes %2C: the pair offers=a,b is written as
            // offers=a%2Cb.
            stringBuilder.append(URLEncoder.encode(p.getKey(), "UTF-8"));
            stringBuilder.append('=');
            stringBuilder.append(URLEncoder.encode(p.getValue(), "UTF-8"));
        }
        return stringBuilder.toString();
    }

    /**
     * Thread.interrupted() clears the interrupt flag while testing it, so the thrown
     * InterruptedException is the only remaining record of the interruption.
     */
    private static void checkInterruption() throws InterruptedException {
        if (Thread.interrupted())
            throw new InterruptedException();
    }

    public enum Method {
        GET, POST
    }

    /**
     * Per-request settings read directly by request(). The defaults give a cached GET that is
     * served without any request for 1 minute after last access and kept for revalidation for 30
     * days.
     */
    public static class Options {
        public Method method = Method.GET;
        public Map<String, String> params = null;
        public Map<String, String> customHeaders = null;
        /**
         * false skips both the cache lookup and storing the downloaded body.
         */
        public boolean useCache = true;
        public boolean useNetwork = true;

        public long maxAgeInCacheWithoutRequesting = 1 * 60 * 1000;     // 1 minute
        public long maxAgeInCache = DEFAULT_CACHE_EXPIRE_TIME;
    }

    /**
     * Receives percentages from 0 to 100. getSubProgressListener wraps this listener so that a
     * child's 0..100 maps linearly onto min..max here.
     */
    public static abstract class ProgressListener {
        private void notifyProgress(int progress) {
            onProgressChanged(progress);
        }
        protected abstract void onProgressChanged(int progress);
        private ProgressListener getSubProgressListener(int min, int max) {
            return new ProgressListener() {
                @Override
                protected void onProgressChanged(int progress) {
                    // With min 5 and max 100, child progress 0 becomes 5 and child progress 100
                    // becomes 100.
                    ProgressListener.this.notifyProgress(min + Math.round((max - min) * progress / 100.0f));
                }
            };
        }
    }

    /**
     * The body stream plus its length in bytes, or -1 when the length is unknown.
     */
    public static class Response {
        private InputStream inputStream;
        private int length;
        public InputStream getInputStream() {
            return inputStream;
        }
        public int getLength() {
            return length;
        }
    }
}
