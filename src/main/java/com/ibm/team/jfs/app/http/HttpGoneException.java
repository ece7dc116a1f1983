/*
 * Carries status 410 and a message, with no cause, through JfsHttpException's two-argument
 * constructor.
 */
package com.ibm.team.jfs.app.http;

/**
 * Answered with status 410.
 */
public class HttpGoneException extends JfsHttpException {

    private static final long serialVersionUID = 1L;

    public HttpGoneException(String message) {
        super(410, message);
    }
}
