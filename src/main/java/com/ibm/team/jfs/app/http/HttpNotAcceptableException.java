/*
 * Carries status 406 and a message, with no cause, through JfsHttpException's two-argument
 * constructor.
 */
package com.ibm.team.jfs.app.http;

/**
 * An HTTP call answered 406.
 */
public class HttpNotAcceptableException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpNotAcceptableException(String message) {
        super(406, message);
    }
}
