// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.C (the served 2.19 lacks the API the
// library calls): only the constants the library uses.
package com.google.android.exoplayer2;

/**
 * Only two constants; ExoPlayer's C has many more.
 */
public final class C {

    /** A time or duration that is not known or not set, in milliseconds. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** An index that is not set. */
    public static final int INDEX_UNSET = -1;

    private C() {
    }
}
