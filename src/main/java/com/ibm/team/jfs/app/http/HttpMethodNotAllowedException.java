package com.ibm.team.jfs.app.http;

/**
 * An HTTP call answered 405.
 */
public class HttpMethodNotAllowedException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpMethodNotAllowedException(String message) {
        super(405, message);
    }
}
