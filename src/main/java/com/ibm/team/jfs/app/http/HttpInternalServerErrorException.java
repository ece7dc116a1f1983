package com.ibm.team.jfs.app.http;

/**
 * An HTTP call answered 500.
 */
public class HttpInternalServerErrorException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpInternalServerErrorException(String message) {
        super(500, message);
    }
}
