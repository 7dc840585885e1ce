/*
 * Sends a POST to /claim-plan with a JSON body that carries the type "google", the SKU, the app
 * package and the purchase token given to the constructor. On a 200, handleResponse reads offer
 * and valid into a ClaimPlan and hands it to notifyResponse. Failures go through onError, which
 * logs and wraps them in a VPAPIException for notifyFailure.
 */
package tv.tok.vp.remote;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.vp.model.ClaimPlan;

/**
 * Posts a Google purchase to /claim-plan and returns the resulting ClaimPlan.
 */
class ClaimPlanCall  extends  VPAPICall <ClaimPlan> {

    /**
     * Fixed at construction and copied into the request body by buildRequestObject.
     */
    private String mPurchaseToken;
    private String mSkuId;
    private String mPackageName;

    /**
     * The arguments come in the order sku, package name, purchase token.
     */
    ClaimPlanCall(String apiKey, String skuId ,String packageName, String purchaseToken) {
        super(apiKey);
        mSkuId = skuId;
        mPurchaseToken = purchaseToken;
        mPackageName = packageName;
    }

    @Override
    Method buildMethod() {
        return Method.POST;
    }

    @Override
    String buildEndpoint() {
        return "/claim-plan";
    }
    @Override
    JSONObject buildRequestObject() throws JSONException {
        // With org.json, putting a null value removes the key, so a null SKU, package or token is
        // left out of the body instead of being sent as null.
        JSONObject request = new JSONObject();
        request.put("type", "google");
        request.put("google_sku", mSkuId);
        request.put("google_app_package", mPackageName);
        request.put("google_purchase_token", mPurchaseToken);
        return request;
    }

    @Override
    boolean handleResponse(int httpStatus, Map<String, String> headers, JSONObject responseObject) {
        // Returns true once a 200 has been reported, as a response or as a failure. Any other
        // status returns false.
        if (httpStatus == HttpURLConnection.HTTP_OK) {
            try {
                notifyResponse(parseResponse(responseObject));
            }
            catch (Exception ex) {
                onError(new Exception("invalid server response", ex));
            }
            return true;
        }
        return false;
    }

    @Override
    void onError(Exception ex) {
        Log.e("TOKVP.API", "API error (" + buildEndpoint() + ")", ex);
        notifyFailure(new VPAPIException("API Error", ex));
    }

    private ClaimPlan parseResponse(final JSONObject response) throws Exception {
        if (response != null && !JSONObject.NULL.equals(response)) {
            ClaimPlan ret = new ClaimPlan();
            // getString and getBoolean throw on a missing key. The catch keeps whatever was
            // already set, so offer can be filled while valid keeps its default.
            try {
                ret.offer = response.getString("offer");
                ret.valid = response.getBoolean("valid");
                Log.d("TOKVP.API", ret.toString());
            }
            catch (Exception ex) {
                Log.w("TOKVP.API", "invalid offers object", ex);
            }
            // The ClaimPlan is returned even when a key was missing, so callers can receive a
            // partly filled object.
            return ret;
        }
        else {
            throw new Exception("response is null");
        }
    }

}
