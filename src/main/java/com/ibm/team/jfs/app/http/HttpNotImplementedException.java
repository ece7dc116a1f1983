/*
 * Carries status 501 and a message, with no cause, through JfsHttpException's two-argument
 * constructor.
 */
package com.ibm.team.jfs.app.http;

/**
 * Answered with status 501.
 */
public class HttpNotImplementedException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpNotImplementedException(String message) {
        super(501, message);
    }
}
