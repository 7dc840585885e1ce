/*
 * Supplies the HTTP parts that Remote asks every call for, and leaves the method, the endpoint,
 * the optional request object and the status handling to each subclass.
 */
package tv.tok.vp.remote;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.vp.Globals;

/**
 * Base class of the platform API calls. Sends the user's API key, the app and service ids, the
 * language and the user agent as headers, and a JSON body when buildRequestObject gives one. The
 * reply body is parsed as JSON (an empty body gives null) and handed to handleResponse; a false
 * return or a body that is not JSON ends in onError.
 */
abstract class VPAPICall<R> extends Call<R, VPAPIException> {

    /**
     * Sent as X-API-Key even when it is empty, as it is before registration.
     */
    private final String mApiKey;

    VPAPICall(String apiKey) {
        mApiKey = apiKey;
    }

    @Override
    Map<String, String> buildRequestHeaders() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-API-Key", mApiKey);
        headers.put("X-App-Id", Globals.getApiAppId());
        headers.put("X-Service-Id", Globals.getApiServiceId());
        headers.put("Accept-Language", Globals.getLanguage());
        headers.put("User-Agent", Globals.getUserAgent());
        return headers;
    }

    @Override
    String buildRequestContentType() throws Exception {
        // Remote sets this header only when buildRequestBody is non-null, so calls without a body
        // send no content type.
        return "application/json";
    }

    @Override
    byte[] buildRequestBody() throws Exception {
        JSONObject request = buildRequestObject();
        // The UTF-8 bytes of the compact JSON text; a null return means no body, and Remote then
        // leaves doOutput off.
        return request != null ? request.toString().getBytes("UTF-8") : null;
    }

    /**
     * The JSON body of the request, or null for none.
     */
    JSONObject buildRequestObject() throws JSONException {
        return null;
    }

    /**
     * Returns false when the status is not one the call handles.
     */
    abstract boolean handleResponse(int httpStatus, Map<String, String> headers, JSONObject responseObject);

    @Override
    void onCompleted(int httpStatus, String httpStatusMessage, String responseContentType, Map<String, String> responseHeaders, byte[] responseBody) {
        JSONObject responseObject = null;
        try {
            // An empty body, such as a 204 reply, gives a null object, which handleResponse must
            // accept.
            if (responseBody != null && responseBody.length > 0)
                responseObject = new JSONObject(new String(responseBody, "UTF-8"));
        } catch (Exception ex) {
            // A body that is not a JSON object, such as an HTML error page or a JSON array, ends
            // here before handleResponse sees the status.
            onError(new Exception("invalid server response (HTTP " + httpStatus + ")", ex));
            return;
        }

        if (!handleResponse(httpStatus, responseHeaders, responseObject))
            onError(new Exception("unexpected server response (HTTP " + httpStatus + " " + httpStatusMessage + ")"));
    }
}
