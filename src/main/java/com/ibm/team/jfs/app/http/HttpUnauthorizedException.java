/*
 * Carries status 401 and a message, with no cause, through JfsHttpException's two-argument
 * constructor.
 */
package com.ibm.team.jfs.app.http;

/**
 * An HTTP call answered 401.
 */
public class HttpUnauthorizedException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpUnauthorizedException(String message) {
        super(401, message);
    }
}
