package com.ibm.team.jfs.app.http;

/**
 * An HTTP call answered 404.
 */
public class HttpNotFoundException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpNotFoundException(String message) {
        super(404, message);
    }
}
