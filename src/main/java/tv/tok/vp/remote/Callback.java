/*
 * Receives a call's result R or failure F; the network-issue and cancel hooks return false unless
 * overridden.
 */
package tv.tok.vp.remote;

public abstract class Callback<R, F> {
    protected CallController mCallController;
    public abstract void onResponse(R ret);
    public abstract void onFailure(F err);
    public boolean onNetworkIssue() {
        return false;
    }
    public boolean onCancel() {
        return false;
    }
}
