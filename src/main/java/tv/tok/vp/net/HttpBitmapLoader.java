/*
 * Loads bitmaps from URLs on background threads, keeps the decoded bitmaps in a shared
 * reference-counted memory map and hands them to callbacks through a Handler. load() answers at
 * once from the memory map when it can. Otherwise the request joins a cache queue, served by up to
 * two workers that call download() with useNetwork false. If that pass gives no bitmap, all of the
 * entry's requests move to a network queue served by up to three workers. Requests for the same
 * URL and size share one queue entry, and each returned Canceller follows its entry from one queue
 * to the next. Each bitmap handed to a caller is one reference that must be returned through
 * recycle(), and CleanThread frees a bitmap once its count has stayed at zero past its delay.
 */
package tv.tok.vp.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.vp.utils.IOUtils;

public class HttpBitmapLoader {

    private static final String LOG_TAG = "TOKVP.HttpBitmapLoader";

    /**
     * Milliseconds a bitmap must stay unreferenced before CleanThread may free it, and also
     * CleanThread's polling interval, so a bitmap can outlive its last recycle() by up to about
     * twice this.
     */
    private static final long RECYCLE_DELAY = 2500;

    /**
     * Queued loads call these on the Handler's thread, but a memory hit in load() calls onLoaded
     * directly on the caller's thread with fromMemory true; onError comes only from a network
     * worker.
     */
    public static interface Callback {
        public void onLoaded(String url, Bitmap bitmap, boolean fromMemory);
        public void onError(String url);
    }

    /**
     * Handle for one queued request; load() returns none on a memory hit. The cancelled check
     * makes cancel() act once, and afterwards the request's pending delivery is skipped, with any
     * bitmap reference it would have received released.
     */
    public static class Canceller {
        /**
         * Volatile because enqueueNetwork() repoints it from the cache entry to the network entry
         * on a worker thread while cancel() may read it on another thread.
         */
        private volatile QueueEntry entry;
        private final Callback callback;
        /**
         * Read by the posted Runnables on the Handler's thread as the last check before a callback
         * runs, which covers cancels made after the entry has left its queue.
         */
        private volatile boolean cancelled;

        private Canceller(QueueEntry entry, Callback callback) {
            this.entry = entry;
            this.callback = callback;
            cancelled = false;
        }

        public synchronized void cancel() {
            if (!cancelled) {
                cancelled = true;
                QueueEntry entry = this.entry;
                List<QueueEntry> queue = entry.queue;
                // The queue is locked before the entry, in the same order as the workers.
                if (queue != null) {
                    synchronized (queue) {
                        synchronized (entry) {
                            // A null queue means the worker has finished with this entry. The
                            // cancelled flag alone then stops the delivery.
                            if (entry.queue != null) {
                                entry.cancellers.remove(this);
                                entry.callbacks.remove(callback);
                                // The entry leaves the queue with its last request. When that is
                                // cancelled while a worker holds the entry, interrupting that
                                // worker makes it skip delivery for the whole entry.
                                entry.requestCounter--;
                                if (entry.requestCounter == 0) {
                                    queue.remove(entry);
                                    if (entry.processing) {
                                        entry.thread.interrupt();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Memory-map record: counter is the number of references handed out and not yet recycled, and
     * ts_recycle is the elapsed-realtime millisecond after which CleanThread may free a record
     * whose counter is zero; both are changed under the sMemoryBitmaps lock.
     */
    private static class HttpBitmap {
        private Bitmap bitmap;
        private int counter;
        private long ts_recycle;
    }

    /**
     * One coalesced request for a URL and size: cancellers and callbacks are parallel lists
     * changed together, queue is the list holding the entry (null once a worker is done with it),
     * processing and thread name the owning worker, and memoryErrorsCounter limits retries after
     * OutOfMemoryError.
     */
    private static class QueueEntry {
        private Context context;
        private String url;
        private int maxWidth;
        private int maxHeight;
        private List<Canceller> cancellers;
        private List<Callback> callbacks;
        private volatile int requestCounter;
        private volatile List<QueueEntry> queue;
        private volatile boolean processing = false;
        private volatile Thread thread = null;
        private volatile int memoryErrorsCounter;
    }

    /**
     * Worker loop for both queues; subclasses differ only in the useNetwork flag passed to
     * download() and in onError(). index is this worker's slot in threadGroup, which the enqueue
     * methods scan to start new workers.
     */
    private abstract static class QueueThread extends Thread {
        private final int index;
        private final boolean useNetwork;
        private final List<QueueEntry> queue;
        private final Thread[] threadGroup;

        private QueueThread(int index, boolean useNetwork, List<QueueEntry> queue, Thread[] threadGroup) {
            this.index = index;
            this.useNetwork = useNetwork;
            this.queue = queue;
            this.threadGroup = threadGroup;
        }

        @Override
        public final void run() {
            entries:
            for (;;) {
                // Every worker that reaches this point sleeps out what is left of the shared
                // pause, unless it is 100 ms or less, and then clears it; an interrupt during the
                // sleep only cuts it short.
                if (sPauseUntil > 0) {
                    long diff = sPauseUntil - SystemClock.elapsedRealtime();
                    if (diff > 100) {
                        try {
                            Thread.sleep(diff);
                        } catch (InterruptedException ex) {
                        }
                    }
                    sPauseUntil = 0;
                }
                QueueEntry entry = null;
                // Claims take the queue lock and then the entry lock, as cancel() does, so a
                // cancel either removes the entry before it is claimed or finds it processing and
                // interrupts this worker.
                synchronized (queue) {
                    for (QueueEntry e : queue) {
                        synchronized (e) {
                            if (!e.processing) {
                                entry = e;
                                entry.processing = true;
                                entry.thread = this;
                                break;
                            }
                        }
                    }
                    // With nothing to claim, the worker waits for notifyAll() from an enqueue
                    // method or for 5 s and scans again; an interrupt during the wait breaks the
                    // outer loop and ends the thread.
                    if (entry == null) {
                        try {
                            queue.wait(5000);
                        } catch (InterruptedException e) {
                            break;
                        }
                        for (QueueEntry e : queue) {
                            synchronized (e) {
                                if (!e.processing) {
                                    entry = e;
                                    entry.processing = true;
                                    entry.thread = this;
                                    break;
                                }
                            }
                        }
                        if (entry == null) {
                            // Still nothing after the wait: the loop starts over, checking the
                            // pause again, so an idle worker keeps running.
                            continue entries;
                        }
                    }
                }
                boolean interrupted = false;
                boolean reenqueue = false;
                HttpBitmap httpBitmap = null;
                try {
                    // The entry stays in the queue while it downloads, so enqueue calls for the
                    // same URL and size still join it and receive this result.
                    httpBitmap = download(entry.context, entry.url, entry.maxWidth, entry.maxHeight, useNetwork);
                } catch (InterruptedException ex) {
                    interrupted = true;
                } catch (OutOfMemoryError ex) {
                    Log.w(LOG_TAG, getClass().getName() + " -> out of memory: "+entry.url, ex);
                    entry.memoryErrorsCounter++;
                    reenqueue = entry.memoryErrorsCounter < 3;
                    // give the system some time to free memory before the next download
                    if (sPauseUntil == 0) {
                        sPauseUntil = SystemClock.elapsedRealtime() + 5000;
                    }
                } finally {
                    // Runs on every outcome of download(); moving a re-enqueued entry to the end
                    // lets other entries go first, and the null queue tells cancel() that this
                    // worker is done with the entry.
                    synchronized (queue) {
                        synchronized (entry) {
                            entry.processing = false;
                            entry.thread = null;
                            queue.remove(entry);
                            if (reenqueue) {
                                queue.add(entry);
                            } else {
                                entry.queue = null;
                            }
                        }
                    }
                }
                // Thread.interrupted() is the static check, and it clears the flag when it runs. A
                // cancel that dropped the last request suppresses every callback for this entry
                // and drops the reference of a download that finished anyway, and the cleared flag
                // keeps the next queue.wait() from ending the thread.
                if (!interrupted && !interrupted()) {
                    if (httpBitmap != null) {
                        final String url = entry.url;
                        final HttpBitmap ref = httpBitmap;
                        // Equals the number of Runnables posted below, because cancellers and
                        // callbacks grow and shrink together.
                        int counter = entry.callbacks.size();
                        if (counter > 0) {
                            // Each callback receives one reference, so each onLoaded must be
                            // matched by one recycle(bitmap). The initial count of 1 set in
                            // download() becomes one per callback, keeping any reference that a
                            // memory hit in load() has taken since. A request cancelled before its
                            // delivery, such as one cancelled while its cache miss moved to the
                            // network, gets no callback and its reference is dropped here.
                            synchronized (sMemoryBitmaps) {
                                httpBitmap.counter += counter - 1;
                            }
                            for (final Canceller canceller : entry.cancellers) {
                                // Posting moves each delivery to the Handler's thread, and the
                                // cancelled flag is checked there when the Runnable runs, not when
                                // it is posted.
                                sHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (canceller.cancelled) {
                                            recycle(ref.bitmap);
                                            return;
                                        }
                                        try {
                                            canceller.callback.onLoaded(url, ref.bitmap, false);
                                        } catch (Throwable ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } else {
                            // No request is left to take the bitmap, so the single reference
                            // download() counted is dropped and CleanThread may free it after the
                            // delay.
                            recycle(httpBitmap.bitmap);
                        }
                    } else {
                        // A null result means the fetch, the decode or an OutOfMemoryError gave no
                        // bitmap, and the subclass decides what follows.
                        onError(entry);
                    }
                } else if (httpBitmap != null) {
                    // Interrupted: no callback receives the bitmap, so the reference download()
                    // counted is dropped.
                    recycle(httpBitmap.bitmap);
                }
            }
            // Frees the slot, so a later enqueue into this queue starts a new worker there.
            threadGroup[index] = null;
        }

        protected abstract void onError(QueueEntry entry);
    }

    private static class CacheQueueThread extends QueueThread {
        private CacheQueueThread(int index) {
            super(index, false, sCacheQueue, sCacheThreads);
        }
        @Override
        protected void onError(QueueEntry entry) {
            // The cache pass gave no bitmap, so the same requests and Cancellers move to the
            // network queue; until enqueueNetwork() repoints them, a cancel finds this entry's
            // queue null and only sets its flag.
            enqueueNetwork(entry.context, entry.url, entry.maxWidth, entry.maxHeight, entry.cancellers, entry.callbacks);
        }
    }

    private static class NetworkQueueThread extends QueueThread {
        private NetworkQueueThread(int index) {
            super(index, true, sNetworkQueue, sNetworkThreads);
        }
        @Override
        protected void onError(final QueueEntry entry) {
            // Each request still live is told of the failure on the Handler's thread; no bitmap
            // reference exists, so a cancelled one needs no recycle.
            for (final Canceller canceller : entry.cancellers) {
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (canceller.cancelled) {
                            return;
                        }
                        try {
                            canceller.callback.onError(entry.url);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * On a memory hit the count is raised under the map lock before the bitmap is handed out, so
     * CleanThread cannot free it in between even when its count had reached zero; the caller then
     * owns one reference and gets no Canceller.
     */
    public static Canceller load(Context context, String url, int maxWidth, int maxHeight, Callback callback) {
        Bitmap bitmap = null;
        synchronized (sMemoryBitmaps) {
            HttpBitmap httpBitmap = sMemoryBitmaps.get(getCacheKey(url, maxWidth, maxHeight));
            if (httpBitmap != null) {
                httpBitmap.counter++;
                bitmap = httpBitmap.bitmap;
            }
        }
        if (bitmap != null) {
            callback.onLoaded(url, bitmap, true);
            return null;
        } else {
            return enqueueCache(context, url, maxWidth, maxHeight, callback);
        }
    }

    /**
     * Passes -1 for both bounds, so getCacheKey leaves out both sizes and download() decodes at
     * full size.
     */
    public static Canceller load(Context context, String url, Callback callback) {
        return load(context, url, -1, -1, callback);
    }

    /**
     * Finds the record by bitmap identity with a linear scan; an unknown bitmap, or one whose
     * count is already zero, changes nothing. Reaching zero sets the delay and starts CleanThread
     * if none runs; a memory hit before the sweep raises the count and keeps the bitmap.
     */
    public static void recycle(Bitmap bitmap) {
        synchronized (sMemoryBitmaps) {
            for(Map.Entry<String, HttpBitmap> entry : sMemoryBitmaps.entrySet()) {
                HttpBitmap httpBitmap = entry.getValue();
                if (httpBitmap.bitmap == bitmap) {
                    if (httpBitmap.counter > 0) {
                        httpBitmap.counter--;
                        if (httpBitmap.counter == 0) {
                            httpBitmap.ts_recycle = SystemClock.elapsedRealtime() + RECYCLE_DELAY;
                            if (sCleanThread == null) {
                                sCleanThread = new CleanThread();
                                sCleanThread.start();
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * A request for a URL and size already in the queue, even one a worker is processing, joins
     * that entry; otherwise a new entry is added, waiting workers are woken and at most one new
     * worker starts in the first free slot. Example: three loads of one URL at 200x200 give one
     * entry with requestCounter 3 and three Cancellers.
     */
    private static Canceller enqueueCache(Context context, String url, int maxWidth, int maxHeight, Callback callback) {
        synchronized (sCacheQueue) {
            for (QueueEntry entry : sCacheQueue) {
                if (url.equals(entry.url) && entry.maxWidth == maxWidth && entry.maxHeight == maxHeight) {
                    Canceller canceller = new Canceller(entry, callback);
                    entry.requestCounter++;
                    entry.cancellers.add(canceller);
                    entry.callbacks.add(callback);
                    return canceller;
                }
            }
            QueueEntry entry = new QueueEntry();
            Canceller canceller = new Canceller(entry, callback);
            entry.context = context;
            entry.url = url;
            entry.maxWidth = maxWidth;
            entry.maxHeight = maxHeight;
            entry.cancellers = new ArrayList<Canceller>();
            entry.callbacks = new ArrayList<Callback>();
            entry.requestCounter = 1;
            entry.cancellers.add(canceller);
            entry.callbacks.add(callback);
            entry.queue = sCacheQueue;
            entry.processing = false;
            entry.thread = null;
            entry.memoryErrorsCounter = 0;
            sCacheQueue.add(entry);
            sCacheQueue.notifyAll();
            for (int i = 0; i < sCacheThreads.length; i++) {
                if (sCacheThreads[i] == null) {
                    sCacheThreads[i] = new CacheQueueThread(i);
                    sCacheThreads[i].start();
                    break;
                }
            }
            return canceller;
        }
    }

    /**
     * Coalesces like enqueueCache() but takes an entry's lists whole: requestCounter grows by the
     * number of Cancellers and each Canceller is repointed here, so later cancels act on this
     * entry. Cancellers flagged after the cache worker finished come along too, and their flag
     * skips their delivery.
     */
    private static void enqueueNetwork(Context context, String url, int maxWidth, int maxHeight, List<Canceller> cancellers, List<Callback> callbacks) {
        synchronized (sNetworkQueue) {
            for (QueueEntry entry : sNetworkQueue) {
                if (url.equals(entry.url) && entry.maxWidth == maxWidth && entry.maxHeight == maxHeight) {
                    entry.requestCounter += cancellers.size();
                    for (Canceller canceller : cancellers) {
                        canceller.entry = entry;
                    }
                    entry.cancellers.addAll(cancellers);
                    entry.callbacks.addAll(callbacks);
                    return;
                }
            }
            QueueEntry entry = new QueueEntry();
            entry.context = context;
            entry.url = url;
            entry.maxWidth = maxWidth;
            entry.maxHeight = maxHeight;
            entry.cancellers = new ArrayList<Canceller>();
            entry.callbacks = new ArrayList<Callback>();
            entry.requestCounter = cancellers.size();
            for (Canceller canceller : cancellers) {
                canceller.entry = entry;
            }
            entry.cancellers.addAll(cancellers);
            entry.callbacks.addAll(callbacks);
            entry.queue = sNetworkQueue;
            entry.processing = false;
            entry.thread = null;
            entry.memoryErrorsCounter = 0;
            sNetworkQueue.add(entry);
            sNetworkQueue.notifyAll();
            for (int i = 0; i < sNetworkThreads.length; i++) {
                if (sNetworkThreads[i] == null) {
                    sNetworkThreads[i] = new NetworkQueueThread(i);
                    sNetworkThreads[i].start();
                    break;
                }
            }
        }
    }

    /**
     * Example: url "a b", maxWidth 200, maxHeight -1 gives "url=a+b&mw=200". Sizes of zero or less
     * are left out, giving the same key as an unbounded load.
     */
    private static String getCacheKey(String url, int maxWidth, int maxHeight) {
        String k = "";
        try {
            k += "url="+ URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            k += "url="+ url;
        }
        if (maxWidth > 0) {
            k += "&mw="+ maxWidth;
        }
        if (maxHeight > 0) {
            k += "&mh="+ maxHeight;
        }
        return k;
    }

    /**
     * Returns a record already stored in the memory map with one reference counted for the caller,
     * or null when there is no stream, the bounds or the decode fail, or any Exception other than
     * InterruptedException occurs; OutOfMemoryError is an Error and reaches the worker.
     */
    private static HttpBitmap download(Context context, String url, int maxWidth, int maxHeight, boolean useNetwork) throws InterruptedException, OutOfMemoryError {
        Bitmap bitmap;
        InputStream inputStream = null;
        try {
            HttpClient.Options httpOptions = new HttpClient.Options();
            httpOptions.useCache = true;
            httpOptions.useNetwork = useNetwork;
            // 24 hours and 15 days in milliseconds; both products fit in an int, since 15 days is
            // 1,296,000,000.
            httpOptions.maxAgeInCacheWithoutRequesting = 24 * 60 * 60 * 1000;
            httpOptions.maxAgeInCache = 15 * 24 * 60 * 60 * 1000;
            inputStream = HttpClient.request(context, url, httpOptions).getInputStream();
            if (inputStream == null) {
                return null;
            }
            // With neither bound set, the stream is decoded once at full size.
            if (maxWidth <= 0 && maxHeight <= 0) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } else {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // This pass reads only the dimensions and consumes the stream, which is why the
                // URL is requested again below for the real decode.
                BitmapFactory.decodeStream(inputStream, null, opts);
                inputStream.close();
                inputStream = null;
                // BitmapFactory sets outWidth and outHeight to -1 when it cannot decode the
                // header.
                if (opts.outWidth == -1 || opts.outHeight == -1) {
                    return null;
                }
                int inSampleSize = 1;
                int w = opts.outWidth;
                int h = opts.outHeight;
                // Doubles the sample size until every positive bound is met. Example: 1000x600
                // with maxWidth 300 and no height bound goes 1000 to 500 (size 2), then 500 to 250
                // (size 4), so the decode is about 250x150.
                while (true) {
                    if (maxWidth > 0 && w > maxWidth || maxHeight > 0 && h > maxHeight) {
                        inSampleSize *= 2;
                        w /= 2;
                        h /= 2;
                    } else {
                        break;
                    }
                }
                opts.inSampleSize = inSampleSize;
                opts.inJustDecodeBounds = false;
                inputStream = HttpClient.request(context, url, httpOptions).getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
            }
        } catch (InterruptedException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.w(LOG_TAG, "unable to download bitmap "+ url, ex);
            return null;
        } finally {
            IOUtils.safeClose(inputStream);
        }
        HttpBitmap httpBitmap = null;
        // decodeStream may return null, and then no record is stored and null is returned.
        if (bitmap != null) {
            synchronized (sMemoryBitmaps) {
                httpBitmap = new HttpBitmap();
                httpBitmap.bitmap = bitmap;
                httpBitmap.counter = 1;
                sMemoryBitmaps.put(getCacheKey(url, maxWidth, maxHeight), httpBitmap);
            }
        }
        return httpBitmap;
    }

    /**
     * Sweeper thread, started by recycle() and stopped by its own idle count.
     */
    private static class CleanThread extends Thread {
        @Override
        public void run() {
            int unusefulLoop = 0;
            while (true) {
                try {
                    Thread.sleep(RECYCLE_DELAY);
                } catch (InterruptedException ex) {
                    break;
                }
                long now = SystemClock.elapsedRealtime();
                synchronized (sMemoryBitmaps) {
                    List<String> toDelete = new ArrayList<String>();
                    for (Map.Entry<String, HttpBitmap> entry : sMemoryBitmaps.entrySet()) {
                        HttpBitmap httpBitmap = entry.getValue();
                        // Frees only records still at zero past their delay; a memory hit in the
                        // meantime raises counter and spares the record.
                        if (httpBitmap.counter == 0 && httpBitmap.ts_recycle <= now) {
                            toDelete.add(entry.getKey());
                        }
                    }
                    if (toDelete.size() == 0) {
                        unusefulLoop++;
                        // After three consecutive passes (about 7.5 s) with nothing to delete, the
                        // thread ends, clearing its field under the lock so that recycle() starts
                        // a new one when needed.
                        if (unusefulLoop == 3) {
                            sCleanThread = null;
                            break;
                        }
                    } else {
                        unusefulLoop = 0;
                        for (String key : toDelete) {
                            // Removed from the map before its pixels are released, so load() can
                            // no longer hand it out and the next request for this key downloads
                            // again.
                            HttpBitmap httpBitmap = sMemoryBitmaps.remove(key);
                            httpBitmap.bitmap.recycle();
                            httpBitmap.bitmap = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that initialises
     * this class, and every posted delivery runs there.
     */
    private static final Handler sHandler = new Handler();

    /**
     * Entries still to be claimed or being processed; also the monitor that cache workers wait on,
     * and the lock held while enqueueCache fills sCacheThreads.
     */
    private static final List<QueueEntry> sCacheQueue = new ArrayList<QueueEntry>();
    private static final CacheQueueThread[] sCacheThreads = new CacheQueueThread[2];

    /**
     * Same roles as sCacheQueue for the network workers and sNetworkThreads.
     */
    private static final List<QueueEntry> sNetworkQueue = new ArrayList<QueueEntry>();
    private static final NetworkQueueThread[] sNetworkThreads = new NetworkQueueThread[3];

    /**
     * Cache key to reference-counted bitmap; its monitor also guards every HttpBitmap counter and
     * sCleanThread.
     */
    private static final Map<String, HttpBitmap> sMemoryBitmaps = new HashMap<String, HttpBitmap>();
    /**
     * Set in recycle() and cleared by CleanThread, both under the sMemoryBitmaps lock.
     */
    private static Thread sCleanThread = null;

    /**
     * Elapsed-realtime end of the shared worker pause, or 0 when none is pending.
     */
    private static long sPauseUntil = 0;
}
