/*
 * trackEvent and trackScreenView build a hit and stamp it with the tracking id, a per-install
 * client id, the app data and the current time. Under sLock they append its JSON to the stored
 * queue and submit a drain task to a lazily created single daemon thread. Every track submits its
 * own drain, so a later drain often finds the queue already empty and returns at once. Hits left
 * unsent wait in the preferences until some later track call starts a drain, possibly in a later
 * process.
 */
package tv.tok.vp.ga;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.vp.Globals;

/**
 * Tracks events and screen views. Each hit is queued as JSON in the environment preferences and
 * the queue is sent in order, oldest first, by one background thread through GASender. A hit that
 * fails stays first in the queue and goes with the next send, together with the hits behind it.
 */
public class GAClient {

    private static final String LOG_TAG = "TOKVP." + GAClient.class.getSimpleName();

    private static final String PREF_CLIENT_ID = "tokvp_ga_client_id";
    private static final String PREF_QUEUE = "tokvp_ga_queue";

    /**
     * The measurement protocol's collect URL. Tests in this package point it at this machine.
     */
    static String sCollectEndpoint = "https://www.google-analytics.com/collect";

    /**
     * Guards the queue and the client id in the preferences, and the executor.
     */
    private static final Object sLock = new Object();
    /**
     * Created by the first tracked hit and cleared by reset; it is single-threaded, so two drains
     * never overlap, which the removal step in sendQueued relies on.
     */
    private static ExecutorService sExecutor;

    public static void trackEvent(Context context, String category, String action) {
        trackEvent(context, category, action, null, null);
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        trackEvent(context, category, action, label, null);
    }

    /**
     * The primitive overload boxes its value; only the private overload accepts a null value,
     * which the shorter overloads pass.
     */
    public static void trackEvent(Context context, String category, String action, String label, long value) {
        trackEvent(context, category, action, label, Long.valueOf(value));
    }

    private static void trackEvent(Context context, String category, String action, String label, Long value) {
        final GAEvent event = new GAEvent();
        event.setCategory(category);
        event.setAction(action);
        event.setLabel(label);
        event.setValue(value);
        track(context, event);
    }

    public static void trackScreenView(Context context, String screenName) {
        final GAScreenView screenView = new GAScreenView();
        screenView.setScreenName(screenName);
        track(context, screenView);
    }

    private static void track(Context context, GATrackable trackable) {
        // Before onApplicationCreate there is no tracking id nor app data to send, so the hit is
        // dropped.
        if (Globals.getGaUid() == null)
            return;
        final SharedPreferences prefs = Globals.getEnvironmentPreferences(context.getApplicationContext());
        synchronized (sLock) {
            // Generated once and stored, so every hit from this install shares the client id until
            // the preferences are cleared.
            String clientId = prefs.getString(PREF_CLIENT_ID, null);
            if (clientId == null) {
                clientId = UUID.randomUUID().toString();
                prefs.edit().putString(PREF_CLIENT_ID, clientId).apply();
            }
            trackable.setTrackingId(Globals.getGaUid());
            trackable.setClientId(clientId);
            trackable.setAppId(Globals.getAppPackage());
            trackable.setAppName(Globals.getAppCodename());
            trackable.setAppVersion(Globals.getAppVersion());
            // The time of tracking, not of sending; a hit held in the queue keeps it through later
            // attempts.
            trackable.setTimestamp(System.currentTimeMillis());
            // Read, append and write happen under one lock, so concurrent track calls never lose
            // each other's hits; apply updates the in-memory preferences at once, so the next read
            // sees the new queue.
            final JSONArray queue = readQueue(prefs);
            queue.put(trackable.toJSON());
            prefs.edit().putString(PREF_QUEUE, queue.toString()).apply();
            if (sExecutor == null) {
                sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        final Thread thread = new Thread(runnable, LOG_TAG);
                        // A daemon thread, so a pending send never keeps the process alive on its
                        // own.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
            }
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    sendQueued(prefs);
                }
            });
        }
    }

    /**
     * Runs on the sender thread. The lock is held only to read and update the queue, never while
     * a hit is sent.
     */
    private static void sendQueued(SharedPreferences prefs) {
        while (true) {
            final JSONObject json;
            synchronized (sLock) {
                final JSONArray queue = readQueue(prefs);
                if (queue.length() == 0)
                    return;
                json = queue.optJSONObject(0);
            }
            try {
                // Sent outside the lock, so track calls never wait on the network.
                GASender.send(fromJSON(json), sCollectEndpoint);
            } catch (JSONException e) {
                // A hit that cannot be rebuilt can never be sent, so it is removed rather than
                // holding back the hits behind it.
                Globals.logDebug(LOG_TAG, "GA hit dropped: " + e);
            } catch (Exception e) {
                // The round stops with the hit still first, so the later hits keep their order.
                Globals.logDebug(LOG_TAG, "GA hit not sent, kept for the next send: " + e);
                return;
            }
            // Only this thread removes hits; callers only append, so the first one is still this
            // hit.
            synchronized (sLock) {
                // The queue is read again instead of reusing the first copy, because track calls
                // may have appended hits since then.
                final JSONArray queue = readQueue(prefs);
                queue.remove(0);
                prefs.edit().putString(PREF_QUEUE, queue.toString()).apply();
            }
        }
    }

    /**
     * A missing kind throws JSONException, and sendQueued then drops the hit; any kind other than
     * the event kind is rebuilt as a screen view.
     */
    private static GATrackable fromJSON(JSONObject json) throws JSONException {
        if (GAEvent.KIND.equals(json.getString("kind")))
            return new GAEvent().fromJSON(json);
        return new GAScreenView().fromJSON(json);
    }

    private static JSONArray readQueue(SharedPreferences prefs) {
        try {
            // An absent queue reads as an empty array; a stored string that is not a JSON array
            // becomes a RuntimeException in the caller.
            return new JSONArray(prefs.getString(PREF_QUEUE, "[]"));
        } catch (JSONException e) {
            throw new RuntimeException("unexpected exception", e);
        }
    }

    /**
     * Drops what this class keeps in memory, as a new process starts without it, after the round
     * under way ends. The queue and the client id stay in the preferences.
     */
    static void reset() throws InterruptedException {
        final ExecutorService executor;
        synchronized (sLock) {
            executor = sExecutor;
            // Cleared under the lock, so the next track creates a fresh executor even while the
            // old one is still finishing.
            sExecutor = null;
        }
        if (executor != null) {
            // shutdown lets already submitted drains run to their end; awaitTermination then waits
            // for them for at most 30 s.
            executor.shutdown();
            executor.awaitTermination(30, TimeUnit.SECONDS);
        }
    }
}
