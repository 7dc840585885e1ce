/*
 * A singleton that runs every API call. enqueue wraps the call in a Task, submits it to a fixed
 * pool of three threads and returns the task as its controller. On a pool thread, run builds the
 * URL, headers and body from the call, performs the request and reads the status, headers and
 * body. Every outcome is then posted to the main looper through deliver. The cancel flag and the
 * main-thread finished flag together let the call see at most one of a completion, an error or
 * onCancel.
 */
package tv.tok.vp.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import tv.tok.vp.Globals;
import tv.tok.vp.net.HttpClient;
import tv.tok.vp.utils.IOUtils;

/**
 * Runs queued calls on a small pool of background threads over HttpURLConnection, and hands every
 * outcome back to the call on the main thread. The URL is the API URL followed by the call's
 * endpoint and its params as a URL-encoded query; the content type is sent with a body only. An
 * IOException goes to onNetworkIssue first, and to onError when that returns false.
 */
class Remote {

    /**
     * Up to three requests run at once; further tasks wait in the pool's queue.
     */
    private static final int THREADS = 3;
    /**
     * 10 s to connect and 20 s of silence while reading, both in milliseconds.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int READ_TIMEOUT_MILLIS = 20000;

    private static Remote sInstance;

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(THREADS);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    static synchronized Remote getInstance() {
        if (sInstance == null)
            sInstance = new Remote();
        return sInstance;
    }

    /**
     * The returned controller is also set on the call's callback.
     */
    CallController enqueue(Context context, Call<?, ?> call) {
        Task task = new Task(call);
        // The future is stored before the controller is handed out, so cancel always finds it.
        task.mFuture = mExecutor.submit(task);
        if (call.mCallback != null)
            call.mCallback.mCallController = task;
        return task;
    }

    private class Task implements Runnable, CallController {

        private final Call<?, ?> mCall;
        /**
         * Written by cancel on whatever thread calls it, read by the pool thread and by the
         * runnables posted to the main thread.
         */
        private volatile boolean mCancelled;
        // Touched on the main thread only: set once an outcome or the cancel has been delivered.
        private boolean mFinished;
        private Future<?> mFuture;

        Task(Call<?, ?> call) {
            mCall = call;
        }

        @Override
        public void run() {
            // A task cancelled before a pool thread picks it up sends nothing; cancel itself posts
            // onCancel.
            if (mCancelled)
                return;
            HttpURLConnection connection = null;
            try {
                String url = Globals.getApiUrl() + mCall.buildEndpoint();
                String query = HttpClient.buildQueryString(mCall.buildRequestParams());
                if (query != null)
                    url += "?" + query;

                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                // The enum constant's name is the HTTP verb, for example POST for Method.POST.
                connection.setRequestMethod(mCall.buildMethod().name());
                Map<String, String> headers = mCall.buildRequestHeaders();
                if (headers != null) {
                    for (Map.Entry<String, String> h : headers.entrySet())
                        connection.setRequestProperty(h.getKey(), h.getValue());
                }
                byte[] body = mCall.buildRequestBody();
                // setDoOutput must come before getOutputStream; a call without a body sends
                // neither a content type nor a body.
                if (body != null) {
                    String contentType = mCall.buildRequestContentType();
                    if (contentType != null)
                        connection.setRequestProperty("Content-Type", contentType);
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(body);
                    } finally {
                        IOUtils.safeClose(out);
                    }
                }

                // getResponseCode blocks until the status line arrives; a connect or read timeout
                // surfaces as an IOException and goes to the IOException branch.
                final int status = connection.getResponseCode();
                final String statusMessage = connection.getResponseMessage();
                final String contentType = connection.getContentType();
                final Map<String, String> responseHeaders = new HashMap<>();
                // Only the first value of a repeated header is kept.
                for (Map.Entry<String, List<String>> h : connection.getHeaderFields().entrySet()) {
                    // The status line comes under a null key.
                    if (h.getKey() != null && !h.getValue().isEmpty())
                        responseHeaders.put(h.getKey(), h.getValue().get(0));
                }
                // Read on the pool thread, so the main thread never blocks on the network.
                final byte[] responseBody = readBody(connection, status);

                deliver(new Runnable() {
                    @Override
                    public void run() {
                        mCall.onCompleted(status, statusMessage, contentType, responseHeaders, responseBody);
                    }
                });
            } catch (final IOException ex) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (!mCall.onNetworkIssue(ex))
                            mCall.onError(ex);
                    }
                });
            } catch (final Exception ex) {
                // Any other exception, including one thrown by the call's build methods, goes
                // straight to onError.
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        mCall.onError(ex);
                    }
                });
            } finally {
                // The whole body is already in memory by now, so disconnecting cannot cut off what
                // the posted outcome uses.
                if (connection != null)
                    connection.disconnect();
            }
        }

        /**
         * The first of the outcome and the cancel runnable to run on the main thread sets
         * mFinished, so the call never receives both.
         */
        private void deliver(final Runnable outcome) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A cancel made before this runs wins, even if the reply had already arrived.
                    if (mCancelled || mFinished)
                        return;
                    mFinished = true;
                    outcome.run();
                }
            });
        }

        /**
         * Does nothing once an outcome has been delivered.
         */
        @Override
        public void cancel() {
            if (mCancelled)
                return;
            mCancelled = true;
            // cancel(true) interrupts a running pool thread; a request that still completes has
            // its outcome dropped by deliver.
            mFuture.cancel(true);
            // Posted, so onCancel reaches the call on the main thread whatever thread cancel runs
            // on; it is skipped only when an outcome ran before the cancel flag was set.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mFinished)
                        return;
                    mFinished = true;
                    mCall.onCancel();
                }
            });
        }
    }

    /**
     * An error status has its body on the error stream, which is null when there is none.
     */
    private static byte[] readBody(HttpURLConnection connection, int status) throws IOException {
        // Status 400 and above reads the error stream; for example, a 404 reply still hands its
        // body to the call.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null)
            return new byte[0];
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toByteArray();
        } finally {
            IOUtils.safeClose(in);
        }
    }
}
