/*
 * Keeps a size-bounded store of files in a named subdirectory of the app's cache directory, one
 * file per key named "cache-" plus the MD5 of the key. put hands back a stream that writes a
 * header (creation time, then string pairs) into a randomly named temp file; closing it moves that
 * file to the key's name and may start eviction. get opens the keyed file, reads the header and
 * returns an Entry whose stream sits at the payload, and it locks the file so eviction skips it
 * until the Entry is finalized. The byte total, the locked list and the eviction thread are shared
 * and changed under one lock object.
 */
package tv.tok.vp.net;

import android.content.Context;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tv.tok.vp.Globals;
import tv.tok.vp.utils.MD5Utils;

class FileCache {

    private static final String LOG_TAG = "TOKVP.FileCache";

    private volatile File directory;
    private volatile long maxSize;

    /**
     * Running byte total of "cache-" files, headers included; a temp file is added only when its
     * stream is closed. Eviction compares this against maxSize.
     */
    private volatile long size;
    /**
     * Non-null while an eviction pass runs, so only one pass is started at a time; the pass sets
     * it back to null when it ends.
     */
    private volatile Thread clearThread;
    /**
     * Files handed out through get, which eviction does not delete; a file leaves this list only
     * when its Entry is finalized.
     */
    private volatile List<File> locked;

    /**
     * Guards size, the locked list, clearThread and the rename and delete steps on cache files.
     */
    private final Object lock = new Object();

    FileCache(Context context, String cacheId, long maxSize) {
        directory = new File(context.getCacheDir(), cacheId);
        this.maxSize = maxSize;

        size = 0;
        clearThread = null;
        locked = new ArrayList<>();

        // Popula o tamanho atual do cache
        if (!directory.exists()) {
            directory.mkdirs();
        }
        else {
            // Only "cache-" files are counted, so "temp-" files left from streams that were never
            // closed add nothing to the starting total.
            File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile() && pathname.getName().startsWith("cache-");
                }
            });
            if (files != null) {
                for (File file : files) {
                    this.size += file.length();
                }
            }
        }
    }

    /**
     * Returns a stream already holding the header: an 8-byte creation time, a 4-byte pair count,
     * then each key and value in modified UTF-8. The caller writes the payload after it and must
     * close the stream to publish the entry. With null metadata the header is 12 bytes: 8 for the
     * time and 4 for a zero count.
     */
    OutputStream put(String key, Map<String,String> metadata) throws IOException {
        final File destFile = new File(directory, "cache-" + MD5Utils.compute(key));
        // Writing under a unique temp name means the key's current file is not touched until
        // close.
        final File tempFile = new File(directory, "temp-" + UUID.randomUUID().toString().replaceAll("-", ""));
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(tempFile) {

                private volatile boolean closed = false;

                @Override
                public void close() throws IOException {
                    // Guard so a second close neither changes size again nor repeats the rename.
                    if (closed) return;
                    closed = true;

                    super.close();
                    synchronized (lock) {
                        // Replacing an existing entry first takes its length off the total, so the
                        // key's bytes are not counted twice.
                        if (destFile.exists()) {
                            size -= destFile.length();
                            destFile.delete();
                        }
                        size += tempFile.length();
                        tempFile.renameTo(destFile);
                        // The new file is passed as excluded, so the eviction pass started here
                        // cannot delete the entry just stored.
                        checkCacheSize(destFile);
                    }
                }
            };

            DataOutputStream dos = new DataOutputStream(fos);
            dos.writeLong(System.currentTimeMillis());
            if (metadata != null) {
                dos.writeInt(metadata.size());

                for (Map.Entry<String,String> entry : metadata.entrySet()) {
                    dos.writeUTF(entry.getKey());
                    dos.writeUTF(entry.getValue());
                }
            }
            else {
                dos.writeInt(0);
            }
            return fos;
        }
        catch (IOException e) {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (Throwable t) {
                }
                // Closing renamed the incomplete file to the key's name, so that entry is deleted.
                delete(key);
            }
            throw e;
        }
    }

    /**
     * Returns null when the key has no file; otherwise the file joins the locked list before it is
     * opened, and the Entry's stream begins right after the header. If the header can't be read,
     * the stream is closed and the exception rethrown, and only the finalizer of the dropped Entry
     * takes the file off the locked list.
     */
    Entry get(String key) throws IOException {
        final File destFile = new File(directory, "cache-" + MD5Utils.compute(key));
        synchronized (lock) {
            if (!destFile.exists()) {
                return null;
            }
            else {
                locked.add(destFile);
            }

            Entry entry = new Entry();
            entry.key = key;
            entry.file = destFile;
            // The file's modification time serves as the last-access time that eviction sorts by.
            entry.accessedTimestamp = destFile.lastModified();

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(destFile);
                readEntryMetadata(entry, fis);
                return entry;
            }
            catch (IOException e) {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                }
                catch (Throwable t) {
                }
                throw e;
            }
        }
    }

    /**
     * Reads the header in the order put wrote it; a negative time or count means the file does not
     * match that format, and an IOException is raised.
     */
    private void readEntryMetadata(Entry entry, InputStream is)  throws IOException {
        DataInputStream dis = new DataInputStream(is);

        long createdTimestamp = dis.readLong();
        if (createdTimestamp < 0) {
            throw new IOException("invalid timestamp value in cache file");
        }

        int headersCounter = dis.readInt();
        if (headersCounter < 0) {
            throw new IOException("invalid headers counter value in cache file");
        }

        Map<String,String> headers = new HashMap<>();
        for (int i = 0; i < headersCounter; i++) {
            String key = dis.readUTF();
            String value = dis.readUTF();
            headers.put(key, value);
        }

        // Importante que este assignments seja o último bloco do método.
        entry.createdTimestamp = createdTimestamp;
        entry.headers = headers;
        entry.inputStream = is;
    }

    /**
     * The length comes off the total only when the file exists, so deleting a missing key leaves
     * size unchanged.
     */
    void delete(String key) {
        final File destFile = new File(directory, "cache-" + MD5Utils.compute(key));
        synchronized (lock) {
            if (destFile.exists()) {
                size -= destFile.length();
                destFile.delete();
            }
        }
    }

    /**
     * Starts a background pass only when the total is over maxSize and no pass is running; calls
     * made during a pass start nothing new.
     */
    private void checkCacheSize(final File exclude) {
        synchronized (lock) {
            if (size > maxSize && clearThread == null) {
                Globals.logDebug(LOG_TAG, "CHECK CACHE SIZE");
                clearThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        long t1 = SystemClock.elapsedRealtime();

                        // Ordenar a lista de arquivos em ordem crescente de última utilização.
                        File[] files = directory.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return pathname.isFile() && pathname.getName().startsWith("cache-");
                            }
                        });
                        if (files != null) {
                            // Selection sort by modification time, oldest first, so the least
                            // recently used entries are deleted first.
                            for (int i = 0; i < files.length - 1; i++) {
                                int min = i;
                                for (int j = i + 1; j < files.length; j++) {
                                    if (files[j].lastModified() < files[min].lastModified()) {
                                        min = j;
                                    }
                                }
                                if (min != i) {
                                    File aux = files[i];
                                    files[i] = files[min];
                                    files[min] = aux;
                                }
                            }

                            // Kept only for the bytes-erased figure in the log line.
                            long oldSize = size;
                            int deleteCounter = 0;
                            for (File file : files) {
                                synchronized (lock) {
                                    // Files held by a live Entry are skipped, since their stream
                                    // may still be reading.
                                    if (locked.contains(file)) {
                                        continue;
                                    }
                                }

                                if (exclude == null || !exclude.equals(file)) {
                                    // Under the lock, as put and delete change the same files and
                                    // size.
                                    synchronized (lock) {
                                        long fileSize = file.length();
                                        if (file.delete()) {
                                            deleteCounter++;
                                            size -= fileSize;
                                            // Deleting stops once the total falls to 75% of
                                            // maxSize; with a cap of 100,000,000 bytes, files are
                                            // deleted until size is at most 75,000,000.
                                            if (size <= (maxSize * 0.75f)) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            long t2 = SystemClock.elapsedRealtime();

                            Globals.logDebug(LOG_TAG, "CACHE CLEANED IN " + (t2 - t1) + " MS; " + files.length + " FILES INSPECTED; " +
                                deleteCounter + " FILES DELETED; " + (oldSize - size) + " BYTES ERASED.");
                        }

                        synchronized (lock) {
                            // Cleared under the lock so that the next close pushing size over
                            // maxSize can start a new pass.
                            clearThread = null;
                        }
                    }
                });
                clearThread.start();
            }
        }
    }

    /**
     * Result of get: the key, the header values and a stream over the payload. While it is
     * reachable, its file stays out of eviction.
     */
    class Entry {

        private String key;
        private File file;
        private long createdTimestamp;
        private long accessedTimestamp;
        private Map<String,String> headers;
        private InputStream inputStream;

        String getKey() {
            return key;
        }

        long getCreatedTimestamp() {
            return createdTimestamp;
        }

        long getAccessedTimestamp() {
            return accessedTimestamp;
        }

        Map<String,String> getHeaders() {
            return headers;
        }

        InputStream getInputStream() {
            return inputStream;
        }

        /**
         * Sets the file's modification time to now, so the next eviction pass sorts this entry
         * among the newest.
         */
        void refreshAccessedTimestamp() {
            accessedTimestamp = System.currentTimeMillis();
            file.setLastModified(accessedTimestamp);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            synchronized (lock) {
                if (file != null) {
                    locked.remove(file);
                }
            }
        }
    }
}
