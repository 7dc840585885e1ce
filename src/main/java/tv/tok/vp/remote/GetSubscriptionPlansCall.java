/*
 * Fetches subscription plans with a GET to /offer-plans. It always sends types=google and, when
 * offers are given, also sends them as a comma-separated list. A 200 reply is parsed into a
 * Subscriptions object and passed to the callback. A parse failure goes to onError, which logs it
 * and reports a VPAPIException as the failure, and handleResponse returns false for any other
 * status.
 */
package tv.tok.vp.remote;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.tok.vp.model.SubscriptionPlan;
import tv.tok.vp.model.Subscriptions;

class GetSubscriptionPlansCall extends  VPAPICall <Subscriptions>{

    private String[] mOffers;
    GetSubscriptionPlansCall(String apiKey, String[] offers) {
        super(apiKey);
        mOffers = offers;
    }

    @Override
    Method buildMethod() {
        return Method.GET;
    }

    @Override
    String buildEndpoint() {
        return "/offer-plans";
    }

    @Override
    Map<String, String> buildRequestParams() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("types", "google");
        StringBuilder sb = new StringBuilder();
        // Offers {"a", "b"} give offers=a,b; a null or empty array leaves the offers param out.
        if(mOffers != null && mOffers.length > 0) {
            // comma-separated list of requested offers
            for (int i = 0; i < mOffers.length; i++) {
                sb.append(mOffers[i]);
                if (i < mOffers.length - 1 && !(mOffers.length == 1))
                    sb.append(",");
            }
            params.put("offers", sb.toString());
        }
        return params;
    }

    /**
     * Returns true for every 200, even when parsing failed and onError ran instead of
     * notifyResponse.
     */
    @Override
    boolean handleResponse(int httpStatus, Map<String, String> headers, JSONObject responseObject) {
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
        // Logs the error with the endpoint, then wraps the cause in a VPAPIException and reports
        // it as the failure.
        Log.e("TOKVP.API", "API error (" + buildEndpoint() + ")", ex);
        notifyFailure(new VPAPIException("API Error", ex));
    }

    private Subscriptions parseResponse(final JSONObject response) throws Exception {
        // A null response or JSONObject.NULL throws, and handleResponse turns that into onError.
        if (response != null && !JSONObject.NULL.equals(response)) {
            Subscriptions ret = new Subscriptions();
            try {
                // cover is required. If it is missing, the outer catch logs the problem and the
                // object is returned without plans being read.
                ret.cover = response.getString("cover");
                // parse plans
                if (!response.isNull("plans")) {
                    List<SubscriptionPlan> list = new ArrayList<>();
                    JSONArray jsonArr = response.getJSONArray("plans");
                    for (int i = 0; i < jsonArr.length(); i++) {
                        // Null items are skipped. An item missing id, offer, period, type or sku
                        // is logged and dropped, while cover, title and description default to "".
                        if (jsonArr.isNull(i))
                            continue;
                        try {
                            SubscriptionPlan currentPlan = new SubscriptionPlan();
                            JSONObject jsonObject = jsonArr.getJSONObject(i);
                            currentPlan.cover = jsonObject.optString("cover","");
                            currentPlan.id = jsonObject.getString("id");
                            currentPlan.offer = jsonObject.getString("offer");
                            currentPlan.period = jsonObject.getString("period");
                            currentPlan.title = jsonObject.optString("title","");
                            currentPlan.description = jsonObject.optString("description","");
                            currentPlan.type = jsonObject.getString("type");
                            currentPlan.sku = jsonObject.getString("sku");
                            list.add(currentPlan);
                        }
                        catch (Exception ex) {
                            Log.w("TOKVP.API", "invalid offers item", ex);
                        }
                    }
                    // An empty or all-invalid array gives a zero-length array; plans stays unset
                    // only when the key is missing or null.
                    ret.plans = list.toArray(new SubscriptionPlan[list.size()]);
                    Log.d("TOKVP.API", ret.toString());
                }
            }
            catch (Exception ex) {
                Log.w("TOKVP.API", "invalid offers object", ex);
            }
            return ret;
        }
        else {
            throw new Exception("response is null");
        }
    }

}
