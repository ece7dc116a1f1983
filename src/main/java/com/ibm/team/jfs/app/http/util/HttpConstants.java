/*
 * Holds HTTP method names as an enum; the class is never instantiated.
 */
package com.ibm.team.jfs.app.http.util;

/**
 * HTTP names.
 */
public class HttpConstants {

    private HttpConstants() {
    }

    public enum HttpMethod {
        GET, HEAD, POST, PUT, DELETE
    }
}
