package com.ibm.team.jfs.app.http;

/**
 * An HTTP call answered 400.
 */
public class HttpBadRequestException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpBadRequestException(String message) {
        super(400, message);
    }
}
