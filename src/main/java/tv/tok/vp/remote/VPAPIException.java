/*
 * Checked exception that API calls hand to onFailure, keeping the cause.
 */
package tv.tok.vp.remote;

/**
 * Failure of an API call, wrapping its cause.
 */
public class VPAPIException extends Exception {

    public VPAPIException(String message, Throwable cause) {
        super(message, cause);
    }

}
