/*
 * Turns a screen-view or event trackable into a flat map of short form keys and posts it over HTTP
 * to an endpoint the caller gives. The entry method dispatches on the concrete type. Each typed
 * sender fills the shared parameters first, then its own, then the numbered custom dimensions, so
 * a later key that clashes overwrites an earlier value. request URL-encodes the map as a form body
 * and throws IOException unless the reply is 200. The debug log of sent parameters runs only after
 * request returns.
 */
package tv.tok.vp.ga;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tv.tok.vp.Globals;

class GASender {

    private static final String LOG_TAG = "TOKVP." + GASender.class.getSimpleName();

    /**
     * Timeouts are in milliseconds: 20 s to connect and 30 s between reads. A timeout surfaces as
     * an IOException from request.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 20 * 1000;
    private static final int READ_TIMEOUT_MILLIS = 30 * 1000;

    /**
     * These are the form keys for the request body. The "cd" key is also the prefix for numbered
     * custom dimensions in setCustomDimensions.
     */
    private static final String API_VERSION = "v";
    private static final String HIT_TYPE = "t";
    private static final String SCREEN_NAME = "cd";
    private static final String USER_LANGUAGE = "ul";
    private static final String CLIENT_ID = "cid";
    private static final String TRACKING_ID = "tid";
    private static final String EVENT_CATEGORY = "ec";
    private static final String EVENT_ACTION = "ea";
    private static final String EVENT_LABEL = "el";
    private static final String EVENT_VALUE = "ev";
    private static final String APP_NAME = "an";
    private static final String APP_ID = "aid";
    private static final String APP_VERSION = "av";

    private static final String HIT_TYPE_EVENT = "event";
    private static final String HIT_TYPE_SCREEN_VIEW = "screenview";

    /**
     * Dispatches on the runtime type. A trackable that is neither a screen view nor an event is
     * dropped, with no request and no exception. Network and status errors propagate to the
     * caller.
     */
    static void send(GATrackable gaTrackable, String endpoint) throws Exception {
        if (gaTrackable instanceof GAScreenView) {
            send((GAScreenView) gaTrackable, endpoint);
        } else if (gaTrackable instanceof GAEvent) {
            send((GAEvent) gaTrackable, endpoint);
        }
    }

    private static void send(GAScreenView gaScreenView, String endpoint) throws Exception {
        final Map<String, String> params = new HashMap<>();
        setCommonParameters(params, gaScreenView);
        params.put(HIT_TYPE, HIT_TYPE_SCREEN_VIEW);
        params.put(SCREEN_NAME, gaScreenView.getScreenName());
        setCustomDimensions(gaScreenView, params);
        request(endpoint, params);
        // Reached only when the server answered 200. The entries print in HashMap iteration order,
        // not insertion order.
        if (Globals.isDebugModeEnabled()) {
            final StringBuilder builder = new StringBuilder();
            builder.append("GA screen view successfully sent:\n");
            for (final Map.Entry<String, String> entry : params.entrySet()) {
                builder.append("   ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
            Log.v(LOG_TAG, builder.toString());
        }
    }

    private static void send(GAEvent gaEvent, String endpoint) throws Exception {
        final Map<String, String> params = new HashMap<>();
        setCommonParameters(params, gaEvent);
        params.put(HIT_TYPE, HIT_TYPE_EVENT);
        // Optional event fields are added only when non-null, so absent ones are left out of the
        // body rather than sent empty.
        if (gaEvent.getCategory() != null) {
            params.put(EVENT_CATEGORY, gaEvent.getCategory());
        }
        if (gaEvent.getAction() != null) {
            params.put(EVENT_ACTION, gaEvent.getAction());
        }
        if (gaEvent.getLabel() != null) {
            params.put(EVENT_LABEL, gaEvent.getLabel());
        }
        if (gaEvent.getValue() != null) {
            params.put(EVENT_VALUE, String.valueOf(gaEvent.getValue()));
        }
        setCustomDimensions(gaEvent, params);
        request(endpoint, params);
        if (Globals.isDebugModeEnabled()) {
            final StringBuilder builder = new StringBuilder();
            builder.append("GA event successfully sent:\n");
            for (final Map.Entry<String, String> entry : params.entrySet()) {
                builder.append("   ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
            Log.v(LOG_TAG, builder.toString());
        }

    }

    /**
     * Fills the keys every hit shares. "v" is fixed at 1, and the language comes from the device
     * default locale at send time (for example "en"), not from the trackable.
     */
    private static void setCommonParameters(Map<String, String> params, GATrackable gaTrackable) {
        params.put(API_VERSION, "1");
        params.put(TRACKING_ID, gaTrackable.getTrackingId());
        params.put(CLIENT_ID, gaTrackable.getClientId());
        params.put(APP_VERSION, gaTrackable.getAppVersion());
        params.put(APP_NAME, gaTrackable.getAppName());
        params.put(APP_ID, gaTrackable.getAppId());
        params.put(USER_LANGUAGE, Locale.getDefault().getLanguage());
    }

    /**
     * Adds one key per stored dimension, named "cd" plus its index. For example, index 3 with
     * value "gold" becomes cd3=gold. A null or empty map adds nothing.
     */
    private static void setCustomDimensions(GATrackable gatrackable, Map<String, String> params) {
        final Map<Integer, String> customDimensions = gatrackable.getCustomDimensions();
        if (customDimensions != null && !customDimensions.isEmpty()) {
            for (Integer i : customDimensions.keySet()) {
                params.put(SCREEN_NAME + String.valueOf(i), customDimensions.get(i));
            }
        }
    }

    /**
     * Sends params as a form-encoded POST body and checks only the status code; the response body
     * is never read. With null or empty params, no body or Content-Type is written, but the method
     * is still POST.
     */
    private static void request(String url, Map<String, String> params) throws InterruptedException, IOException {
        String query = null;
        if (params != null && params.size() > 0) {
            final StringBuilder aux = new StringBuilder();
            // An '&' goes before every pair except the first, and each key and value is UTF-8
            // encoded. For example, t=event and ec="a b" give t=event&ec=a+b, in map order.
            for (final Map.Entry<String, String> param : params.entrySet()) {
                if (aux.length() > 0) {
                    aux.append('&');
                }
                if (param.getValue() == null) {
                    Log.i("GASender", "request param " + param.getKey() + " " + param.getValue());
                }
                aux.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                aux.append('=');
                aux.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            query = aux.toString();
        }
        // This static setter changes redirect handling for every HttpURLConnection in the process,
        // not just this one.
        HttpURLConnection.setFollowRedirects(true);
        final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", Globals.getUserAgent());
        connection.setRequestProperty("Accept-Language", Globals.getLanguage());
        connection.setRequestProperty("Cache-Control", "max-age=0");
        if (query != null) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
                writer.write(query);
                writer.flush();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Throwable ignore) {
                    }
                }
            }

        }
        // Reading the status code completes the exchange. Any code other than 200, including other
        // 2xx codes such as 204, becomes an IOException naming the code.
        final int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("response code " + code);
        }
    }
}
