package com.ibm.team.jfs.app.http;

/**
 * An HTTP call answered 403.
 */
public class HttpForbiddenException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpForbiddenException(String message) {
        super(403, message);
    }
}
