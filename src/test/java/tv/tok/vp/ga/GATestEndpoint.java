/*
 * Sits in GAClient's package so that tests in other packages can set its collect endpoint.
 */
package tv.tok.vp.ga;

/** Lets tests outside this package point the analytics collect endpoint at this machine. */
public final class GATestEndpoint {

    private GATestEndpoint() {
    }

    public static void set(String url) {
        GAClient.sCollectEndpoint = url;
    }
}
