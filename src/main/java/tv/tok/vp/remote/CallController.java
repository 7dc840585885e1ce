/*
 * Handle returned by Call.execute, used to cancel the call.
 */
package tv.tok.vp.remote;

public interface CallController {
    void cancel();
}
