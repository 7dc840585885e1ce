package tv.tok.vp.remote;

/**
 * HTTP methods.
 */
enum Method {
    /**
     * The HTTP verb each call returns from buildMethod.
     */
    GET,
    POST,
    PUT,
    DELETE
}
