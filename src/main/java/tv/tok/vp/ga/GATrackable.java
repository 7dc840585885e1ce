/*
 * Holds the identifiers and custom dimensions shared by trackable hits and converts them to and
 * from a JSONObject. Fields are set one at a time through package-private setters. toJSON writes
 * them plus the dimensions as an array of index/value objects, and fromJSON reads that layout back
 * into this instance and returns it for chaining.
 */
package tv.tok.vp.ga;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class GATrackable {

    private String trackingId;
    private String clientId;
    private long timestamp;
    private String appId;
    private String appName;
    private String appVersion;
    /**
     * Keyed by dimension index, so a second value for the same index replaces the first.
     * getCustomDimensions returns this live map, so changes made through it reach the object.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, String> customDimensions = new HashMap<>();

    String getTrackingId() {
        return trackingId;
    }

    void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    String getClientId() {
        return clientId;
    }

    void setClientId(String clientId) {
        this.clientId = clientId;
    }

    long getTimestamp() {
        return timestamp;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    String getAppId() {
        return appId;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    String getAppName() {
        return appName;
    }

    void setAppName(String appName) {
        this.appName = appName;
    }

    String getAppVersion() {
        return appVersion;
    }

    void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    Map<Integer, String> getCustomDimensions() {
        return customDimensions;
    }

    void setCustomDimension(int index, String value) {
        this.customDimensions.put(index, value);
    }

    /**
     * Any failure while building is rethrown unchecked, so callers need not handle JSONException.
     * Array positions come from the counter c in map iteration order; for example, {2="x"} yields
     * [{"index":2,"value":"x"}].
     */
    public JSONObject toJSON() {
        try {
            final JSONObject json = new JSONObject();
            json.put("trackingId", trackingId);
            json.put("clientId", clientId);
            json.put("appId", appId);
            json.put("appName", appName);
            json.put("appVersion", appVersion);
            json.put("timestamp", timestamp);
            int c = 0;
            final JSONArray jsonCustomDimensions = new JSONArray();
            for (Map.Entry<Integer, String> entry : this.customDimensions.entrySet()) {
                final int index = entry.getKey();
                final String value = entry.getValue();
                final JSONObject jsonCustomDimension = new JSONObject();
                jsonCustomDimension.put("index", index);
                jsonCustomDimension.put("value", value);
                jsonCustomDimensions.put(c++, jsonCustomDimension);
            }
            json.put("customDimensions", jsonCustomDimensions);
            return json;
        } catch (Throwable t) {
            throw new RuntimeException("unexpected exception", t);
        }
    }

    /**
     * Every key is required, and a missing one makes the getter throw JSONException. org.json
     * drops a key put with a null value, so a trackable saved with a null string field cannot be
     * read back. Dimensions merge into the existing map: other indexes remain and equal indexes
     * are overwritten.
     */
    public GATrackable fromJSON(JSONObject json) throws JSONException {
        this.trackingId = json.getString("trackingId");
        this.clientId = json.getString("clientId");
        this.appId = json.getString("appId");
        this.appName = json.getString("appName");
        this.appVersion = json.getString("appVersion");
        this.timestamp = json.getLong("timestamp");
        final JSONArray jsonCustomDimensions = json.getJSONArray("customDimensions");
        for (int i = 0; i < jsonCustomDimensions.length(); i++) {
            final JSONObject jsonCustomDimension = jsonCustomDimensions.getJSONObject(i);
            final int index = jsonCustomDimension.getInt("index");
            final String value = jsonCustomDimension.getString("value");
            customDimensions.put(index, value);
        }
        return this;
    }
}
