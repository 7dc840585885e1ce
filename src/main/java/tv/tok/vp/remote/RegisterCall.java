/*
 * Sends a POST to /register with an empty JSON object as its body and the given key in the
 * headers. A 200 reply yields the api_key string to the callback; any other status ends in
 * failure.
 */
package tv.tok.vp.remote;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new user and returns its API key.
 */
class RegisterCall extends VPAPICall<String> {

    /**
     * VPAPIClient passes the stored key here, which is empty at that point.
     */
    RegisterCall(String apiKey) {
        super(apiKey);
    }

    @Override
    Method buildMethod() {
        return Method.POST;
    }

    @Override
    String buildEndpoint() {
        return "/register";
    }

    @Override
    JSONObject buildRequestObject() throws JSONException {
        // An empty object rather than null, so VPAPICall still sends a JSON body with its content
        // type.
        return new JSONObject();
    }

    @Override
    boolean handleResponse(int responseCode, Map<String,String> responseHeaders, JSONObject payload) {
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                try {
                    notifyResponse(parseResponse(payload));
                } catch (Exception ex) {
                    // A bad payload inside a 200 reply is reported here and the method still
                    // returns true, so VPAPICall adds no second error.
                    onError(new Exception("invalid server response", ex));
                }
                break;
            default:
                // Any other status returns false, and VPAPICall turns that into onError with the
                // status line.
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
     * api_key must be present and non-empty.
     */
    private String parseResponse(JSONObject payload) throws Exception {
        if (payload == null || JSONObject.NULL.equals(payload)) throw new Exception("response is null");

        return JSONParserCommons.parseString(payload, "api_key", true, true, true);
    }

}
