/*
 * Requests the current user's profile with a GET to "/me" and, on HTTP 200, parses the JSON body
 * into a Me handed to notifyResponse. Any other status makes handleResponse return false without
 * notifying anyone. A null body, or an exception thrown while notifying, is wrapped and routed
 * through onError, which logs it with the endpoint and passes a VPAPIException to notifyFailure.
 */
package tv.tok.vp.remote;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.tok.vp.model.Me;

/**
 * Me call.
 */
class MeCall extends VPAPICall<Me> {

    MeCall(String apiKey) {
        super(apiKey);
    }

    @Override
    Method buildMethod() {
        return Method.GET;
    }

    @Override
    String buildEndpoint() {
        return "/me";
    }

    @Override
    boolean handleResponse(int responseCode, Map<String,String> responseHeaders, JSONObject payload) {
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                try {
                    // parseResponse throws only for a null payload, since it catches its own field
                    // errors; an exception thrown by notifyResponse would also land in the catch
                    // below.
                    notifyResponse(parseResponse(payload));
                } catch (Exception ex) {
                    onError(new Exception("invalid server response", ex));
                }
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    void onError(Exception ex) {
        Log.e("TOKVP.API", "API error (" + buildEndpoint() + ")", ex);
        notifyFailure(new VPAPIException("API Error", ex));
    }

    /**
     * id and registered use strict getters. If either is missing, the catch logs it and a partly
     * filled Me is returned instead of a failure. optString gives "" for absent text fields.
     */
    private Me parseResponse(JSONObject payload) throws Exception {
        if (payload == null || JSONObject.NULL.equals(payload)) throw new Exception("response is null");

        Me ret = new Me();

        try {
            // Assignments run top to bottom, so a missing id leaves every later field unassigned,
            // while a failing registered leaves the text fields filled but offers unassigned.
            ret.id = payload.getString("id");
            ret.display = payload.optString("display");
            ret.first = payload.optString("first");
            ret.last = payload.optString("last");
            ret.nick = payload.optString("nick");
            ret.avatar = payload.optString("avatar");
            ret.registered = payload.getBoolean("registered");

            if (!payload.isNull("active_offers")) {
                List<String> items = new ArrayList<>();
                JSONArray arr = payload.getJSONArray("active_offers");
                for (int i=0;i<arr.length();++i) {
                    // Null entries are skipped without a log, so ["a", null, "b"] gives offers of
                    // ["a", "b"].
                    if (!arr.isNull(i)) {
                        try {
                            items.add(arr.getString(i));
                        } catch (Exception ex) {
                            Log.w("TOKVP.API", "invalid active_offers item", ex);
                        }
                    }
                }
                ret.offers = items.toArray(new String[items.size()]);

                // Logged only when active_offers is present.
                Log.d("TOKVP.API", ret.toString());
            }
        } catch (Exception ex) {
            // A present but non-array active_offers also ends up here, leaving offers unassigned
            // while the earlier fields keep their values.
            Log.w("TOKVP.API", "invalid me object", ex);
        }

        return ret;
    }

}
