/*
 * Base for remote API calls with a response type R and a failure type F. Subclasses describe the
 * request through the build methods and get the outcome through onCompleted, onError,
 * onNetworkIssue and onCancel. execute() stores the context and callback, passes the call to
 * Remote's enqueue with the application context, and returns the controller it gets back.
 */
package tv.tok.vp.remote;

import android.content.Context;
import android.util.Log;

import java.util.Map;

abstract class Call<R, F> {
    private static final String LOG_TAG = "TOKVP.Call";
    protected Context mContext;
    Callback<R, F> mCallback;

    abstract Method buildMethod() throws Exception;

    abstract String buildEndpoint() throws Exception;

    /**
     * Optional request parts, where null means none; subclasses override only those they need.
     */
    Map<String, String> buildRequestParams() throws Exception {
        return null;
    }

    Map<String, String> buildRequestHeaders() throws Exception {
        return null;
    }

    String buildRequestContentType() throws Exception {
        return null;
    }

    byte[] buildRequestBody() throws Exception {
        return null;
    }

    void notifyResponse(R response) {
        if (mCallback != null)
            mCallback.onResponse(response);
    }

    void notifyFailure(F failure) {
        if (mCallback != null)
            mCallback.onFailure(failure);
    }

    /**
     * With no callback these return false, and notifyResponse and notifyFailure do nothing.
     */
    private boolean notifyNetworkIssue() {
        return mCallback != null && mCallback.onNetworkIssue();
    }

    private boolean notifyCancel() {
        return mCallback != null && mCallback.onCancel();
    }

    public final CallController execute(Context context, Callback<R, F> callback) {
        mContext = context;
        mCallback = callback;
        return Remote.getInstance().enqueue(context.getApplicationContext(), this);
    }

    abstract void onCompleted(int httpStatus, String httpStatusMessage, String responseContentType, Map<String, String> responseHeaders, byte[] responseBody);

    abstract void onError(Exception ex);

    boolean onNetworkIssue(Exception ex) {
        Log.e(LOG_TAG, "network issue", ex);
        return notifyNetworkIssue();
    }

    boolean onCancel() {
        return notifyCancel();
    }
}
